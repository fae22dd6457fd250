/*
 * Wraps the iFlytek RecognizerDialog. create returns an empty helper, and init stores the context
 * and the caller's listener and then shows the dialog at once. showDialog builds the dialog and
 * the package-named SharedPreferences only once, then reapplies the engine domain and sample rate
 * before each show. The speechListener field reopens the dialog when onCompleted reports no error
 * and shows a toast when it does.
 */
package cn.raltenex.anchovy.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.raltenex.anchovy.cc.ct.R;

import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

public class SpeechInputHelper {
	private static final String TAG="IatUtil";
	private Context context;
	private RecognizerDialog dialog;
	private RecognizerDialogListener dialogListener;
	public static SpeechInputHelper create() {
		return new SpeechInputHelper();
	}

	public void init(Context context,
			RecognizerDialogListener recognizerDialogListener) {
		this.context=context;
		this.dialogListener=recognizerDialogListener;
		// init must be called before any show, since showDialog uses the stored context to build
		// the dialog and read preferences.
		showDialog();
		}

	private SpeechInputHelper() {}

	private SharedPreferences prefs;
	private SpeechListener speechListener=new SpeechListener() {
		@Override
		public void onData(byte[] data) {
			Log.i(TAG,"--- onData ---");
		}

		@Override
		public void onCompleted(SpeechError error) {
			Log.i(TAG,"--- onCompleted --- " +error);
			if (error == null) {
				showDialog();
			} else {
				Toast.makeText(context, "语音组件初始化失败!", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
			Log.i(TAG,"--- onEvent ---");
		}
	};

	private void showDialog() {
		if (dialog==null) {
			dialog=new RecognizerDialog(context);
			}
		if (prefs==null) {
		prefs = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		}

		String engine = prefs.getString(
				context.getString(R.string.preference_key_iat_engine),
				context.getString(R.string.preference_default_iat_engine));
		// The cloud grammar is cleared so recognition uses the domain chosen from preferences.
		dialog.setParameter("cloud_grammar", null);
		dialog.setParameter("domain", engine);

		String rate = prefs.getString(
				context.getString(R.string.preference_key_iat_rate),
				context.getString(R.string.preference_default_iat_rate));
		// Only the exact value "rate8k" selects 8000; any other stored value, such as "rate16k",
		// gives 16000.
		if (rate.equals("rate8k")) {
			dialog.setParameter("sample_rate", "8000");
		} else {
			dialog.setParameter("sample_rate", "16000");
		}
		
		// The listener is set again on every show, so the one passed to init receives each result.
		dialog.setListener(dialogListener);
		dialog.show();
	}

	
}

// Stand-in for the speech SDK's recognizer dialog (the vendor jar, with native code and a cloud
// service, is served by no registry here). It recognises no speech: it shows the parameters it was given.
package com.iflytek.cloud.ui;

import android.app.AlertDialog;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class RecognizerDialog extends AlertDialog {
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context) {
		super(context);
		setTitle("语音输入（替身，不识别语音）");
		setButton(BUTTON_NEGATIVE, "关闭", (OnClickListener) null);
	}

	public void setParameter(String key, String value) {
		if (value == null) {
			parameters.remove(key);
		} else {
			parameters.put(key, value);
		}
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void show() {
		setMessage(parameters.toString());
		super.show();
	}
}

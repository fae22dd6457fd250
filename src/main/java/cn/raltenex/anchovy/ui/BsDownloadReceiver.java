/*
 * Drives one shared progress dialog for the BS data download. confirmDownload asks the user,
 * startDownload shows a spinner that can't be cancelled and asks the application object to start
 * the download, and onReceive rewrites the dialog text from progress codes broadcast under the
 * package-specific update action. The receiver is registered once, in the private constructor
 * reached through getInstance, using the context, receiver, handler and progressDialog fields
 * inherited from ReceiverHandlerBase. Codes 3 and 1001 post handler message 0 after 2000 ms, while
 * code 1000 and the dialog's cancel button post it at once.
 */
package cn.raltenex.anchovy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import cn.raltenex.anchovy.apricot.TheApp1;
import cn.raltenex.anchovy.cc.ct.R;

import java.lang.ref.WeakReference;

public class BsDownloadReceiver extends ReceiverHandlerBase {
	private static BsDownloadReceiver instance = null;
	/**
	 * Values of the "progress" int extra: 1 to 3 are download stages, and 1000 and 1001 are
	 * failures.
	 */
	private static final int PROGRESS_DECOMPRESS = 1;
	private static final int PROGRESS_SAVING = 2;
	private static final int PROGRESS_SAVED = 3;
	private static final int ERROR_DOWNLOAD = 1000;
	private static final int ERROR_NO_SPACE = 1001;

	private BsDownloadReceiver() {
		// The action built here must match the one compared in onReceive, for example the package
		// name followed by ".CpsLite.BSDatadownload.update".
		String filterName = TheApp1.getContext().getPackageName()
				+ ".CpsLite.BSDatadownload.update";
		IntentFilter filter = new IntentFilter();
		filter.addAction(filterName);
		context.registerReceiver(receiver, filter);
	}

	public static BsDownloadReceiver getInstance() {
		if (instance == null) {
			instance = new BsDownloadReceiver();
		}

		return instance;
	}

	@Override
	public void onReceive(Context receiverContext, Intent intent) {
		String action = intent.getAction();
		// A null action is ignored, and the match ignores case, so only this package's update
		// action gets through.
		if (action == null
				|| !action.equalsIgnoreCase(TheApp1.getContext()
						.getPackageName() + ".CpsLite.BSDatadownload.update")) {
			return;
		}

		// message 0 closes the progress dialog
		int progress = intent.getIntExtra("progress", 0);
		// A missing extra reads as 0, which matches no branch and leaves the dialog unchanged.
		// Every branch writes to the progressDialog that startDownload created.
		if (progress == PROGRESS_DECOMPRESS) {
			progressDialog.setMessage(context.getString(R.string.str_decompression_finished));
		} else if (progress == PROGRESS_SAVING) {
			progressDialog.setMessage(context.getString(R.string.str_saveing));
		} else if (progress == PROGRESS_SAVED) {
			progressDialog.setMessage(context.getString(R.string.str_save_finished));
			// The delay keeps the "save finished" text on screen for two seconds before message 0
			// is posted.
			handler.sendEmptyMessageDelayed(0, 2000L);
		} else if (progress == ERROR_DOWNLOAD) {
			progressDialog.setMessage(context.getString(R.string.str_download_exception));
			// A download error posts message 0 at once, unlike the saved and no-space cases, which
			// wait 2000 ms.
			handler.sendEmptyMessage(0);
		} else if (progress == ERROR_NO_SPACE) {
			progressDialog.setMessage(context.getString(R.string.str_no_space_exception));
			handler.sendEmptyMessageDelayed(0, 2000L);
		}
	}

	public void confirmDownload(Activity context) {
		// The Activity is held weakly so the pending dialog doesn't keep it alive; if it has been
		// collected, the OK click passes null to startDownload.
		activityRef = new WeakReference<Activity>(context);
		AlertDialog.Builder dlgalert = new AlertDialog.Builder(context);
		dlgalert.setTitle(R.string.str_dialog_hint);
		dlgalert.setMessage(R.string.str_download_confirm);
		dlgalert.setPositiveButton(R.string.str_global_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startDownload(activityRef.get());
					}
				});

		dlgalert.setNegativeButton(R.string.str_global_cancel, null);
		dlgalert.show();
	}

	public void startDownload(Activity context) {
		// Each call replaces the dialog in the inherited field, so later broadcasts update only
		// the newest dialog.
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.str_bs_configuration);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// this.context is the inherited field; the Activity parameter shadows it and is used only
		// to build the dialog.
		progressDialog.setMessage(this.context.getString(R.string.str_download_finished));
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				this.context.getString(R.string.str_global_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The cancel button first asks the application object to stop the
						// download, then posts message 0 to the handler.
						TheApp1.getApricot().cancelBsDataDownload();
						handler.sendEmptyMessage(0);
					}
				});
		progressDialog.show();
		// The dialog is shown before the download starts, so progress broadcasts always find an
		// existing dialog to update.
		TheApp1.getApricot().startBsDataDownload();
	}

}

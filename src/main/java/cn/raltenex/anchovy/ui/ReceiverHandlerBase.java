/*
 * Base for helpers that take broadcasts and messages: the receiver and handler only forward to the
 * overridable methods, so subclasses implement onReceive and may extend handleMessage. The handler
 * runs on the main looper, so messages sent from any thread are handled where the progress dialog
 * may be touched. The activity is held weakly so a closed screen can be collected.
 */
package cn.raltenex.anchovy.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.raltenex.anchovy.apricot.TheApp1;

import java.lang.ref.WeakReference;

public abstract class ReceiverHandlerBase {
	/**
	 * Taken when the object is built; null if built before TheApp1.onCreate.
	 */
	protected Context context = TheApp1.getContext();

	protected BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			ReceiverHandlerBase.this.onReceive(receiverContext, intent);
		}
	};

	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ReceiverHandlerBase.this.handleMessage(msg);
		}
	};

	protected WeakReference<Activity> activityRef;

	protected ProgressDialog progressDialog;

	public abstract void onReceive(Context receiverContext, Intent intent);

	// message 0 closes the progress dialog
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			resetReceiver();
		}
	}

	protected void resetReceiver() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}

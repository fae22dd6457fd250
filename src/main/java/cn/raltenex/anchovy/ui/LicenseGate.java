/*
 * Runs the license-key prompt as a small message loop on the inherited handler. bindActivity posts
 * 31, which shows the key dialog. Confirming a non-empty key while the network is available
 * registers the receiver for the package's ".CpsLite.Checked" action, posts 33 to show a wait
 * dialog and asks the application object to check the key. onReceive turns the broadcast's STATE
 * extra into message 32, which unregisters the receiver and either clears the singleton on state 1
 * or shows an error dialog whose OK button posts 31 again.
 */
package cn.raltenex.anchovy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.raltenex.anchovy.apricot.TheApp1;
import cn.raltenex.anchovy.cc.ct.R;

import java.lang.ref.WeakReference;

public class LicenseGate extends ReceiverHandlerBase {
	private static LicenseGate instance;

	static {
		instance = null;
	}

	private LicenseGate() {
	}

	public static LicenseGate getInstance() {
		if (instance == null) {
			instance = new LicenseGate();
		}
		return instance;
	}

	@Override
	public void onReceive(Context receiverContext, Intent intent) {
		// resetReceiver runs first, whether or not the intent carries extras.
		resetReceiver();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// A missing STATE reads as 0, which falls into the network-error branch of message 32.
			int state = extras.getInt("STATE");
			Message message = new Message();
			// 32: license check finished
			message.what = 32;
			message.arg1 = state;
			handler.sendMessage(message);
		}
	}

	/**
	 * True when the application object reports no license available; MainActivity uses this to
	 * decide whether to bind the gate.
	 */
	public static boolean isLicenseMissing() {
		return !TheApp1.getApricot().LicenseAvailable();
	}

	public void bindActivity(Activity binder) {
		// Every dialog is later built from this weakly held Activity, so bindActivity must come
		// before any message is handled.
		activityRef = new WeakReference<Activity>(binder);
		// 31: prompt for the license key
		handler.sendEmptyMessage(31);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		default:
			break;

		// prompt for the license key
		case 31:
			resetReceiver();
			showKeyInputDialog();
			break;

		// license check finished, arg1 holds the result state
		case 32:
			// If the bound Activity has been collected, the result is dropped and no dialog is
			// shown.
			if (activityRef.get() != null) {
				// Each registration made when a key is confirmed is matched by this one
				// unregister, before the state is acted on.
				context.unregisterReceiver(receiver);
				if (msg.arg1 == 1) {
					// State 1 ends the gate by clearing the singleton, so the next getInstance
					// builds a new one.
					instance = null;
				} else if (msg.arg1 == 2) {
					showMessageDialog(activityRef.get(),
							R.string.str_dialog_hint,
							R.string.str_key_license_fail,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									handler.sendEmptyMessage(31);
								}

							});
				} else {
					showMessageDialog(activityRef.get(),
							R.string.str_dialog_hint,
							R.string.str_key_license_net_error,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									handler.sendEmptyMessage(31);
								}

							});
				}
			}
			break;

		// show the waiting dialog while the license is checked
		case 33:
			// The wait dialog can't be cancelled and is kept in the inherited progressDialog
			// field.
			progressDialog = showProgressDialog(activityRef.get(),
					R.string.str_dialog_hint, R.string.str_key_waitting, false);
			break;
		}
	}

	private void showKeyInputDialog() {
		AlertDialog.Builder keyInputBuilder = new AlertDialog.Builder(
				activityRef.get());
		// The title and the OK label here are fixed strings in code, while the other dialogs use
		// string resources.
		keyInputBuilder.setTitle("请输入授权码");
		LinearLayout keyInputLayout = (LinearLayout) activityRef.get()
				.getLayoutInflater()
				.inflate(R.layout.key_editor_layout, null);
		keyInputBuilder.setView(keyInputLayout);
		final EditText KeyEditor = (EditText) keyInputLayout
				.findViewById(R.id.KeyEditor);
		keyInputBuilder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String license = KeyEditor.getText().toString().trim();
						// An empty or all-whitespace key reopens the prompt by posting 31 instead
						// of checking anything.
						if (license.equals("")) {
							handler.sendEmptyMessage(31);
							return;
						}

						// The network is checked before the receiver is registered, so this
						// failure path leaves nothing registered and simply reopens the prompt.
						if (!NetworkUtil.isNetworkAvailable()) {
							showMessageDialog(activityRef.get(),
									R.string.str_dialog_hint,
									R.string.str_key_network_error,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											handler.sendEmptyMessage(31);
										}

									});
							return;
						}

						IntentFilter filter = new IntentFilter();
						filter.addAction(TheApp1.getContext().getPackageName()
								+ ".CpsLite.Checked");
						// The receiver is registered before CheckLicense is called, so the result
						// broadcast can't arrive before there is a receiver for it.
						context.registerReceiver(receiver, filter);

						handler.sendEmptyMessage(33);
						TheApp1.getApricot().CheckLicense(license);
					}

				});
		keyInputBuilder.setNegativeButton(R.string.str_global_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel is the way out of the prompt: it finishes the bound Activity.
						activityRef.get().finish();
					}

				});
		keyInputBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true consumes Back key releases and all Search key events, so neither
				// can dismiss the dialog.
				return (event.getAction() == KeyEvent.ACTION_UP && event
						.getKeyCode() == KeyEvent.KEYCODE_BACK)
						|| keyCode == KeyEvent.KEYCODE_SEARCH;
			}

		});
		AlertDialog dlg = keyInputBuilder.create();
		// Together with the key listener, this keeps the prompt open until a button is pressed.
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	/**
	 * Builds a one-button dialog; the OK label sits on the negative button and runs the given
	 * listener.
	 */
	public static void showMessageDialog(Context context, int title,
			int message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(title));
		builder.setMessage(context.getString(message));
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.str_global_ok, listener);
		AlertDialog dialog = builder.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return (event.getAction() == KeyEvent.ACTION_UP && event
						.getKeyCode() == KeyEvent.KEYCODE_BACK)
						|| keyCode == KeyEvent.KEYCODE_SEARCH;
			}

		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Only the cancelable argument varies; touches outside never dismiss the dialog, and Back
	 * releases and Search keys are consumed.
	 */
	public static ProgressDialog showProgressDialog(Context context, int title,
			int message, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(context.getString(title));
		dialog.setMessage(context.getString(message));
		dialog.setIcon(android.R.drawable.ic_dialog_map);
		dialog.setIndeterminate(false);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return (event.getAction() == KeyEvent.ACTION_UP && event
						.getKeyCode() == KeyEvent.KEYCODE_BACK)
						|| keyCode == KeyEvent.KEYCODE_SEARCH;
			}

		});
		dialog.show();
		return dialog;
	}
}

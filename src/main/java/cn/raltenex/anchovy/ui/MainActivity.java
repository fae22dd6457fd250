/*
 * Main screen that picks its layout from feature flags on the application object, builds the tab
 * set, and routes menu choices to other activities or application calls. When no license is
 * present, onCreate first binds the license gate to this Activity. Otherwise it may post a delayed
 * update check to the inner MainHandler, whose message 1 offers to install a newer APK through
 * installApk. After the layout is set, a stored phone number of 0 with a license present opens the
 * number-entry screen.
 */
package cn.raltenex.anchovy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import cn.raltenex.anchovy.apricot.Apricot;
import cn.raltenex.anchovy.apricot.TheApp1;
import cn.raltenex.anchovy.cc.ct.R;

import java.io.File;

public class MainActivity extends Activity {

	private final static String TAG = "MainActivity";

	/**
	 * These ids are passed to menu.add, and the same values serve as the order of the first three
	 * items.
	 */
	private final static int MENU_SETTINGS = 0;
	private final static int MENU_SETTINGS_ID = 0x0003;
	private final static int MENU_ABOUT = 1;
	private final static int MENU_ABOUT_ID = 0x0001;
	private final static int MENU_EXIT = 2;

	private final static int CODE_INPUT_NUMBER = 4;

	/**
	 * A reference to this Activity used as the Intent context by the start helpers and by the
	 * update check.
	 */
	private MainActivity activity;

	private Apricot app;

	private final static int REQUEST_EXP_HINT = 0x2;

	private final static int REQUEST_TONE = 0x5;

	private static final int MENU_TEST_EMTEST = 6;

	private static final int MENU_READ_EMTEST = 3;

	private static final int MENU_CLEAR_EMTEST = 4;

	private static final int MENU_ASSIST = 5;

	public MainHandler handler = null;

	public class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// check for a newer software version
			case 1:
				// The dialog appears only when the application object reports newer software; OK
				// runs installApk and Cancel dismisses.
				if (TheApp1.getApricot().ifHaveNewSoftware(activity)) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(
									MainActivity.this
											.getString(R.string.str_update_version))
							.setPositiveButton(
									MainActivity.this
											.getString(R.string.str_global_ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											installApk();
										}

									})
							.setNegativeButton(
									MainActivity.this
											.getString(R.string.str_global_cancel),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}

									}).show();
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The handler is created before anything can post to it, because both the license gate
		// path and the update check rely on it.
		handler = new MainHandler();

		super.onCreate(savedInstanceState);

		activity = this;

		app = TheApp1.getApricot();

		// The update check runs only when a license is present and SETUP_SOFTWARE_ON_UI is
		// enabled, and it is posted 1000 ms later.
		if (LicenseGate.isLicenseMissing()) {
			LicenseGate.getInstance().bindActivity(this);
		} else if (app.getFeatureEnabled("SETUP_SOFTWARE_ON_UI")) {
			handler.sendEmptyMessageDelayed(1, 1000L);
		}

		// The flags are tested in order and the first one that is set picks the layout. If none of
		// the three is set, no layout is set.
		if (app.getFeatureEnabled(
				"TAB_STYLE_ENABLED_ALL")) {
			setContentView(R.layout.activity_main_tab);
			findViewById(R.id.ui_debug)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MainActivity.this.startActivity(new Intent(
									MainActivity.this, MainUI.class));
						}
					});
			// setupTabs looks up android.R.id.tabhost, so it is called only after a tab layout has
			// been set.
			setupTabs();
		} else if (app.getFeatureEnabled("TAB_STYLE_ENABLED_EXP_KPI")) {
			setContentView(R.layout.activity_main_tab_exp_kpi);
			setupTabs();
		} else if (app.getFeatureEnabled("STYLE_ONLY_EXP")) {
			setContentView(R.layout.activity_main);
		}

		// The license is checked again here, so the number screen opens only for a licensed app
		// whose stored number is 0.
		if(!LicenseGate.isLicenseMissing() && TheApp1.getApricot().getPhoneNumber() == 0)
		{
			startInputNumberActivity();
		}
	}

	private void setupTabs() {
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must be called before addTab when the TabHost isn't hosted by a TabActivity.
		tabHost.setup();

		TabWidget tabWidget = tabHost.getTabWidget();

		// Tabs are tagged "1" to "5" in the order they are added; the exp_kpi layout gets the
		// first two and TAB_STYLE_ENABLED_ALL adds the other three.
		TabHost.TabSpec expTab = tabHost.newTabSpec(Integer.toString(1))
				.setIndicator(getString(R.string.str_tab_exp))
				.setContent(R.id.exp);
		tabHost.addTab(expTab);

		TabHost.TabSpec kpiTab = tabHost.newTabSpec(Integer.toString(2))
				.setIndicator(getString(R.string.str_tab_kpi))
				.setContent(R.id.kpi);
		tabHost.addTab(kpiTab);

		if (app.getFeatureEnabled(
				"TAB_STYLE_ENABLED_ALL")) {
			TabHost.TabSpec customTab = tabHost
					.newTabSpec(Integer.toString(3))
					.setIndicator(getString(R.string.str_tab_appusing))
					.setContent(R.id.appusing);
			tabHost.addTab(customTab);

			customTab = tabHost.newTabSpec(Integer.toString(4))
					.setIndicator(getString(R.string.str_tab_installist))
					.setContent(R.id.installist);
			tabHost.addTab(customTab);

			customTab = tabHost
					.newTabSpec(Integer.toString(5))
					.setIndicator(getString(R.string.str_tab_webpage))
					.setContent(R.id.webpage);
			tabHost.addTab(customTab);
		}

		// The sizes are set after all tabs are added so that every indicator exists; 60 is a raw
		// pixel value.
		for (int i = 0; i < tabWidget.getChildCount(); ++i) {
			tabWidget.getChildAt(i).getLayoutParams().height = 60;
			tabWidget.getChildAt(i).getLayoutParams().width = 60;
		}

		tabHost.setCurrentTab(0);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String strMenuSettings = getString(R.string.str_menu_settings);
		String strMenuAbout = getString(R.string.str_menu_about);
		String strMenuExit = getString(R.string.str_menu_exit);

		String strMenuTestEmtest = getString(R.string.str_menu_test_emtest);
		String strMenuReadEmtest = getString(R.string.str_menu_test_read_emtest);
		String strMenuClearEmtest = getString(R.string.str_menu_test_clear_emtest);

		menu.add(0, MainActivity.MENU_SETTINGS,
				MainActivity.MENU_SETTINGS,
				strMenuSettings);
		menu.add(0, MainActivity.MENU_ABOUT,
				MainActivity.MENU_ABOUT, strMenuAbout);
		menu.add(0, MainActivity.MENU_EXIT,
				MainActivity.MENU_EXIT, strMenuExit);

		// The three extra items appear only when BackdoorCode returns true, and orders 3 to 5
		// place them after settings, about and exit.
		if (TheApp1.getApricot().BackdoorCode()) {
			menu.add(0, MainActivity.MENU_TEST_EMTEST,
					3, strMenuTestEmtest);
			menu.add(0, MainActivity.MENU_READ_EMTEST,
					4, strMenuReadEmtest);		
			menu.add(0, MainActivity.MENU_CLEAR_EMTEST,
					5, strMenuClearEmtest);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			startSettingsActivity();
			break;

		case MENU_ABOUT:
			startAboutActivity();
			break;

		case MENU_EXIT:
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.str_dialog_exit_query))
					.setPositiveButton(getString(R.string.str_global_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Exiting is left entirely to the application object's
									// AppExit.
									TheApp1.getApricot().AppExit();
								}
							})
					.setNegativeButton(getString(R.string.str_global_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
			break;

		case MENU_CLEAR_EMTEST:
			TheApp1.getApricot().DeleteReport(null,null);
			break;

		case MENU_ASSIST:
			startAssistActivity();
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Each start helper sets FLAG_ACTIVITY_CLEAR_TOP, so if the target already runs in this task
	 * it is brought forward and the activities above it are closed.
	 */
	private void startAssistActivity() {
		Intent intent = new Intent();
		intent.setClass(activity, AssistActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void startAboutActivity() {
		Intent intent = new Intent();
		intent.setClass(activity, AboutActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void startExpHint() {
		Intent intent = new Intent();
		intent.setClass(activity, ExpHint.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void startSettingsActivity() {
		Intent intent = new Intent();
		intent.setClass(activity, SystemSettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void startInputNumberActivity() {
		Intent intent = new Intent();
		intent.setClass(activity, InputNumber.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private void playTone() {
		try {
			// Volume 50 is on ToneGenerator's 0 to 100 scale; a failure while creating the
			// generator is caught and logged, so no tone plays.
			ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM,
					50);
			toneG.startTone(ToneGenerator.TONE_DTMF_9, 500);
		} catch (Throwable t) {
			Log.w(TAG, "Exception caught while creating tone generator: ", t);
		}
	}

	/**
	 * 安装新版本程序
	 */
	public void installApk() {
		String path = TheApp1.getApricot().getApkPath();
		// An empty path means there is no APK to install and nothing happens; otherwise the file
		// is handed to the package installer through ACTION_VIEW.
		if (!path.equals("")) {
			// 执行动作
			Intent intent = new Intent();
			// NEW_TASK lets the installer start as its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			// 执行的数据类型
			intent.setDataAndType(Uri.fromFile(new File(path)),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}
}

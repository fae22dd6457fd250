package cn.raltenex.anchovy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.raltenex.anchovy.apricot.TheApp1;
import cn.raltenex.anchovy.cc.ct.R;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static SharedPreferences settings() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/** Starts the app's main screen; the test itself stores a licence, as the gate would after a check. */
	static MainActivity startBehindGate() {
		settings().edit().putString("license", "stored-by-test").putLong("phone_number", 13800138000L).commit();
		return start(MainActivity.class, null);
	}

	static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** Lets the main thread run until the condition holds, for work that other threads hand back. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void mainScreenShowsFiveTabsAndDebugOpensMainUI() {
		MainActivity activity = startBehindGate();
		assertNull(latestDialog());
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		String[] labels = { "体验", "指标", "应用使用", "安装列表", "网页" };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], shadowOf(shadowOf(tabHost).getSpecByTag(Integer.toString(i + 1))).getIndicatorLabel());
		}
		activity.findViewById(R.id.ui_debug).performClick();
		next(activity, MainUI.class);
	}

	@Test
	public void firstStartAsksForThePhoneNumberAndKeepsIt() {
		settings().edit().putString("license", "stored-by-test").commit();
		InputNumber input = next(start(MainActivity.class, null), InputNumber.class);
		input.findViewById(R.id.ok).performClick();
		assertFalse(input.isFinishing());
		assertEquals(0, TheApp1.getApricot().getPhoneNumber());

		((EditText) input.findViewById(R.id.number)).setText("13800138000");
		input.findViewById(R.id.ok).performClick();
		assertTrue(input.isFinishing());
		assertEquals(13800138000L, TheApp1.getApricot().getPhoneNumber());
		assertNull(shadowOf(start(MainActivity.class, null)).getNextStartedActivity());
	}

	private static File updateApk(int versionCode) throws Exception {
		File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "update.apk");
		java.lang.Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
				"-S", "src/main/res", "-I", System.getProperty("framework.res"), "--version-code",
				Integer.toString(versionCode), "--replace-version", "-F", apk.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		return apk;
	}

	@Test
	public void apkNoNewerThanTheAppIsNotOffered() throws Exception {
		updateApk(1);
		startBehindGate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(latestDialog());
	}

	@Test
	public void newerApkIsOfferedAndInstalled() throws Exception {
		File apk = updateApk(2);
		MainActivity activity = startBehindGate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("发现新版本，是否安装？", shadowOf(latestDialog()).getTitle());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	/** The view that a screen set as its content. */
	static android.view.View content(android.app.Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void menuOffersSettingsAboutAndExitAndAboutShowsTheVersion() {
		MainActivity activity = startBehindGate();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		assertEquals("设置", menu.getItem(0).getTitle());
		assertEquals("退出", menu.getItem(2).getTitle());

		shadowOf(activity).clickMenuItem(1);
		assertEquals("Anchovy 版本 1.0", ((TextView) content(next(activity, AboutActivity.class))).getText().toString());
		shadowOf(activity).clickMenuItem(5);
		assertEquals("辅助功能说明", ((TextView) content(next(activity, AssistActivity.class))).getText().toString());
	}

	@Test
	public void exitAsksThenEndsTheProcess() {
		MainActivity activity = startBehindGate();
		shadowOf(activity).clickMenuItem(2);
		assertEquals("确定退出程序吗？", shadowOf(latestDialog()).getTitle());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private static ViewGroup reportRows(MainActivity activity) {
		activity.findViewById(R.id.ui_debug).performClick();
		return (ViewGroup) ((ScrollView) content(next(activity, MainUI.class))).getChildAt(0);
	}

	@Test
	public void reportsAreListedThenCleared() {
		MainActivity activity = startBehindGate();
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("apricot.db", 0, null);
		db.execSQL("INSERT INTO complain (CONTENT, ProblemType) VALUES (?, ?)", new Object[] { "无法上网", "数据业务" });
		ViewGroup rows = reportRows(activity);
		assertEquals(1, rows.getChildCount());
		assertEquals("数据业务", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("无法上网", ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());

		shadowOf(activity).clickMenuItem(4);
		assertEquals(0, reportRows(activity).getChildCount());
	}

	@Test
	public void speechDialogTakesDomainAndRateFromTheSettingsScreen() {
		MainActivity activity = startBehindGate();
		SpeechInputHelper.create().init(activity, null);
		assertEquals("{domain=iat, sample_rate=16000}", shadowOf(latestDialog()).getMessage().toString());

		shadowOf(activity).clickMenuItem(0);
		SystemSettingsActivity screen = next(activity, SystemSettingsActivity.class);
		((ListPreference) screen.findPreference("iat_rate")).setValue("rate8k");
		((ListPreference) screen.findPreference("iat_engine")).setValue("search");
		SpeechInputHelper.create().init(activity, null);
		assertEquals("{domain=search, sample_rate=8000}", shadowOf(latestDialog()).getMessage().toString());
	}
}

/*
 * Drives the app end to end under Robolectric: starting screens, following the intents they start,
 * pressing dialog buttons and reading what is shown. Tests seed or read the same preferences file
 * and database Apricot uses, and run local HTTP servers on the licence and data ports. Work that
 * Apricot does on its own threads returns as broadcasts, so tests poll with waitFor while draining
 * the main looper.
 */
package cn.raltenex.anchovy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.raltenex.anchovy.apricot.TheApp1;
import cn.raltenex.anchovy.cc.ct.R;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The app's singletons outlive Robolectric's application from one test to the next. */
	@Before
	public void forgetSingletons() {
		// Both classes keep a static field named instance; nulling it means no test starts with
		// one left from an earlier test.
		ReflectionHelpers.setStaticField(LicenseGate.class, "instance", null);
		ReflectionHelpers.setStaticField(BsDownloadReceiver.class, "instance", null);
	}

	static SharedPreferences settings() {
		Context context = RuntimeEnvironment.getApplication();
		// Same file name and mode as Apricot's, so values written here are what the app reads.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/** Starts the app's main screen; the test itself stores a licence, as the gate would after a check. */
	static MainActivity startBehindGate() {
		// A stored licence and a nonzero phone number keep both the licence prompt and InputNumber
		// from appearing; commit finishes before the activity starts.
		settings().edit().putString("license", "stored-by-test").putLong("phone_number", 13800138000L).commit();
		return start(MainActivity.class, null);
	}

	static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
		// setup() runs the full create, start and resume sequence; idling the looper then runs
		// whatever those steps posted.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		// Takes the oldest started intent off the shadow's queue; the target is built with that
		// intent so its extras arrive.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** Lets the main thread run until the condition holds, for work that other threads hand back. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about ten seconds; each round drains the main looper so
		// broadcasts and handler messages from other threads are delivered.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String latestMessage() {
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(latestDialog()).getMessage());
	}

	private static void press(int button) {
		latestDialog().getButton(button).performClick();
		// Runs whatever the click posted before the test looks again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mainScreenShowsFiveTabsAndDebugOpensMainUI() {
		MainActivity activity = startBehindGate();
		// No dialog: a licence is stored and no update archive exists.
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
		// Only a licence, so the phone number reads 0 and MainActivity starts InputNumber.
		settings().edit().putString("license", "stored-by-test").commit();
		InputNumber input = next(start(MainActivity.class, null), InputNumber.class);
		input.findViewById(R.id.ok).performClick();
		// A blank field keeps the screen open and stores nothing.
		assertFalse(input.isFinishing());
		assertEquals(0, TheApp1.getApricot().getPhoneNumber());

		((EditText) input.findViewById(R.id.number)).setText("13800138000");
		input.findViewById(R.id.ok).performClick();
		assertTrue(input.isFinishing());
		assertEquals(13800138000L, TheApp1.getApricot().getPhoneNumber());
		// With a number stored, a second start opens no other screen.
		assertNull(shadowOf(start(MainActivity.class, null)).getNextStartedActivity());
	}

	private static File updateApk(int versionCode) throws Exception {
		File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "update.apk");
		// aapt packages the app's manifest and resources into an archive with the given
		// versionCode, at the path getApkPath checks; framework.res must name the platform jar,
		// and a nonzero exit fails the test.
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
		// Advances the main looper's clock one second so delayed tasks run before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(latestDialog());
	}

	@Test
	public void newerApkIsOfferedAndInstalled() throws Exception {
		File apk = updateApk(2);
		MainActivity activity = startBehindGate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// versionCode 2 beats the installed one, so the install offer appears.
		assertEquals("发现新版本，是否安装？", shadowOf(latestDialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent install = shadowOf(activity).getNextStartedActivity();
		// Accepting starts a view intent on the file with the package-archive type.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	/** The view that a screen set as its content. */
	static android.view.View content(android.app.Activity activity) {
		// android.R.id.content holds the view passed to setContentView as its first child.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void menuOffersSettingsAboutAndExitWhichEndsTheProcess() {
		MainActivity activity = startBehindGate();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		assertEquals("设置", menu.getItem(0).getTitle());
		assertEquals("退出", menu.getItem(2).getTitle());

		// clickMenuItem passes an item with just that id to the activity's selection handler, so
		// ids 4 and 5 work although the menu built above holds three items.
		shadowOf(activity).clickMenuItem(1);
		assertEquals("Anchovy 版本 1.0", ((TextView) content(next(activity, AboutActivity.class))).getText().toString());
		shadowOf(activity).clickMenuItem(5);
		assertEquals("辅助功能说明", ((TextView) content(next(activity, AssistActivity.class))).getText().toString());

		shadowOf(activity).clickMenuItem(2);
		assertEquals("确定退出程序吗？", shadowOf(latestDialog()).getTitle());
		// The process is killed only after the confirmation is accepted; ShadowProcess records the
		// call instead of ending the test run.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private static ViewGroup reportRows(MainActivity activity) {
		activity.findViewById(R.id.ui_debug).performClick();
		// The debug button opens MainUI, whose scroll view holds the row layout.
		return (ViewGroup) ((ScrollView) content(next(activity, MainUI.class))).getChildAt(0);
	}

	@Test
	public void reportsAreListedThenCleared() {
		MainActivity activity = startBehindGate();
		// Opens the same database file as Apricot and inserts directly; columns not named stay
		// null.
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("apricot.db", 0, null);
		db.execSQL("INSERT INTO complain (CONTENT, ProblemType) VALUES (?, ?)", new Object[] { "无法上网", "数据业务" });
		ViewGroup rows = reportRows(activity);
		assertEquals(1, rows.getChildCount());
		assertEquals("数据业务", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("无法上网", ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());

		shadowOf(activity).clickMenuItem(4);
		// Item id 4 clears the reports, so a newly opened MainUI has no rows.
		assertEquals(0, reportRows(activity).getChildCount());
	}

	@Test
	public void speechDialogTakesDomainAndRateFromTheSettingsScreen() {
		MainActivity activity = startBehindGate();
		SpeechInputHelper.create().init(activity, null);
		// The recognizer dialog shows its parameters as its message; these are the values used
		// while the settings hold nothing.
		assertEquals("{domain=iat, sample_rate=16000}", latestMessage());

		shadowOf(activity).clickMenuItem(0);
		SystemSettingsActivity screen = next(activity, SystemSettingsActivity.class);
		((ListPreference) screen.findPreference("iat_rate")).setValue("rate8k");
		((ListPreference) screen.findPreference("iat_engine")).setValue("search");
		SpeechInputHelper.create().init(activity, null);
		assertEquals("{domain=search, sample_rate=8000}", latestMessage());
	}

	private static void enterKey(String key) {
		((EditText) latestDialog().findViewById(R.id.KeyEditor)).setText(key);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void keyIsRefusedByTheLicenceServerStandIn() throws Exception {
		java.lang.Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/license-server/LicenseServer.java").start();
		try {
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			MainActivity activity = start(MainActivity.class, null);
			// With no licence stored nothing is started; the licence prompt is shown instead.
			assertNull(shadowOf(activity).getNextStartedActivity());
			enterKey("");
			// An empty key brings the prompt back.
			assertEquals("请输入授权码", shadowOf(latestDialog()).getTitle());
			enterKey("ABCD-1234");
			// The check runs on its own thread, so the refusal message arrives only through the
			// looper.
			waitFor(() -> latestMessage().equals("授权码无效"));
			ProgressDialog waiting = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
					.filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
			assertEquals("正在验证授权码，请稍候…", shadowOf(waiting).getMessage());
			// The waiting dialog was shown during the check and closed when the result came.
			assertFalse(waiting.isShowing());
			press(DialogInterface.BUTTON_NEGATIVE);
			assertEquals("请输入授权码", shadowOf(latestDialog()).getTitle());
			// Only a 200 stores a key, so the refused one is not kept.
			assertFalse(TheApp1.getApricot().LicenseAvailable());
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void unreachableServerOrNetworkIsReportedAndCancelCloses() throws Exception {
		MainActivity activity = start(MainActivity.class, null);
		enterKey("ABCD-1234");
		// Nothing listens on the licence port here, so the request fails and the check reports
		// state 0.
		waitFor(() -> latestMessage().equals("无法连接授权服务器"));
		press(DialogInterface.BUTTON_NEGATIVE);

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		enterKey("ABCD-1234");
		// With no active network the message appears at once, without a request.
		assertEquals("网络不可用，请检查网络连接", latestMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		press(DialogInterface.BUTTON_NEGATIVE);
		// The first press closes the message and the second cancels the prompt, which ends the
		// activity.
		assertTrue(activity.isFinishing());
	}

	/** Settings, base-station data, confirm: returns the download's progress dialog. */
	private static ProgressDialog confirmBsDownload() {
		MainActivity activity = startBehindGate();
		shadowOf(activity).clickMenuItem(0);
		ListView list = next(activity, SystemSettingsActivity.class).getListView();
		// Row 2 of the settings list is the bs_download entry; clicking it asks for confirmation,
		// and accepting starts the download.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		return (ProgressDialog) latestDialog();
	}

	@Test
	public void bsDataIsDownloadedDecompressedAndSaved() throws Exception {
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			// Served gzipped on the data port, so the app must decompress it to match the check
			// below.
			out.write("460,00,4172,12345".getBytes("UTF-8"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8362), 0);
		server.createContext("/bsdata.gz", exchange -> {
			exchange.sendResponseHeaders(200, gzip.size());
			gzip.writeTo(exchange.getResponseBody());
			exchange.close();
		});
		server.start();
		try {
			ProgressDialog dialog = confirmBsDownload();
			// Progress 3 maps to this message; the extra two seconds let the dialog close.
			waitFor(() -> latestMessage().equals("保存完成"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertFalse(dialog.isShowing());
			File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bsdata");
			// The saved file holds the decompressed text, not the gzip bytes.
			assertEquals("460,00,4172,12345", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedBsDownloadIsReported() throws Exception {
		// No server runs on the data port, so the download fails with progress 1000 and the dialog
		// closes.
		ProgressDialog dialog = confirmBsDownload();
		waitFor(() -> !dialog.isShowing());
		assertEquals("下载失败", latestMessage());
	}
}

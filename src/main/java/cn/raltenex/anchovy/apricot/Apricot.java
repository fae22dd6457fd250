/*
 * Holds the app's shared back end: one private preferences file named after the package, a feature
 * list read from resources, and a local SQLite table of complaint reports. Licence checks and
 * base-station data downloads each run on a new thread and report back only through broadcasts
 * whose actions start with the package name, so callers register receivers instead of waiting for
 * a return value. A download is cancelled or replaced by changing the bsDownload field, which the
 * running thread compares with itself before each read and each progress broadcast.
 */
package cn.raltenex.anchovy.apricot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import cn.raltenex.anchovy.cc.ct.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class Apricot {
	private final static String KEY_LICENSE = "license";
	private final static String KEY_PHONE_NUMBER = "phone_number";
	private final static String TABLE_COMPLAIN = "complain";

	private final Context context;
	private final SharedPreferences prefs;
	/**
	 * Whole entries of the enabled_features array; getFeatureEnabled matches them exactly and
	 * case-sensitively.
	 */
	private final List<String> features;
	private final SQLiteDatabase db;
	/**
	 * Written by the caller's thread and read by the download thread on every loop pass; volatile
	 * makes a cancel or a newer start visible there.
	 */
	private volatile Thread bsDownload;

	public Apricot(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		features = Arrays.asList(context.getResources().getStringArray(
				R.array.enabled_features));
		db = context.openOrCreateDatabase("apricot.db", Context.MODE_PRIVATE,
				null);
		// IF NOT EXISTS lets every construction run this; an existing table keeps its rows and
		// columns unchanged.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_COMPLAIN
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, CONTENT TEXT,"
				+ " ProblemType TEXT, ProblemKind TEXT, ProbemSubType TEXT, OccurTime TEXT,"
				+ " OccurSpot TEXT)");
	}

	public boolean getFeatureEnabled(String name) {
		return features.contains(name);
	}

	public boolean BackdoorCode() {
		return getFeatureEnabled("BACKDOOR_CODE");
	}

	/**
	 * 0 means no number has been stored yet; the startup flow then opens InputNumber.
	 */
	public long getPhoneNumber() {
		return prefs.getLong(KEY_PHONE_NUMBER, 0);
	}

	public void setPhoneNumber(long number) {
		prefs.edit().putLong(KEY_PHONE_NUMBER, number).commit();
	}

	public boolean LicenseAvailable() {
		return prefs.contains(KEY_LICENSE);
	}

	/**
	 * 向授权服务器验证授权码，结果以 STATE 广播：1 通过，2 拒绝，0 网络错误
	 */
	public void CheckLicense(final String license) {
		new Thread() {
			@Override
			public void run() {
				// Any other response code, such as 500, also leaves 0.
				int state = 0;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(
							context.getString(R.string.url_license_check)
									+ URLEncoder.encode(license, "UTF-8"))
							.openConnection();
					int code = connection.getResponseCode();
					connection.disconnect();
					if (code == HttpURLConnection.HTTP_OK) {
						// Only a 200 stores the key, so LicenseAvailable turns true only after an
						// accepted check.
						prefs.edit().putString(KEY_LICENSE, license).commit();
						state = 1;
					} else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
						state = 2;
					}
				} catch (IOException e) {
					// state stays 0: the server cannot be reached
				}
				broadcast(".CpsLite.Checked", "STATE", state);
			}
		}.start();
	}

	public boolean ifHaveNewSoftware(Activity activity) {
		// True exactly when getApkPath found a newer archive.
		return !getApkPath().equals("");
	}

	/**
	 * 更新包路径：比已安装版本新时返回其路径，否则返回 ""
	 */
	public String getApkPath() {
		File apk = new File(context.getExternalFilesDir(null), "update.apk");
		PackageManager pm = context.getPackageManager();
		// Null when the file is missing or is not a readable package, which leads to "".
		PackageInfo update = pm.getPackageArchiveInfo(apk.getPath(), 0);
		try {
			// An archive with versionCode 2 against an installed 1 returns the path; equal codes
			// return "".
			if (update != null
					&& update.versionCode > pm.getPackageInfo(
							context.getPackageName(), 0).versionCode) {
				return apk.getPath();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// the app itself is always installed
		}
		return "";
	}

	public void AppExit() {
		Process.killProcess(Process.myPid());
	}

	public Cursor getComplainCursor() {
		// All columns and rows; the caller owns the cursor and must close it.
		return db.query(TABLE_COMPLAIN, null, null, null, null, null, null);
	}

	public void DeleteReport(String where, String[] args) {
		// A null where clause deletes every row.
		db.delete(TABLE_COMPLAIN, where, args);
	}

	public void startBsDataDownload() {
		bsDownload = new Thread() {
			@Override
			public void run() {
				downloadBsData(this);
			}
		};
		bsDownload.start();
	}

	public void cancelBsDataDownload() {
		// The running thread sees a different value at its next check and stops without saving or
		// broadcasting.
		bsDownload = null;
	}

	/**
	 * 下载并解压基站数据，保存到程序文件目录；进度 1 解压完成，2 正在保存，3 保存完成，1000
	 * 下载失败，1001 空间不足
	 */
	private void downloadBsData(Thread self) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try (InputStream in = new GZIPInputStream(new URL(
				context.getString(R.string.url_bs_data)).openStream())) {
			byte[] buffer = new byte[8192];
			// Ends when read returns -1 at end of stream or once this thread is no longer the
			// current download; the whole decompressed body is held in memory before anything is
			// saved.
			for (int n; bsDownload == self && (n = in.read(buffer)) > 0;) {
				data.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// Network, HTTP and gzip format errors all end here as progress 1000.
			bsProgress(self, 1000);
			return;
		}
		// A cancel during the read ends here: bsProgress(self, 1) returns false, so nothing is
		// written.
		if (!bsProgress(self, 1) || !bsProgress(self, 2)) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(new File(
				context.getFilesDir(), "bsdata"))) {
			data.writeTo(out);
		} catch (IOException e) {
			// Any write error is reported as 1001; the file may by then be truncated or partly
			// written.
			bsProgress(self, 1001);
			return;
		}
		bsProgress(self, 3);
	}

	private boolean bsProgress(Thread self, int progress) {
		if (bsDownload != self) {
			return false;
		}
		broadcast(".CpsLite.BSDatadownload.update", "progress", progress);
		return true;
	}

	private void broadcast(String action, String extra, int value) {
		// Receivers must listen for the package name followed by the given suffix.
		context.sendBroadcast(new Intent(context.getPackageName() + action)
				.putExtra(extra, value));
	}
}

/*
 * Shows the app name and installed versionName through str_about_version, such as "Anchovy 版本
 * 1.0"; the version stays empty if the package lookup fails.
 */
package cn.raltenex.anchovy.ui;

import android.content.pm.PackageManager;

import cn.raltenex.anchovy.cc.ct.R;

public class AboutActivity extends AssistActivity {
	@Override
	protected CharSequence hint() {
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the app itself is always installed
		}
		return getString(R.string.str_about_version,
				getString(R.string.app_name), version);
	}
}

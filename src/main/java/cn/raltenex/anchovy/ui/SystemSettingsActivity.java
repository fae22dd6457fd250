/*
 * Settings screen whose values go to the same package-named preferences file Apricot uses;
 * clicking the bs_download entry hands over to BsDownloadReceiver for confirmation.
 */
package cn.raltenex.anchovy.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import cn.raltenex.anchovy.cc.ct.R;

/**
 * 设置：语音识别领域与采样率（存于以包名命名的设置文件，SpeechInputHelper 读取），基站数据下载
 */
public class SystemSettingsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede addPreferencesFromResource, so the preferences added read and write this
		// file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(getPackageName());
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen,
			Preference preference) {
		if ("bs_download".equals(preference.getKey())) {
			BsDownloadReceiver.getInstance().confirmDownload(this);
			// True marks the click handled, so the default handling is skipped.
			return true;
		}
		return super.onPreferenceTreeClick(screen, preference);
	}
}

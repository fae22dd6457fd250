/*
 * Reports whether an active network is connected, using the Application context from TheApp1 so no
 * activity is needed; false when none is active.
 */
package cn.raltenex.anchovy.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.raltenex.anchovy.apricot.TheApp1;

public class NetworkUtil {
	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) TheApp1
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}

/*
 * Builds the one Apricot when the Application starts and exposes it and the Application as
 * statics; both are null until onCreate runs.
 */
package cn.raltenex.anchovy.apricot;

import android.app.Application;
import android.content.Context;

public class TheApp1 extends Application {
	private static TheApp1 instance;
	private static Apricot apricot;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		apricot = new Apricot(this);
	}

	public static Apricot getApricot() {
		return apricot;
	}

	public static Context getContext() {
		return instance;
	}
}

/*
 * Runs at process start: applies the app language via UIUtil, then registers PgyCrashManager for
 * crash reporting.
 */
package com.ralderel.blelight.application;

import android.app.Application;

import com.pgyersdk.crash.PgyCrashManager;
import com.ralderel.blelight.util.UIUtil;

public class BlueApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		UIUtil.setLocalLanguage(this);
		PgyCrashManager.register(this);
	}

}

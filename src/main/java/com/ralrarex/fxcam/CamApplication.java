/*
 * Stores the running Application object in a static field during onCreate, so getInstance returns
 * it from then on.
 */
package com.ralrarex.fxcam;

import android.app.Application;

public class CamApplication extends Application {

	static CamApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	static CamApplication getInstance() {
		return instance;
	}
}

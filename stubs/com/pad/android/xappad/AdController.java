// Stand-in for the ad service's SDK (com.pad.android.xappad), which can't be had here:
// it fetches and shows no ad, and only logs each call with the app id.
package com.pad.android.xappad;

import android.content.Context;
import android.util.Log;

public class AdController {
	private final String appId;

	public AdController(Context context, String appId) {
		this.appId = appId;
	}

	public void loadNotification() {
		Log.i("AdController", "loadNotification for " + appId);
	}
}

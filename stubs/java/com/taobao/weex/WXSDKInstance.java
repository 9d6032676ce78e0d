package com.taobao.weex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the host app's page instance (com.taobao.weex), which no registry serves: the page's
 * Context and a way to run code on its UI thread.
 */
public class WXSDKInstance {
	private final Context context;

	public WXSDKInstance(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void runOnUiThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}

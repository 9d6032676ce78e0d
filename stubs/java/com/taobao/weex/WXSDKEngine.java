package com.taobao.weex;

import android.content.Intent;

/**
 * Stand-in for the host app's module API (com.taobao.weex), which no registry serves: only the
 * members that the plug-in's modules use. The host sets mWXSDKInstance when it creates a module.
 */
public class WXSDKEngine {

	public abstract static class DestroyableModule {
		public WXSDKInstance mWXSDKInstance;

		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		}

		public abstract void destroy();
	}
}

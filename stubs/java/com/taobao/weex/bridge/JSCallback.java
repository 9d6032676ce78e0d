package com.taobao.weex.bridge;

/**
 * Stand-in for the host app's callback (com.taobao.weex), which no registry serves: hands a value
 * back to the page that called the module, and the callback stays usable for later values.
 */
public interface JSCallback {
	void invokeAndKeepAlive(Object data);
}

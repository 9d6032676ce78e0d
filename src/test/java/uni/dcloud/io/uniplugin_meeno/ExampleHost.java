package uni.dcloud.io.uniplugin_meeno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A short example host, doing the host app's part under Robolectric: it reads the plug-in's
 * registration, creates each module by its registered name on a started Activity and calls its
 * methods with JSON options, on the main thread or on a JS thread with its own Looper as the
 * method's @JSMethod asks, and prints each callback value as it comes. The tests call it too.
 *
 * Run from the command line (see README): -Dhost.calls="Module.method {json}|Module.method {json}",
 * -Dhost.wait=seconds to wait after each call, -Dhost.pick=file the picker answers selectFile with.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	private final Map<String, String> registered = new HashMap<>();
	private final Map<String, WXSDKEngine.DestroyableModule> modules = new HashMap<>();
	private final BlockingQueue<Object> values = new LinkedBlockingQueue<>();
	private Activity activity;
	private Handler jsThread;

	/** The device's picker answers with a content Uri whose _data column gives this path. */
	public static class Picker extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public ExampleHost start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		try (InputStream is = activity.getAssets().open("dcloud_uniplugins.json")) {
			JSONObject plugins = JSON.parseObject(new String(is.readAllBytes(), "UTF-8"));
			for (Object group : plugins.getJSONArray("nativePlugins")) {
				for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
					JSONObject p = (JSONObject) plugin;
					registered.put(p.getString("name"), p.getString("class"));
				}
			}
		}
		HandlerThread thread = new HandlerThread("JSThread");
		thread.start();
		jsThread = new Handler(thread.getLooper());
		Robolectric.setupContentProvider(Picker.class, "picker");
		return this;
	}

	public WXSDKEngine.DestroyableModule module(String name) throws Exception {
		WXSDKEngine.DestroyableModule module = modules.get(name);
		if (module == null) {
			module = (WXSDKEngine.DestroyableModule) Class.forName(registered.get(name)).getDeclaredConstructor().newInstance();
			module.mWXSDKInstance = new WXSDKInstance(activity);
			modules.put(name, module);
		}
		return module;
	}

	/** Calls name.method(options, callback) as the host's bridge does. */
	public void call(final String name, final String method, String options) throws Exception {
		final WXSDKEngine.DestroyableModule module = module(name);
		final Method m = module.getClass().getMethod(method, JSONObject.class, JSCallback.class);
		final JSONObject json = JSON.parseObject(options);
		final JSCallback callback = data -> {
			System.out.println(name + "." + method + " -> " + data);
			values.add(data);
		};
		Runnable invoke = () -> {
			try {
				m.invoke(module, json, callback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
		if (m.getAnnotation(JSMethod.class).uiThread()) {
			invoke.run();
		} else {
			jsThread.post(invoke);
		}
	}

	/** Answers the picker that selectFile started with the given file. */
	public void pick(String path) throws Exception {
		Picker.path = path;
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		if (Intent.ACTION_GET_CONTENT.equals(started.getAction())) {
			module("ImportAndExportModule").onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/file")));
		}
	}

	/**
	 * The next callback value, null when none comes in time. While it waits, the device's clock runs
	 * as a device's does: the main looper idles for the time that passed, so that delayed posts on
	 * the main thread and the JS thread come due.
	 */
	public Object next(long millis) throws InterruptedException {
		long last = System.currentTimeMillis();
		long end = last + millis;
		while (System.currentTimeMillis() < end) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			Object value = values.poll(10, TimeUnit.MILLISECONDS);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** The next callback value as JSON. */
	public JSONObject nextJson(long millis) throws InterruptedException {
		return JSON.parseObject(String.valueOf(next(millis)));
	}

	@Test
	public void run() throws Exception {
		start();
		long wait = (long) (Double.parseDouble(System.getProperty("host.wait", "1")) * 1000);
		for (String call : System.getProperty("host.calls", "").split("\\|")) {
			call = call.trim();
			if (call.isEmpty()) {
				continue;
			}
			int dot = call.indexOf('.');
			int space = call.indexOf(' ');
			String name = call.substring(0, dot);
			String method = space < 0 ? call.substring(dot + 1) : call.substring(dot + 1, space);
			System.out.println("call " + call);
			call(name, method, space < 0 ? "{}" : call.substring(space + 1));
			if (method.equals("selectFile")) {
				shadowOf(Looper.getMainLooper()).idle();
				pick(System.getProperty("host.pick"));
			}
			while (next(wait) != null) {
			}
		}
	}
}

/*
 * Bridges a JavaScript page to one TCP connection and to a local "ledfile" folder. connectService
 * replaces the shared static client and runs it on a thread pool. sendData, registerReceiveData
 * and sendFile act only while that client exists, and otherwise return without calling back.
 * Results go to the page's callbacks, kept alive so each can fire many times, and most are posted
 * to the main thread. Incoming data flows from the client through receiveData to the callback
 * stored by the latest registerReceiveData call, so that call must be repeated after each
 * reconnect to attach the listener to the new client.
 */
package uni.dcloud.io.uniplugin_meeno;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class TcpSocketModule extends WXSDKEngine.DestroyableModule  implements TcpClient.ReceiveDataListener{
	public static String TAG="TcpSocketModule";
    /**
     * Static, so one connection is shared by every module instance; it is replaced on each
     * connectService and left untouched by destroy.
     */
    private static TcpClient tcpClient;
    /**
     * Latest callback from registerReceiveData; a later registration replaces it for all future
     * incoming data.
     */
    private JSCallback currentJsCallback;
    
    /**
     * Runs each TcpClient as a Runnable; a cached pool starts a new thread when no idle one is
     * free.
     */
    ExecutorService exec = Executors.newCachedThreadPool();

    @JSMethod(uiThread = false)
    public void connectService(JSONObject options,JSCallback jsCallback){
    	Log.i(TAG, "options:"+options.toString());
    	String serverIP = options.getString("serverIP");
    	// getInteger returns an Integer, so a missing serverPort fails with a NullPointerException
    	// on unboxing.
    	int serverPort = options.getInteger("serverPort");
    	// Destroying the old client first keeps a single live connection, and any listener set on
    	// it is dropped with it.
    	if(tcpClient != null){
    		tcpClient.destroy();
    		tcpClient=null;
    	}
    	tcpClient = new TcpClient(serverIP,serverPort);
        // The client reports whether setup worked through this listener on its own thread, so the
        // boolean is posted to the main Looper before it reaches JavaScript.
        tcpClient.setInitCallBackListener(new TcpClient.InitCallBackListener(){
			@Override
			public void initCallback(final boolean b) {
				Handler handler=new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						jsCallback.invokeAndKeepAlive(b);
					}
				});
			}
        });
        // Connecting happens on the pool thread, so this method returns before the result callback
        // fires.
        exec.execute(tcpClient);
    }
    
    @JSMethod(uiThread = false)
    public void sendData(JSONObject options,JSCallback jsCallback){
    	Log.i(TAG, "sendData:"+options.toString());
    	if(tcpClient != null){
    		Log.i(TAG, "sendStart");
    		// Sends the fastjson text of the whole options object, not a single field,
    		// synchronously on the bridge thread; only the boolean result is posted to the main
    		// thread.
    		boolean b = tcpClient.sendData(options.toString());
    		Log.i(TAG, "sendEnd:"+b);
    		Handler handler=new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					jsCallback.invokeAndKeepAlive(b);
				}
			});
    	}
    }
    
    @JSMethod(uiThread = true)
    public void registerReceiveData(JSONObject options,JSCallback jsCallback){
    	this.currentJsCallback = jsCallback;
    	if(tcpClient != null){
    		// Without a client nothing is attached, and the stored callback gets no data until
    		// registerReceiveData is called again after connecting.
    		tcpClient.setReceiveDataListener(this);
    	}
    }
    
    @JSMethod(uiThread = false)
    public void sendFile(JSONObject options,JSCallback jsCallback){
    	String filePath = options.getString("filePath");
    	Log.i(TAG, "filePath:"+filePath);
    	if(tcpClient != null){
    		File file = new File(filePath);
    		if(file.exists()){
    			// The transfer runs on a fresh thread so the bridge thread is not held, and the
    			// same callback is also handed to the client.
    			new Thread(new Runnable() {
        			public void run(){
        				Log.i(TAG, "fileSize:"+file.length());
        				Log.i(TAG, "sendTime:"+System.currentTimeMillis());
    		    		boolean result = tcpClient.sendFile(file,jsCallback);
    		    		Log.i(TAG, "result:"+result);
    		    		Log.i(TAG, "endTime:"+System.currentTimeMillis());
    		    		Handler handler=new Handler(Looper.getMainLooper());
    		    		handler.post(new Runnable() {
							@Override
							public void run() {
								Log.i(TAG, "invokeAndKeepAlive:"+System.currentTimeMillis());
								JSONObject data = new JSONObject();
								// The final result reaches JavaScript as type "1" on success or
								// "2" on failure, while a missing file yields a bare false
								// instead.
								if(result) {
									data.put("type","1");
								} else {
									data.put("type","2");	
								}
								
								jsCallback.invokeAndKeepAlive(data);
							}
						});
        			}
        		}).start();
    		}else {
    			//文件不存在
    			Handler handler=new Handler(Looper.getMainLooper());
	    		handler.post(new Runnable() {
					@Override
					public void run() {
						jsCallback.invokeAndKeepAlive(false);
					}
				});
    		}
    	}
    }
    
    @JSMethod(uiThread = false)
	public void saveFile(JSONObject options,JSCallback jsCallback) {
    	Log.i(TAG, "saveFile:"+options.toString());
    	Log.i(TAG, "enter");
		// Without mounted external storage the method returns without invoking the callback.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 如果SD卡存在
			File sd = null;
			// Below Android 10 the shared storage root is used; from Android 10 on, the
			// app-specific external files directory is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {// 10是Q
				sd = Environment.getExternalStorageDirectory();
			} else {
				Context context = mWXSDKInstance.getContext(); // 这是uniapp获取上下文的方式
				sd = context.getExternalFilesDir(null);
			}
			Log.i(TAG, "sdDir:"+sd);
			try { // 创建文件夹，并建立文件
				File dir = new File(sd.getPath() + File.separator + "ledfile");

				if (!dir.exists()) {
					dir.mkdir();
				} else {
					dir.delete();
					dir.mkdirs();
				}
				Log.i(TAG, "dir:"+dir.getPath());

				FileOutputStream fos = new FileOutputStream(new File(dir, "program"));
				Log.i(TAG, "AAAA");
				// Writes the options' JSON text, encoded with the platform default charset, to
				// ledfile/program, replacing any earlier content.
				fos.write(options.toString().getBytes());
				fos.close();
				Log.i(TAG, "writeSuccess");
				org.json.JSONObject data = new org.json.JSONObject();
				try {
					data.put("resultCode", 0);
					data.put("filePath", dir.getPath()+"/program");
					data.put("size", new File(dir.getPath()+"/program").length());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i(TAG, "data:"+data.toString());
				// Success arrives as a JSON string with resultCode 0, the path and the size in
				// bytes. The failure branches send resultCode 1 (file can't be opened) or 2 (write
				// failed) as an org.json object instead. All these callbacks run on the calling
				// thread, not the main thread.
				jsCallback.invokeAndKeepAlive(data.toString());
			} catch (FileNotFoundException e) {
				org.json.JSONObject data = new org.json.JSONObject();
				try {
					data.put("resultCode", 1);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Log.i(TAG, "data:"+data.toString());
				jsCallback.invokeAndKeepAlive(data);
				e.printStackTrace();
			} catch (IOException e) {
				org.json.JSONObject data = new org.json.JSONObject();
				try {
					data.put("resultCode", 2);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Log.i(TAG, "data:"+data.toString());
				jsCallback.invokeAndKeepAlive(data);
				e.printStackTrace();
			}
		}
    }

    @JSMethod(uiThread = false)
	public void copyFile(JSONObject options,JSCallback jsCallback) {
		File sourceFile = new File(options.getString("filePath"));
		if(sourceFile.exists()) {
			// The copy keeps the source's last path segment: "/sdcard/a/prog.bin" splits so that
			// s[s.length-1] is "prog.bin", giving <storage>/ledfile/prog.bin.
			String[] s = options.getString("filePath").split("/");
			File sd = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {// 10是Q
				sd = Environment.getExternalStorageDirectory();
			} else {
				Context context = mWXSDKInstance.getContext(); // 这是uniapp获取上下文的方式
				sd = context.getExternalFilesDir(null);
			}
			File dir = new File(sd.getPath() + File.separator + "ledfile");
			if (!dir.exists()) {
				dir.mkdir();
			}
			String outDir = dir.getPath()+File.separator+s[s.length-1];
			FileUtils.copyFile(options.getString("filePath"), outDir);
			org.json.JSONObject data = new org.json.JSONObject();
			try {
				data.put("resultCode", 0);
				data.put("filePath", outDir);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "data:"+data.toString());
			jsCallback.invokeAndKeepAlive(data.toString());
		}else {
			org.json.JSONObject data = new org.json.JSONObject();
			try {
				// A missing source gives resultCode -1 with an empty filePath.
				data.put("resultCode", -1);
				data.put("filePath", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsCallback.invokeAndKeepAlive(data.toString());
		}
			
	}
    
    @Override
	public void receiveData(final String data) {
		// The client calls this on its own thread; the data is handed to the callback on the UI
		// thread.
		mWXSDKInstance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
            	if(currentJsCallback != null){
            		currentJsCallback.invokeAndKeepAlive(data);
            	} 
            }
        });
	}
    
    /**
     * Reads a whole file into memory in 1024-byte chunks: a 2500-byte file takes reads of 1024,
     * 1024 and 452 bytes, then -1 ends the loop. An I/O error mid-read returns the bytes gathered
     * so far.
     */
    public static byte[] readStream(String fileDir) {
		FileInputStream fs = null;
		ByteArrayOutputStream baos = null;
		try {
			fs = new FileInputStream(fileDir);
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			while (-1 != (len = fs.read(buf))) {
				baos.write(buf, 0, len);
			}
			baos.close();
			fs.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// a missing file leaves no stream; return an empty result instead
		return baos == null ? new byte[0] : baos.toByteArray();
	}

	/**
	 * Releases nothing, so the static client and its connection stay open after this instance is
	 * destroyed.
	 */
	@Override
	public void destroy() {

	}

}

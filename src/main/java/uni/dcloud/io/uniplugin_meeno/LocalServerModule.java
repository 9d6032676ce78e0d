/*
 * Lets the page start and stop a LocalServer and build download links for it. The server is held
 * in a field so that closeServer stops the same instance that startServer created.
 */
package uni.dcloud.io.uniplugin_meeno;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.IOException;
import java.net.SocketException;

public class LocalServerModule extends WXSDKEngine.DestroyableModule   {
    private String TAG = "LocalServerModule";

    private LocalServer localServer;

    //获取本地文件下载地址
    @JSMethod(uiThread = true)
    public void getDownUrl(JSONObject options, JSCallback callback) {
        String ipAddress = null;
        try {
            ipAddress = GetLocalIp.getLocalIPAddress();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        String downLoadUrl = "http://" + ipAddress + ":" + LocalServer.PORT + "/?localUrl=" + options.getString("url");
        JSONObject data = new JSONObject();
        data.put("downLoadUrl", downLoadUrl);
        callback.invokeAndKeepAlive(data);
        Log.i(TAG, "downLoadUrl:" + downLoadUrl);

    }

    //打开本地web服务
    @JSMethod(uiThread = true)
    public void startServer(JSONObject options, JSCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // A second start while a server is already running can't bind the same port, so it
            // answers code 1 and the first server stays in the field.
            localServer = new LocalServer(mWXSDKInstance.getContext());
            data.put("code", 0);
        } catch (IOException e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("err", e.toString());
        }
        callback.invokeAndKeepAlive(data);
    }

    //关闭本地web服务
    @JSMethod(uiThread = true)
    public void closeServer(JSONObject options, JSCallback callback) {
        // Closing when no server is running still answers with an empty object.
        if (localServer != null) {
            localServer.stop();
            localServer = null;
            Log.i(TAG, "app pause, so web server close");
        }
        JSONObject data = new JSONObject();
        callback.invokeAndKeepAlive(data);
    }

    @Override
    public void destroy() {
    }

}

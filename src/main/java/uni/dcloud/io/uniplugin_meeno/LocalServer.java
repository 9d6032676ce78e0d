/*
 * Serves files over HTTP on port 33445 with NanoHTTPD. Every request, whatever its path or method,
 * names a file through the localUrl query parameter. The file is streamed back as
 * application/octet-stream only when its canonical path lies inside the ledfile folder that the
 * export code writes to. Anything else gets a JSON error body.
 */
package uni.dcloud.io.uniplugin_meeno;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalServer extends NanoHTTPD {

    //33445是现提供的本地文件服务
    public static final int PORT = 33445;

    private Context _mainContext = null;

    public LocalServer(Context mainContext) throws IOException {
        super(PORT);
        // start NanoHTTPD process
        this._mainContext = mainContext;
        // Listening starts in the constructor, so a port already in use surfaces as the
        // IOException thrown to whoever creates the server.
        this.start();
    }

    @Override
    public Response serve(IHTTPSession session) {
        return this.responseFile(session);
    }

    private Response responseFile(IHTTPSession session) {
        try {
            String localUrl = session.getParms().get("localUrl");
            File file = new File(localUrl);
            // only files in the plug-in's ledfile folder are served
            File dir = new File(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Environment.getExternalStorageDirectory() : _mainContext.getExternalFilesDir(null), "ledfile");
            // Canonical paths resolve ".." and symbolic links, and the added separator keeps a
            // sibling folder such as ledfile2 from passing the prefix test; a path like
            // ledfile/../secret resolves outside the folder and gets the error reply.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                return response404();
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            // 文件头固定
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/octet-stream", fileInputStream, fileInputStream.available());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response404();
    }

    private Response response404() {
        JSONObject data = new JSONObject();
        try {
            data.put("errCode", 100);
            data.put("errMsg", "文件未找到");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The single-argument NanoHTTPD factory sends an OK status with an HTML MIME type, so a
        // client recognises failure by errCode 100 in the body.
        return NanoHTTPD.newFixedLengthResponse(data.toString());
    }
}

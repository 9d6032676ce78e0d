/*
 * Bridges a Weex page to local files in both directions. selectFile opens the system file picker,
 * and onActivityResult reads the chosen file on a worker thread: through ExcelUtils when the
 * requested type is xlsx, and as GBK text otherwise. It then answers through the callback that
 * selectFile saved. saveFile writes a string, and saveExcel fills a bundled spreadsheet template;
 * both write into a ledfile folder (app-specific external storage on Android 10 and later, the
 * external storage root before that) and report the written path. selectFile must run before the
 * picker result arrives, because type, sensorName and jsCallback are only set there.
 */
package uni.dcloud.io.uniplugin_meeno;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;

public class ImportAndExportModule extends WXSDKEngine.DestroyableModule {

    private String TAG = "ImportAndExportModule";
    /**
     * Callback from the latest selectFile call, kept in a field because the answer only comes
     * later in onActivityResult.
     */
    private JSCallback jsCallback;
    /**
     * File extension the picked file must end with, for example xlsx; it also decides whether the
     * spreadsheet reader or the text reader is used.
     */
    private String type;
    /**
     * Passed on to ExcelUtils.readExcel, and used only for xlsx files.
     */
    private String sensorName = "";

    //选择本地文件导入
    @JSMethod(uiThread = true)
    public void selectFile(JSONObject options,JSCallback callback) {
        Log.i(TAG , "selectFile:start");
        type = options.getString("type");
        sensorName = options.getString("sensorName");
        jsCallback = callback;
        // ACTION_GET_CONTENT with any MIME type and the openable category lets the user pick any
        // file a provider can open; request code 1 comes back in onActivityResult.
        Intent pickFile = new Intent(Intent.ACTION_GET_CONTENT);
        pickFile.setType("*/*");
        pickFile.addCategory(Intent.CATEGORY_OPENABLE);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(pickFile, 1);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled pick, sends nothing to the
        // callback.
        if (resultCode == Activity.RESULT_OK) {
            Uri fileUri = data.getData();
            Log.i(TAG, "uri:" + fileUri);
            // The path is looked up through the _data column, so the outcome depends on the
            // provider returning a real file path for this URI.
            String[] proj = {MediaStore.Images.Media.DATA};
            Activity activity = (Activity) mWXSDKInstance.getContext();
            Cursor cursor = activity.managedQuery(fileUri, proj, null, null, null);
            // a provider that gives no cursor, no _data column or no row gives no path
            int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            final String path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
            // Reading runs off the UI thread because this method is delivered on it and files may
            // be large; each reply is posted back with runOnUiThread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject resData = new JSONObject();
                    // endsWith compares the raw path text, so type xlsx accepts a path ending in
                    // a.xlsx and refuses one ending in a.xls with code -1; the check is
                    // case-sensitive.
                    if (!TextUtils.isEmpty(path) && path.endsWith(type)) {
                        String res = "";
                        // For xlsx, a FileNotFoundException is turned into null so that it shares
                        // the code 1 reply with a text file that can't be opened.
                        if (type.equals("xlsx")) {

                            try {
                                res = ExcelUtils.readExcel(new File(path), sensorName);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                res = null;
                            }
                        }else {
                            // Any type other than xlsx, such as txt or csv, is read as text.
                            res = getString(path);
                        }
                        Log.i(TAG, "img_path:" + path);
                        // A null result means the file couldn't be opened; an empty file still
                        // gives code 0 with an empty string.
                        if (res != null) {
                            resData.put("code", 0);
                            resData.put("resData",res);
                        } else {
                            // a file that can't be opened gives code 1
                            resData.put("code", 1);
                            resData.put("errMsg", "文件未找到");
                        }
                        mWXSDKInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // invokeAndKeepAlive keeps the callback usable, so the page can
                                // pick again with the same function.
                                jsCallback.invokeAndKeepAlive(resData);
                            }
                        });

                    }
                    else {
                        // no path from the picker gives code 1, a file of another type -1
                        resData.put("code", TextUtils.isEmpty(path) ? 1 : -1);
                        resData.put("errMsg", TextUtils.isEmpty(path) ? "文件未找到" : "文件格式不正确");
                        mWXSDKInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                jsCallback.invokeAndKeepAlive(resData);
                            }
                        });
                    }
                }
            });
            thread.start();
        }


    }

    /**
     * Opens the file and delegates to the stream overload; null comes back only when opening
     * fails, while a read error later yields whatever text was read before it.
     */
    public static String getString(String path) {
        String result;
        File f = new File(path);
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        result = getString(is);
        try {
            // The stream is closed here because the stream overload leaves closing to its caller.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Decodes the stream as GBK and rebuilds it line by line with \n after every line, so "a\r\nb"
     * becomes "a\nb\n" and an empty stream gives "".
     */
    public static String getString(InputStream is) {
        InputStreamReader inputReader = null;
        try {
            inputReader = new InputStreamReader(is, "gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader bufReader = new BufferedReader(inputReader);
        String line;
        StringBuffer sb = new StringBuffer("");
        try {
            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    @Override
    public void destroy() {

    }

    //导出文件
    @JSMethod(uiThread = false)
    public void saveFile(JSONObject options, final JSCallback callback) {
        // With uiThread false this runs on the JS thread, so the write finishes before the
        // callback is invoked.
        Log.i(TAG , "saveFile:" + options.toString());
        String fileName = options.getString("fileName");
        String content = options.getString("content");
        Log.i(TAG, "enter");
        //判断是否有SD卡
        boolean isHasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isHasSD) {//有SD卡
            File sdDir;
            // Android 10 and later use the app's own external files folder; earlier versions write
            // under the shared storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sdDir = mWXSDKInstance.getContext().getExternalFilesDir(null);
            } else {
                sdDir = Environment.getExternalStorageDirectory();//获取跟目录
            }
            Log.i(TAG, "sdDir:" + sdDir);
            try {
                // Every export lands in the ledfile subfolder, the same folder that LocalServer
                // limits its downloads to.
                File dir = new File(sdDir.getPath() + File.separator + "ledfile");
                if (!dir.exists()) {
                    dir.mkdir();
                } else {
                    dir.delete();
                    dir.mkdirs();
                }
                Log.i(TAG, "dir:" + dir.getPath() );
                FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
                Log.i(TAG, "AAAA"
                );
                // getBytes uses the platform default charset, which is UTF-8 on Android, unlike
                // the GBK used when importing text.
                fos.write(content.getBytes());
                fos.close();
                Log.i(TAG, "writeSuccess");
                org.json.JSONObject data = new org.json.JSONObject();
                try {
                    data.put("resultCode", 0);
                    // The reported path is the folder plus "/" plus the given name, matching the
                    // file opened above.
                    data.put("filePath", dir.getPath() + "/" + fileName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "data:" + data.toString());
                callback.invokeAndKeepAlive(data.toString());
            } catch (FileNotFoundException e) {
                // FileNotFoundException means the output file couldn't be created and is answered
                // with resultCode 1; any other I/O failure while writing answers with resultCode
                // 2.
                org.json.JSONObject data = new org.json.JSONObject();
                try {
                    data.put("resultCode", 1);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                Log.i(TAG, "data:" + data.toString());
                callback.invokeAndKeepAlive(data);
                e.printStackTrace();
            } catch (IOException e) {
                org.json.JSONObject data = new org.json.JSONObject();
                try {
                    data.put("resultCode", 2);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                Log.i(TAG, "data:" + data.toString());
                callback.invokeAndKeepAlive(data);
                e.printStackTrace();
            }
        }
    }

    //导出excel文件
    @JSMethod(uiThread = false)
    public void saveExcel(JSONObject options, final JSCallback jsCallback) {
        final String fileName = options.getString("fileName");
        // Each sensorArr entry carries a sensorName and a data string of comma-separated values.
        JSONArray sensorArr = options.getJSONArray("sensorArr");
        try {
            // The bundled BrightnessTable.xlsx asset is the template; only the cells filled below
            // change, and everything else is written out as it stands.
            InputStream is = mWXSDKInstance.getContext().getResources().getAssets().open("BrightnessTable.xlsx");
            XSSFWorkbook wb = new XSSFWorkbook(is); // 根据输入流获取XSSFWorkbook对象
            Row row;
            for (int i = 0; i < sensorArr.size(); i++) {

                String sensorName = sensorArr.getJSONObject(i).getString("sensorName");
                String brightness = sensorArr.getJSONObject(i).getString("data");
                String[] brightnessNum = brightness.split(",");
                // The first sheet is used when its name equals sensorName; otherwise the second
                // sheet is used.
                XSSFSheet sheet = wb.getSheetAt(0);

                if (!sensorName.equals(sheet.getSheetName())){
                    sheet = wb.getSheetAt(1);
                }

                // Values go into the third row (index 2), starting at the second column: data
                // "10,20,30" fills B3, C3 and D3.
                row = sheet.getRow(2);
                for (int j = 1; j < brightnessNum.length + 1; j++) {
                    // Values are stored as text cells, not numbers.
                    row.getCell(j).setCellValue(brightnessNum[j-1]);
                }
            }

            final File dir;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dir = mWXSDKInstance.getContext().getExternalFilesDir(null);
            } else {

                dir = Environment.getExternalStorageDirectory(); //获取跟目录
            }
            final File file = new File(dir.getPath() + File.separator + "ledfile");
            if (!file.exists()) {
                file.mkdir();
            } else {
                file.delete();
                file.mkdirs();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(new File(file, fileName));
            wb.write(fileOutputStream); // 数据写入
            fileOutputStream.flush();
            fileOutputStream.close();
            // The success reply, with resultCode 0 and the written path, is posted to the UI
            // thread.
            mWXSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    org.json.JSONObject data = new org.json.JSONObject();
                    try {
                        data.put("resultCode", 0);
                        data.put("filePath", file.getPath() + "/" + fileName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "data:" + data.toString());
                    jsCallback.invokeAndKeepAlive(data.toString());
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }

    }



}

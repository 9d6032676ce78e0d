/*
 * Keeps one TCP connection to a device. run is meant for its own thread: it connects, reports
 * success or failure through InitCallBackListener, then reads in a loop and hands each chunk as
 * UTF-8 text to ReceiveDataListener. The loop ends when the peer closes, a non-timeout error
 * occurs or the run flag is cleared. send, sendData and sendFile write to the socket that run
 * opened, so they need run to have connected first. Listeners have to be set before run starts for
 * them to see the connection result.
 */
package uni.dcloud.io.uniplugin_meeno;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpClient implements Runnable {

    private String TAG = "TcpClient";
    private String serverIP = "192.168.2.120";
    private int serverPort = 3333;
    /**
     * Loop flag for run, cleared by closeSelf and destroy; it is checked once per read, so a
     * change takes effect after the next read returns or times out.
     */
    private boolean isRun = true;
    private Socket socket = null;

    private PrintWriter pw;
    /**
     * Receive buffer reused by every read; one read delivers at most 4096 bytes, so a longer
     * message arrives across several receiveData calls.
     */
    byte[] buff = new byte[4096];
    private String rcvMsg;
    private int rcvLen;

    private InputStream is;
    private DataInputStream dis;


    private OutputStream os;
    private ReceiveDataListener receiveDataListener;
    private InitCallBackListener initCallBackListener;
    /**
     * Result of the last sendData or sendFile, shared by both and read after the write finishes.
     */
    boolean sendOk = true;

    interface ReceiveDataListener {//接口
        public void receiveData(String receiveMsg);
    }

    public interface InitCallBackListener {//接口
        public void initCallback(boolean status);
    }

    public TcpClient(String serverIP, int serverPort) {
        isRun = true;
        this.serverIP = serverIP;
        this.serverPort = serverPort;
    }

    public void setInitCallBackListener(InitCallBackListener initCallBackListener){
        this.initCallBackListener = initCallBackListener;
    }

    public void closeSelf(){
        isRun = false;
    }

    public void setReceiveDataListener(ReceiveDataListener receiveDataListener){
        this.receiveDataListener = receiveDataListener;
    }

    /**
     * println appends the line separator, and the flush sends the line at once; pw only exists
     * after run has connected.
     */
    public void send(String msg) {
        pw.println(msg);
        pw.flush();
    }

    @Override
    public void run() {

        Log.i(TAG, "========================");
        Log.i(TAG, "serverIP:" + serverIP);
        Log.i(TAG, "serverPort:" + serverPort);

        try {
            socket = new Socket(serverIP, serverPort);
            // The 5-second read timeout wakes the loop regularly, so a cleared isRun is noticed
            // even when the peer sends nothing.
            socket.setSoTimeout(5000);
            pw = new PrintWriter(socket.getOutputStream(), true);
            os = socket.getOutputStream();
            is = socket.getInputStream();
            dis = new DataInputStream(is);
            if (initCallBackListener != null) {
                initCallBackListener.initCallback(true);
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (initCallBackListener != null) {
                initCallBackListener.initCallback(false);
            }
        }

        while (isRun) {
            try {
                // dis stays null when connecting failed, so run returns without reaching the
                // cleanup below.
                if (dis == null) {
                    return;
                }
                rcvLen = dis.read(buff);
                // read returns -1 once the peer closes the connection, which ends the loop.
                if (rcvLen <= 0) {
                    break;
                }

                // Each received chunk is decoded on its own.
                rcvMsg = new String(buff, 0, rcvLen, "utf-8");
                if (receiveDataListener != null) {
                    receiveDataListener.receiveData(rcvMsg);
                }

                Log.i(TAG, "run: 收到消息:" + rcvMsg);

            } catch (IOException e) {
                e.printStackTrace();
                // a read timeout keeps the link; any other error (reset, closed) ends it
                if (!(e instanceof SocketTimeoutException)) {
                    break;
                }
            }
        }
        try {
            pw.close();
            is.close();
            dis.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean sendData(final String data) {
        // The write runs on a separate thread because Android refuses network I/O on the main
        // thread; the join below makes this call block until the write is done. The bytes use the
        // default charset and get no line end.
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    os.write(data.getBytes());
                    sendOk = true;
                } catch (Exception e) {
                    sendOk = false;
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
        // the result is this send's, so wait for the writer
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return sendOk;
    }

    /**
     * Writes the file on the caller's thread in 20480-byte chunks straight to the socket stream,
     * and after each chunk posts a progress reply to the main looper.
     */
    public boolean sendFile(File file, final JSCallback jsCallback) {
        long allSize = file.length();
        try {
            DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
            dos.flush();
            FileInputStream fis = new FileInputStream(file);// 获取输入流
            byte[] bytes = new byte[20480];
            int length = 0;
            int sendLength = 0;
            double percent = 0;
            Log.i("wyd", "sendStart");
            Log.i("wyd", "allSize：" + allSize);
            while (true) {
                if ((length = fis.read(bytes, 0, bytes.length)) > 0) {

                    dos.write(bytes, 0, length); // 传输数据
                    dos.flush();

                    Log.i("wyd", "sendBytes:" + bytes);
                    Log.i("wyd", "length:" + length);
                    sendLength += length;
                    Log.i("wyd", "sendLength:" + sendLength);
                    // For example, a 50000-byte file sent as 20480, 20480 and 9040 bytes reports
                    // 40, 81 and 100; an empty file posts no progress and returns true.
                    percent = Double.valueOf(sendLength) / allSize;
                    Log.i("wyd", "percent:" + percent);
                    final int x = (int) (percent * 100);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type","0");
                            // type "0" marks a progress message, and the percent is capped at 100.
                            jsonObject.put("percent", x > 100 ? 100 : x);
                            jsCallback.invokeAndKeepAlive(jsonObject);
                        }
                    });
                } else {
                    break;
                }

            }
            fis.close();
            Log.i("wyd", "sendEnd");
            sendOk = true;
        } catch (FileNotFoundException e) {
            sendOk = false;
            e.printStackTrace();
        } catch (Exception e) {
            sendOk = false;
            e.printStackTrace();
        }
        return sendOk;
    }

    /**
     * Shutting down input makes a read blocked in run return -1, so the loop exits and run's
     * cleanup follows; errors while closing are ignored.
     */
    public void destroy(){
        isRun = false;
        if (socket != null) {
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
                InputStream inputStream = this.socket.getInputStream();
                OutputStream socketOut = this.socket.getOutputStream();
                inputStream.close();
                socketOut.close();
                this.socket.close();
            } catch (IOException e) {

            }
        }
    }

}

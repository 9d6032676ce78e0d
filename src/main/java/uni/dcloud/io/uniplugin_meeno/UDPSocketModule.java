/*
 * Discovers devices on the local network over UDP and forwards each reply to JavaScript.
 * registerReceiveData stores the page callback, builds a lenient Jackson mapper and a UdpHelper,
 * and has the helper send a find request half a second later. It also starts a receive loop that
 * parses each reply into a CardInformation and posts its name, ip, connection version and id on
 * the UI thread. The receiving flag stops that loop and destroy closes the shared helper, while
 * sendBroadcast independently sends one datagram to an address and port the caller gives.
 */
package uni.dcloud.io.uniplugin_meeno;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.dordador.joey.tools.CardInformation;
import com.dordador.joey.tools.RSAUtil;
import com.dordador.joey.tools.UdpHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

public class UDPSocketModule extends WXSDKEngine.DestroyableModule{
	private String TAG = "UDPSocketModule";
	/**
	 * Defaults for sendBroadcast; each call overwrites both the port and the address from its
	 * options.
	 */
	private  int port =22222;
	private  String address = "255.255.255.255";
	private JSCallback currentJsCallback;
	private CardInformation showCard;
	/**
	 * mapper and udp are static, so a registration on any instance replaces them for every
	 * instance.
	 */
	private static ObjectMapper mapper;
	private static UdpHelper udp;
	private boolean scaningCards = false;
	/**
	 * Monitor for activeCards; as a String literal constant, every use locks the same object.
	 */
	private static final String LOCK_ACTIVE_CARDS = "LOCK_ACTIVE_CARDS";
	private static ArrayList<CardInformation> activeCards;
	private static OnDevicesChanged devicesChanged;
	private boolean receiving = true;
	public interface OnDevicesChanged {
	    void onChanged();
	}

	@JSMethod(uiThread = false)
    public void sendBroadcast(JSONObject options,JSCallback jsCallback){
        String content = options.getString("content");
        address = options.getString("address");
        // A missing port fails with a NullPointerException when the Integer is unboxed.
        port = options.getInteger("port");
        byte[] quest = content.getBytes();
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            DatagramPacket packet = new DatagramPacket(quest , quest.length , InetAddress.getByName(address) , port);
            ds.setBroadcast(true); // 这一行最重要，设置广播。
            ds.send(packet);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The socket is closed on both paths, and the same text is posted whether or not the send
        // raised an exception.
        if (ds != null)
            ds.close();
		Handler handler=new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				jsCallback.invokeAndKeepAlive("发送成功");
			}
		});
    }
	
	@JSMethod(uiThread = false)
    public void registerReceiveData(JSONObject options, JSCallback jsCallback){
    	this.currentJsCallback = jsCallback;
    	Log.i("TAG_add", "currentJsCallback11:"+currentJsCallback);
    	startScanCards();
    }
	
	/**
	 * The receive loop tests this flag only before each receive, so it exits after the current
	 * receive returns, not at once.
	 */
	@JSMethod(uiThread = true)
    public void unRegisterReceiveData(JSONObject options,JSCallback jsCallback){
		receiving = false;
    }

	@JSMethod(uiThread = true)
	public void test(JSONObject options,JSCallback jsCallback){
		jsCallback.invokeAndKeepAlive("11111");
	}
	
	private void startScanCards() {
		// Unknown reply fields are ignored and parse errors are wrapped, so a reply with extra
		// properties still maps to CardInformation.
		mapper = new ObjectMapper();                  //  конвертируем в json
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.configure(DeserializationFeature.WRAP_EXCEPTIONS, true);
		
		udp = new UdpHelper(mWXSDKInstance.getContext());
		// запускаем поиск
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						udp.findDevices(RSAUtil.getPublicKeyExist());
					}
				}).start();
			}
		}, 500);
		
		startReceiveUdp();
	}
	
	// принимаем ответы от найденных карт
	private void startReceiveUdp() {
		// The flag is set before the thread starts, so registering after unRegisterReceiveData
		// scans again and an unregister right after registering is kept.
		receiving = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (receiving) {
					try {
						// Receives one reply, passing the private key and a 1024-byte size.
						DatagramPacket r = udp.receive(RSAUtil.getPrivateKeyExist(),1024);
						// a closed socket gives no packet: the scan ends
						if (r == null)
							break;
						Log.i("1212", new String(r.getData()).trim());
						showCard = mapper.readValue(r.getData(), CardInformation.class);
						// Replies naming themselves AndroidDevice are skipped and never reach the
						// callback.
						if(showCard.getCardName().equalsIgnoreCase("AndroidDevice"))
							continue;
						showCard.setIp(r.getAddress().getHostAddress());
						showCard.setTime(System.currentTimeMillis());
						Log.i("TAG_add", "卡名:" + showCard.getCardName() + "\n"+",ip:" + 
						showCard.getIp() + "\n"+"conn版本："+showCard.getConnVersion()+"\n"+",Update版本:"+showCard.getUpdateVersion()+"\n"+
					","+"亮度:"+showCard.getBrightness());
						Log.i("TAG_add", "currentJsCallback22:"+currentJsCallback);
						Log.i("TAG_add", "card:"+showCard);
						// showCard is a field the loop overwrites with the next reply, so the UI
						// task captures this reply's card in a local variable.
						final CardInformation card = showCard;
						mWXSDKInstance.runOnUiThread(new Runnable(){
			                @Override
			                public void run() {
			                	Log.i("TAG_add", "111111111111111111");
			                	JSONObject data = new JSONObject();
			                	data.put("cardName", card.getCardName());
			                	data.put("ip", card.getIp());
			                	data.put("connVersion", card.getConnVersion());
			                	data.put("id", card.getId());
			                	Log.i("TAG_add", "currentJsCallback33:"+currentJsCallback);
			                	Log.i("TAG_add", "data:"+data.toJSONString());
			                	// currentJsCallback is set before the loop starts, and a later
			                	// registerReceiveData replaces it, so replies go to the newest
			                	// callback.
			                	currentJsCallback.invokeAndKeepAlive(data);
			                	Log.i("TAG_add", "data:"+data.toJSONString());
			                }
			            });
					} catch (Exception e) {
						// a reply that can't be read (malformed, no card name) is skipped
						e.printStackTrace();
						continue;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Every 3 s while scaningCards is true, prunes cards older than 15 s and notifies
	 * devicesChanged if any were removed; after the flag clears it stops within one sleep.
	 */
	private void taskCheckDevices() {
		Log.i("TAG_add", "taskCheckDevices");
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(scaningCards){
					Log.i("TAG_add", "taskCheckDevices---");
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(checkActiveCards(15000) && devicesChanged != null) {
						devicesChanged.onChanged();
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Removes cards whose last-seen time is strictly older than timeout. With timeout 15000 and
	 * now 116000, a card seen at 100000 (16000 old) is removed, while one seen at 101000 (exactly
	 * 15000) stays. Returns true if any card was removed.
	 */
	private static boolean checkActiveCards(long timeout) {
		boolean isChanged = false;

		synchronized (LOCK_ACTIVE_CARDS) {
			long currTime = System.currentTimeMillis();
			// Iterator.remove deletes during the walk without a ConcurrentModificationException,
			// and the lock is held for the whole walk.
			for(Iterator<CardInformation> iterator = activeCards.iterator(); iterator.hasNext();) {
				CardInformation currentCard = iterator.next();
				if(currTime - currentCard.getTime() > timeout){
					iterator.remove();
					isChanged = true;
				}
			}
		}

		return isChanged;
	}
	
	@Override
	public void destroy() {
		scaningCards =false;
		// a registered scan's receive loop ends and its socket is released
		receiving = false;
		// currentJsCallback is set only by registerReceiveData, so the shared helper is closed
		// only when this instance started a scan.
		if (udp != null && currentJsCallback != null)
			udp.close();
	}

}

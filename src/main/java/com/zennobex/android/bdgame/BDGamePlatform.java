/*
 * Connects a native game layer to the DkPlatform SDK for login and in-app payment, and tracks each
 * payment order until the native side acknowledges it. A purchase flows from payPurchase through
 * mHandler to doRequestOrderId, which asks the server (model 1) for an order id, saves the order
 * and starts the SDK payment in doPay. Order status is polled with model 2 requests in
 * requestOrderInfo, which re-arms itself through a Timer whose task posts back to mHandler. Login
 * and payment results are only queued here, and reach native code only when the host calls
 * update(); payment results also need startPurchase to have set mStarted. Orders persist in a file
 * under the app files directory through save and load until finishPurchase or a server status of 4
 * removes them.
 */
package com.zennobex.android.bdgame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.platformsdk.PayOrderInfo;
import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.IDKSDKCallBack;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDGamePlatform {
	
	static {
		// Loads the native library that implements the native methods declared below; if it is
		// missing, loading this class fails with UnsatisfiedLinkError.
		System.loadLibrary("jgxbdgame");
	}
	
	private String TAG = "BDGame";
	
	/**
	 * Stored under getFilesDir(); the record layout is whatever save writes and load reads back.
	 */
	private final String mHistoryFileName = "baidugamehistory.dat";
	
	/**
	 * Holds the telephony device id, or the Wi-Fi MAC address when that is empty; sent as the imei
	 * parameter of order requests.
	 */
	private String mIMEI = "";
	private String mPackageName = "";
	private String mGVersion = "";
	
	private Activity mActivity = null;
	private String Token = null;
	
	/**
	 * Set by SDK callbacks and login(), and cleared by update() when it passes loginStatus to
	 * native code. loginStatus is 1 after a success or repeated login, 0 after a cancel or
	 * failure, 2 after an account switch or expired session, and -1 before any of these.
	 */
	private boolean mNeedNotifyLoginStatus = false;
	
	private boolean isLogined = false;
	
	private int loginStatus = -1;
	
	private ProgressDialog mProgressDialog = null;
	/**
	 * Stub of the order-id request in flight, or null; the listener compares against it so replies
	 * to a cancelled or replaced request are ignored.
	 */
	private JSONHttpRequestStub mRequestOrder = null;
	private Timer mRequestScheduleTimer = null;
	private JSONHttpRequest mJSONHttpRequest = null;
	
	/**
	 * Poll interval in milliseconds; startPurchase overwrites it, along with the retry count
	 * below.
	 */
	private int mRequestInterval = 20*1000;
	private int mTryRequestCount = 10;
	private boolean mStarted = false;
	/**
	 * Orders whose result waits to be delivered; filled by the pay callback, the poll listener and
	 * startPurchase, and drained by update() under its own lock.
	 */
	private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();
	/**
	 * Orders named in a status request still in flight, keyed by order id, so the same order is
	 * not sent twice while a request is outstanding.
	 */
	private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();
	/**
	 * Every tracked order keyed by order id; this is the table save writes to disk.
	 */
	private Hashtable<String, PayInfo> mOrderList = new Hashtable<String, PayInfo>();
	/**
	 * The purchase in progress; set by payPurchase and cleared by the pay callback once its result
	 * code is handled.
	 */
	private PayInfo mCurPayInfo = null;
	
	public native void setJavaObject();
	private native void nativeOnPayDone(int status, String productId, String orderId, String userData);
	public native void nativeOnLoginDone(int login);
	/**
	 * Message codes for mHandler; only LOGIN, REQUESTORDERINFO and REQUESTORDERID have a case
	 * there.
	 */
	private final int LOGIN = 1;
	private final int CREATEROLE = 2;
	private final int ENTERGAME = 3;
	private final int LOGOUT = 4;
	private final int ACCOUNTCHANGE = 5;
	private final int ACCOUNTCENTER = 6;
	
	private final int REQUESTORDERINFO = 7;
	private final int REQUESTORDERID = 8;
	
	/**
	 * initSDK runs first so the SDK is set up before anything uses it, and setJavaObject runs
	 * last, after the order history has been loaded.
	 */
	public BDGamePlatform(Activity activity) {
		mActivity = activity;
		initSDK();
		initMessage();
		mJSONHttpRequest = new JSONHttpRequest(mActivity, 2);
		load();
		
		setJavaObject(); // 设置Java对象
	}
	

	private void initMessage(){
		// getDeviceId may return null or empty; TextUtils.isEmpty covers both, so the MAC address
		// fallback applies.
		TelephonyManager tel = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != tel) {
			mIMEI = tel.getDeviceId();
		}
		if (TextUtils.isEmpty(mIMEI)) {
			WifiManager wm = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
			if (null != wm) {
				mIMEI = wm.getConnectionInfo().getMacAddress();
			}
		}
		mPackageName = mActivity.getPackageName();
		// If the package lookup fails, the version is sent as "0".
		try {
			mGVersion = mActivity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
	    } catch (Exception e) {
	    	mGVersion = "0";
	    }
	}
	
	// 初始化SDK
	private void initSDK() {
		DkPlatformSettings appInfo = new DkPlatformSettings();
		appInfo.setGameCategory(DkPlatformSettings.GameCategory.ONLINE_Game);
		appInfo.setAppid(Constants.AppId);
		appInfo.setAppkey(Constants.AppKey);
		// Any orientation value other than portrait selects landscape.
		if(Constants.ScreenOrientation==Constants.ORIENTATION_PORTRAIT){
			appInfo.setOrient(DkPlatformSettings.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			appInfo.setOrient(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		DkPlatform.init(mActivity, appInfo);
		setDkSuspendWindowCallBack(); // 设置悬浮消息监听
	}
	
	// 设置浮动窗口监听事件
	private void setDkSuspendWindowCallBack() {
		DkPlatform.setDKSuspendWindowCallBack(new IDKSDKCallBack() {
			@Override
			public void onResponse(String paramString) {
				// If the JSON cannot be parsed, the code stays 0 and nothing changes.
				int _stateCode = 0;
				try {
					JSONObject json = new JSONObject(paramString);
					_stateCode = json.getInt("state_code");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 切换账号
				if (_stateCode == 2005) {
					Log.v(TAG, "切换账号！！！");
					isLogined = false;
					// The switch is only recorded here; native code hears loginStatus 2 on the
					// next update() call.
					loginStatus = 2;
					mNeedNotifyLoginStatus = true;
				}
			}
		});
	}
	
	/**
	 * Meant to be called repeatedly from the host loop. The login notice goes out whenever
	 * flagged, but payment results are delivered only while mStarted is true; otherwise they stay
	 * queued until a later call.
	 */
	public void update(){
		// 登陆回调
		if (mNeedNotifyLoginStatus) {
			mNeedNotifyLoginStatus = false;
			nativeOnLoginDone(loginStatus);
		}
		
		if (mStarted) {
			synchronized (mNotifyList) {
				
				// The whole loop runs under the mNotifyList lock, so items added by other threads
				// during delivery wait and are not lost by the clear below.
				for (int i=0; i<mNotifyList.size(); i++) {
					PayInfo payinfo = mNotifyList.elementAt(i);
					Log.v(TAG,"update方法内: "+payinfo.mOrderID);
					nativeOnPayDone(payinfo.mStatus, payinfo.mProductId, payinfo.mOrderID, payinfo.mUserData);
					Log.v(TAG,"nativeOnPayDone end");
				}
				mNotifyList.clear();
			}
		}
	}
	
	/// 登陆函数
	public void login() {
		if (false == isLogined) {
			mHandler.sendEmptyMessage(LOGIN);
		}else{
			// Already logged in: the SDK is not called again, and update() reports status 1 on its
			// next call.
			mNeedNotifyLoginStatus = true;
			loginStatus = 1;
		}
	}
	
	public boolean isLogined() {
		return isLogined;
	}
	
	public String getSessionId() {
		
		// Token is the JSON string built by getJSONStr after a successful login; before that,
		// callers get an empty string.
		if (Token == null) {
			return "";
		}
		return Token;
	}
	
	/**
	 * Resets the retry count of every stored order, queues orders whose mStatus is already known
	 * (not -1) so native code receives them again, then starts polling at once.
	 */
	public void startPurchase(int interval, int tries){
		Log.v(TAG,"startPurchase-----------------------");
		
		mStarted = true;
		// Converts seconds to milliseconds, for example 20 becomes 20000.
		mRequestInterval = interval*1000; //the unit is second
		mTryRequestCount = tries;
		
		//reset the request count.
		mNotifyList.clear();
		synchronized (mOrderList) {
			Enumeration<PayInfo> enumeration = mOrderList.elements();
			if (null != enumeration) {
				while(enumeration.hasMoreElements()){
					PayInfo payinfo = enumeration.nextElement();
					
					// With tries = 10 an order takes part in at most 10 poll rounds; passing -1
					// makes requestOrderInfo poll it without limit.
					payinfo.mRequestCount = mTryRequestCount;
					if (-1 != payinfo.mStatus) {
						synchronized (mNotifyList) {
							mNotifyList.add(payinfo);
						}
					}
				}
			}
		}
		
		requestOrderInfo();
	}
	
	/**
	 * Called once native code has handled an order result; the order is dropped and the file
	 * rewritten. An unknown id changes nothing and writes nothing.
	 */
	public void finishPurchase(String orderid){
		Log.v(TAG, "finishPay " + mOrderList.size());

		PayInfo payinfo = mOrderList.get(orderid);
		if (null != payinfo) {
			synchronized (mOrderList) {
				mOrderList.remove(orderid);
				save();
			}
		}

		Log.v(TAG, "finishPay " + mOrderList.size());
	}
	
	public void stopPurchase(){
		Log.v(TAG,"stopPurchase ");
		
		// Only halts delivery in update(); the poll timer keeps running.
		mStarted = false;
	}
	
	/**
	 * Fills a new current order and posts REQUESTORDERID, so the network request and the dialog
	 * run on the handler's thread. mOrderID stays empty until the server replies.
	 */
	public void payPurchase(String productid, String name, String price, String cburl, String uid, String desc, String channelID, String userdata){	
		Log.v(TAG,"payPurchase");
		
		mCurPayInfo = new PayInfo();
		mCurPayInfo.mProductId = productid;
		mCurPayInfo.mName = name;
		mCurPayInfo.mPrice = price;
		mCurPayInfo.mCBURL = cburl;
		mCurPayInfo.mDesc = desc;
		mCurPayInfo.mUID = uid;
		mCurPayInfo.mChannelID = channelID;
		mCurPayInfo.mUserData = userdata;
		Log.v(TAG,mCurPayInfo.toString());
		
		mHandler.sendEmptyMessage(REQUESTORDERID);
	}
	
	private void doRequestOrderId(){
		// Cancels any earlier order-id request so at most one is in flight; the listener's
		// identity check then skips its reply.
		if (null != mRequestOrder) {
			mJSONHttpRequest.cancel(mRequestOrder);
		}
		Log.v(TAG,"requestOrderid");
		// 请求订单号
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		// Model 1 asks the server for a new order id; polling uses model 2.
		paramPairs.add(new BasicNameValuePair("model", "1"));
		paramPairs.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
		paramPairs.add(new BasicNameValuePair("itemid", mCurPayInfo.mProductId));
		paramPairs.add(new BasicNameValuePair("price", mCurPayInfo.mPrice));
		paramPairs.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));
		paramPairs.add(new BasicNameValuePair("channel", mCurPayInfo.mChannelID));
		paramPairs.add(new BasicNameValuePair("appid",  ""+Constants.AppId ));
		paramPairs.add(new BasicNameValuePair("pkgid",  mActivity.getPackageName() ));
		
		paramPairs.add(new BasicNameValuePair("device_type", "ANDK"));
		paramPairs.add(new BasicNameValuePair("imei", mIMEI));
		paramPairs.add(new BasicNameValuePair("gversion",  mGVersion ));
		paramPairs.add(new BasicNameValuePair("device_id", Build.MODEL));
		paramPairs.add(new BasicNameValuePair("osversion", Build.VERSION.SDK));

		// The current order rides along as user data on the request stub.
		mRequestOrder = mJSONHttpRequest.request(Constants.mRequestURL, paramPairs, mRequestOrderListener, mCurPayInfo);
		// 弹出对话框
		showProgressDialog();	
	}

	private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener(){

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub request) {
			
			// Only the current request is handled; a reply for a replaced request falls through
			// without touching the dialog or the order.
			if (mRequestOrder == request) {
				mRequestOrder = null;
				
				if (null != request.mJSONObject && request.mJSONObject.has("payId")) {
					try {
						mCurPayInfo.mOrderID = request.mJSONObject.getString("payId");
					} catch (Exception e) {
						hideProgressDialog();
						onError();
						return;
					}
					
					synchronized (mOrderList) {
						// The order is stored and saved before the SDK payment starts. Its
						// mServerStatus is still -1 here, which load turns into STATUS_FAILED, so
						// after a restart it is polled.
						mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
						
						save();
					}
					
					//准备参数
					doPay();
					hideProgressDialog();
				}else{
					hideProgressDialog();
					onError();
					return;
				}
			}
				
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub request, int error) {
			
			// Any transport error shows the failure toast and runs cancel().
			mRequestOrder = null;
			hideProgressDialog();
			onError();
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub request) {
			
			mRequestOrder = null;
			hideProgressDialog();
		}
		
	};
	
	
	private void showProgressDialog() {
		// Shows at most one dialog at a time. A user cancel clears the field first, so a later
		// hideProgressDialog does not dismiss it again, and then cancels the order request.
		if (null == mProgressDialog) {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("连接中...");
			mProgressDialog.setCancelable(true);
			
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					
					mProgressDialog = null;
					cancel();
				}});
			
			mProgressDialog.show();
		}
	}
	
	private void hideProgressDialog() {
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public void ShowToast(String msg){
        Toast.makeText(mActivity,msg,Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * An order that already has an id is stored again and saved so it stays tracked; then any
	 * order-id request in flight is cancelled.
	 */
	private void cancel() {
		
		if (null != mCurPayInfo && !mCurPayInfo.mOrderID.equals("")) {
			synchronized (mOrderList) {
				mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
				save();
			}
		}
		
		// 取消订单请求
		if (mRequestOrder != null) {
			mJSONHttpRequest.cancel(mRequestOrder);
			mRequestOrder = null;
		}
	}
	
	private void onError() {
		
		// 提示失败
		ShowToast("网络错误，请重试.");
		
		cancel();
	}
	
	/**
	 * mStatus is -1 while the result is unknown, otherwise STATUS_FAILED or STATUS_SUCCESSFUL as
	 * sent to native code. mServerStatus holds the last server status, with STATUS_FAILED (0) also
	 * marking an order as due for polling; for example, a server reply of 3 is stored as 0, so the
	 * order is polled again.
	 */
	private class PayInfo {
		public final static int STATUS_FAILED  = 0;
		public final static int STATUS_SUCCESSFUL = 1;
		
		public int mStatus = -1;
		/**
		 * A new order starts at -1, so it is not polled until doPay or load sets it to STATUS_FAILED.
		 */
		public int mServerStatus = -1;
		public String mOrderID = "";
		public String mProductId = "";
		public String mPrice = "";
		public String mUID = "";
		public String mCBURL = "";
		public String mChannelID = "";
		public String mUserData = "";
		
		public String mName = "";
		public String mDesc = "";
		public int mRequestCount = -1; // -1 never stop
		
		@Override
		public String toString() {
			return "PayInfo [mStatus=" + mStatus + ", mServerStatus="
					+ mServerStatus + ", mOrderID=" + mOrderID + ", mProductId="
					+ mProductId + ", mPrice=" + mPrice + ", mUID=" + mUID
					+ ", mCBURL=" + mCBURL + ", mChannelID=" + mChannelID
					+ ", mUserData=" + mUserData + ", mName=" + mName
					+ ", mDesc=" + mDesc + ", mRequestCount=" + mRequestCount
					+ "]";
		}
	}

	/**
	 * Reads a count, then for each order two ints and five UTF strings, in the same order save
	 * writes them. Price, UID, name and description are not stored, so reloaded orders keep ""
	 * there. Any exception, such as a missing file on first run, ends reading quietly, and orders
	 * already read stay loaded.
	 */
	private void load() {
		
		try (DataInputStream dis = new DataInputStream(new FileInputStream(new File(mActivity.getFilesDir(),mHistoryFileName)))) {
			int n = dis.readInt();
			for (int i=0; i<n; i++) {
				PayInfo payinfo = new PayInfo();
				
				payinfo.mStatus = dis.readInt();
				payinfo.mServerStatus = dis.readInt();
				// Only orders with server status STATUS_FAILED are polled, so an order stored
				// before it was ever queried is given it, to be polled after a restart.
				if (-1 == payinfo.mServerStatus) {
					payinfo.mServerStatus = PayInfo.STATUS_FAILED;
				}
				payinfo.mProductId = dis.readUTF();
				payinfo.mOrderID = dis.readUTF();
				payinfo.mCBURL = dis.readUTF();
				payinfo.mChannelID = dis.readUTF();
				payinfo.mUserData = dis.readUTF();
				
				// A duplicate order id in the file replaces the earlier entry.
				mOrderList.put(payinfo.mOrderID, payinfo);
			}
			
		} catch (Exception e) {}
	}
	
	/**
	 * Rewrites the whole file from mOrderList; write errors are ignored, so the file may keep its
	 * previous content.
	 */
	private void save() {
		
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(mActivity.getFilesDir(),mHistoryFileName)))) {
			
			dos.writeInt(mOrderList.size());
			Enumeration<PayInfo> enumeration = mOrderList.elements();
			if (null != enumeration) {
				while(enumeration.hasMoreElements()){
					PayInfo payinfo = enumeration.nextElement();
					
					dos.writeInt(payinfo.mStatus);
					dos.writeInt(payinfo.mServerStatus);
					dos.writeUTF(payinfo.mProductId);
					dos.writeUTF(payinfo.mOrderID);
					dos.writeUTF(payinfo.mCBURL);
					dos.writeUTF(payinfo.mChannelID);
					dos.writeUTF(payinfo.mUserData);
				}
			}
			
			dos.flush();
			
		} catch (Exception e) {
		}
	}
	
	private void requestOrderInfo(){
		
		// Drops any pending timer so only one poll schedule exists at a time.
		if (null != mRequestScheduleTimer) {
			mRequestScheduleTimer.cancel();
		}
		mRequestScheduleTimer = null;
		
		Vector<PayInfo> requestlist = new Vector<PayInfo>();
		synchronized (mOrderList) {
			Enumeration<PayInfo> enu = mOrderList.elements();
			if (null != enu) {
				
				while(enu.hasMoreElements()){
					PayInfo payinfo = enu.nextElement();
					// Worked example: a count of 1 passes, drops to 0 and is polled this round,
					// then fails the test from then on. The count is spent even when the status
					// check below skips the order.
					if (-1 == payinfo.mRequestCount || payinfo.mRequestCount > 0) {
						if (-1 != payinfo.mRequestCount) {
							payinfo.mRequestCount--;
						}
						
						// Orders already resolved to status 1 or 2 are skipped, since only
						// STATUS_FAILED marks an order as due for polling.
						if (payinfo.mServerStatus == PayInfo.STATUS_FAILED) {
							synchronized (mRequestStatusList) {
								//需要向服务器获取状态的情况:
								//1 已经支付的请求服务器状态;
								//2 刚刚打开的时候，没有没有向服务器获取过状态的玩家
								if (null == mRequestStatusList.get(payinfo.mOrderID)) {
									
									mRequestStatusList.put(payinfo.mOrderID, payinfo);
									requestlist.add(payinfo);
								}
							}
						}
					}
				}
			}
		}
		
		// When nothing is due, no request is sent and no timer is armed, so polling stops until
		// startPurchase or the pay callback calls this method again.
		if (!requestlist.isEmpty()) {
			
			String orders = "";
			// Joins ids with commas, for example three orders A, B, C give "A,B,C".
			for (int i=0; i<requestlist.size(); i++) {
				orders += requestlist.elementAt(i).mOrderID;
				if (i != requestlist.size()-1) {
					orders += ",";
				}
			}
		
			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			paramPairs.add(new BasicNameValuePair("model", "2"));
			paramPairs.add(new BasicNameValuePair("payIds", orders));
			
			// Passes the list as user data so the listener can clear these orders' in-flight
			// marks.
			mJSONHttpRequest.request(Constants.mRequestURL, paramPairs, mGetOrdersStatusListener, requestlist);				
		}
	}
	
	/**
	 * Expects a JSON array of objects with payId and status. Statuses 1 and 2 set the result and
	 * queue it for update(); 3 and any unlisted value reset mServerStatus to STATUS_FAILED so the
	 * order is polled again; 4 removes the order from mOrderList. Any exception stops the
	 * remaining items, but the in-flight marks are still cleared and the next poll is still
	 * scheduled.
	 */
	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener(){

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub request) {
			try {
				if (null != request.mJSONArray) {

					JSONArray jsarray = request.mJSONArray;
					
					synchronized (mOrderList) {
						for (int i=0; i<jsarray.length(); i++) {
							JSONObject item = jsarray.getJSONObject(i);
							if (item.has("payId") && item.has("status")) {
								String orderid = item.getString("payId");
								
								PayInfo payinfo = mOrderList.get(orderid);
								if (null != payinfo) {
									payinfo.mServerStatus = item.getInt("status");
									Log.v(TAG, "orderid: "+payinfo.mOrderID+", "+payinfo.mServerStatus);
									
									switch (payinfo.mServerStatus) {
										case 1://已经支付
										// 更新等待通知的列表
											payinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
											synchronized (mNotifyList) {
												mNotifyList.add(payinfo);
											}
											break;
										case 2://支付失败
											// 更新等待通知的列表
											payinfo.mStatus = PayInfo.STATUS_FAILED;
											synchronized (mNotifyList) {
												mNotifyList.add(payinfo);
											}
											break;
										case 3://未支付
											payinfo.mServerStatus = PayInfo.STATUS_FAILED;
											break;
										case 4://已经通知游戏方，由客户端发起
											mOrderList.remove(orderid);
											break;
										default:// 未支付
											payinfo.mServerStatus = PayInfo.STATUS_FAILED;
											break;
	       							}
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}
			
			//从mRequestStatusList中删除
			Vector<PayInfo> requestlist = (Vector<PayInfo>) request.mUserData;
			if (null != requestlist) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i=0; i<n; i++) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}
			
			// Done, error and cancel all reschedule, so polling continues while orders are due.
			scheduleNextRequest(mRequestInterval);
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub request, int error) {
			
			Vector<PayInfo> requestlist = (Vector<PayInfo>) request.mUserData;
			if (null != requestlist) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i=0; i<n; i++) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}
			
			scheduleNextRequest(mRequestInterval);
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub request) {
			
			Vector<PayInfo> requestlist = (Vector<PayInfo>) request.mUserData;
			if (null != requestlist) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i=0; i<n; i++) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}
			scheduleNextRequest(mRequestInterval);
		}
		
	};

	/**
	 * Each schedule builds a new Timer after cancelling the old one. Its task runs on the timer's
	 * thread, so it posts to mHandler instead of calling requestOrderInfo directly.
	 */
	private void scheduleNextRequest(int time) {
		
		if (null != mRequestScheduleTimer) {
			mRequestScheduleTimer.cancel();
		}

		mRequestScheduleTimer = new Timer();
		mRequestScheduleTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				mHandler.sendEmptyMessage(REQUESTORDERINFO);
			}
		}, time);

	}
	
	/**
	 * Built during construction with no Looper argument, so it runs messages on the Looper of the
	 * thread that constructed this object.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN:
				Log.v(TAG, "doLogin");
				doLogin();
				break;
			case REQUESTORDERINFO:
				requestOrderInfo();
				break;
			case REQUESTORDERID:
				doRequestOrderId();
				break;
			default:
				break;
			}
		}
	};
	
	// 登陆
	public void doLogin() {
		
		// If parsing fails, the state stays 0, which matches no branch, so no notice is queued.
		// Other unlisted codes are ignored in the same way.
		DkPlatform.login(new IDKSDKCallBack() {

			@Override
			public void onResponse(String paramString) {
				int _loginState = 0;
				String _userId = null;
				String _userName = null;
				String _userAccessToken = null;

				// 解析返回的JSON数值
				try {
					JSONObject jsonObj = new JSONObject(paramString);
					_loginState = jsonObj.getInt("state_code");
					_userId = jsonObj.getString("user_id");
					_userName = jsonObj.getString("user_name");
					_userAccessToken = jsonObj.getString("user_sessionid");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 登陆成功
				if (1021 == _loginState) {
					Log.v(TAG, "登陆成功");
					
					mNeedNotifyLoginStatus = true;
					loginStatus = 1;
					isLogined = true;
					// Builds a JSON string with keys type, uid, appid and token, which
					// getSessionId returns from then on.
					Token = getJSONStr("baiduyun", _userId, Constants.AppId, _userAccessToken);
				}
				// 取消
				else if (1106 == _loginState) {
					Log.v(TAG, "登陆取消");
					
					mNeedNotifyLoginStatus = true;
					loginStatus = 0;
					isLogined = false;
				}
				// 失败
				else if (1022 == _loginState) {
					Log.v(TAG, "登陆失败");
					
					mNeedNotifyLoginStatus = true;
					loginStatus = 0;
					isLogined = false;
				}
				// session失效 需要重新登陆
				else if (1004 == _loginState) {
					Log.v(TAG, "登陆失效，重新登陆");
					
					mNeedNotifyLoginStatus = true;
					loginStatus = 2;
					isLogined = false;
				}
			}
		});
	}
	
	/*
	 * format json str
	 */
	public String getJSONStr(String platform, String uid, String appid, String sessionid){
		
		// A failing put is only printed, and the keys added before it are still returned.
		JSONObject jo = new JSONObject();
		try {
			jo.put("type", platform);
			jo.put("uid", uid);
			jo.put("appid", appid);
			jo.put("token", sessionid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
	
	/**
	 * Uses ratio "1" and extra info "none". Result codes 0 and -3003 set the order as due and poll
	 * at once, so the outcome comes from the server. Codes -3001 and -3002 fail the order locally
	 * with server status 2, so it is not polled but is queued for update(). Any other code leaves
	 * mCurPayInfo set.
	 */
	public void doPay(){

		PayOrderInfo payOrderInfo = makeOrderInfo(mCurPayInfo.mPrice, "1", mCurPayInfo.mName,
					mCurPayInfo.mOrderID, "none");
		
		if (payOrderInfo != null) {
			DkPlatform.pay(new IDKSDKCallBack() {
				@Override
				public void onResponse(String paramString) {
					int resultCode = 0;
					String resultDesc = "";
					try {
						JSONObject jsonObj = new JSONObject(paramString);
						resultCode = jsonObj.getInt("state_code");
						resultDesc = jsonObj.getString("resultDesc");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if(mCurPayInfo != null){
						switch (resultCode) {
						case 0:
							mCurPayInfo.mServerStatus = PayInfo.STATUS_FAILED;
							requestOrderInfo();
							mCurPayInfo = null;
							Log.v(TAG, "购买成功！");
							break;
						case -3001:
							mCurPayInfo.mServerStatus = 2;
							mCurPayInfo.mStatus = PayInfo.STATUS_FAILED;
							Log.v(TAG, "购买取消！");
							synchronized (mNotifyList) {
								mNotifyList.add(mCurPayInfo);
							}
							mCurPayInfo = null;
							break;
						case -3002:
							mCurPayInfo.mServerStatus = 2;
							mCurPayInfo.mStatus = PayInfo.STATUS_FAILED;
							Log.v(TAG, "购买失败！");
							synchronized (mNotifyList) {
								mNotifyList.add(mCurPayInfo);
							}
							mCurPayInfo = null;
							break;
						case -3003:
							mCurPayInfo.mServerStatus = PayInfo.STATUS_FAILED;
							requestOrderInfo();
							mCurPayInfo = null;
							Log.v(TAG, "订单已递交！");
							break;
						default:
							break;
						}
					}
					
				}

			}, payOrderInfo);
		}
	}
	
	/**
	 * 创建订单
	 */
	private PayOrderInfo makeOrderInfo(String strFee, String strGamebiRatio,
			String strGamebiName, String strOrderId, String strPayDesc) {
		PayOrderInfo payOrderInfo = new PayOrderInfo();
		// An empty price becomes "0", and an empty ratio becomes "1".
		String strTotalFee = TextUtils.isEmpty(strFee) ? "0" : strFee;
		String strRatio = TextUtils.isEmpty(strGamebiRatio) ? "1" : strGamebiRatio;
		payOrderInfo.setCooperatorOrderSerial(strOrderId);
		payOrderInfo.setProductName(strGamebiName);
		payOrderInfo.setRatio(Integer.parseInt(strRatio));
		// The price is read as whole units and turned into cents, for example "6" gives 600. Text
		// such as "6.5" makes Long.parseLong throw NumberFormatException.
		payOrderInfo.setTotalPriceCent(Long.parseLong(strTotalFee) * 100L);
		payOrderInfo.setExtInfo(strPayDesc);

		return payOrderInfo;
	}
	
	
	/**
	 * Stops the poll timer and drops queued poll messages before releasing the SDK.
	 */
	public void onDestroy() {
		if (null != mRequestScheduleTimer) {
			mRequestScheduleTimer.cancel();
		}
		mHandler.removeMessages(REQUESTORDERINFO);
		DkPlatform.destroy(mActivity);
	}

}

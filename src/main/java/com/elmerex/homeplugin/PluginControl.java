/*
 * Runs a single polling cycle that fetches an account's fee and data-flow usage over HTTP and
 * passes it to a floating window and a notification. init must run first; open starts the cycle
 * through refresh, which first asks for an authority type and then sends fee and flow queries.
 * Those queries are built from stored login values plus a client id and check value derived from
 * the device id. requestFinish parses each JSON reply by command number, records success in the
 * mStatus bits, and reschedules or reenters refresh. The handler runnable drives repeats: 10
 * seconds while data is missing, four hours once both results are in or after five rounds.
 */
package com.elmerex.homeplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elmerex.activity.R;
import com.elmerex.homeplugin.http.AsyncHttpRequest;
import com.elmerex.homeplugin.http.HttpRequestError;
import com.elmerex.homeplugin.http.HttpRequestListener;
import com.elmerex.homeplugin.notification.NotificationMgr;
import com.elmerex.homeplugin.suspension.FloatingWindowService;
import com.elmerex.homeplugin.util.ConfigUtil;
import com.elmerex.video.VenusApplication;
import com.elmerex.video.luatojava.ClutterLuaContent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginControl implements HttpRequestListener{
	
	/**
	 * Preferences holding the SHOW_FLOAT and SHOW_NOTI switches read by open, close and
	 * requestFinish.
	 */
	private SharedPreferences sp;
	private static PluginControl sInstance = new PluginControl();
	private static Context mContext;
	
	/**
	 * FEE and USED are separate bits OR-ed into mStatus; ERROR is 3 << 12 = 12288, bits 12 and 13,
	 * so it never overlaps them.
	 */
	public static final int DEFAULT = 0;
	public static final int FEE = 1;
	public static final int USED = 2;
	public static final int ERROR = 3 << 12;
	
	/**
	 * Only reset clears these bits, so once both FEE and USED are set, every later refresh waits
	 * four hours.
	 */
	private int mStatus = DEFAULT;
	public static String feeJson;
	public static String usedJson;
	
	private AsyncHttpRequest feeRequest;
	private AsyncHttpRequest usedRequest;
	private AsyncHttpRequest authorityRequest;
	/**
	 * Counts fee-and-flow rounds since both results were last seen; at 5 the retry interval
	 * stretches to four hours.
	 */
	private int retryCount = 0;
	/**
	 * Empty means the type must be fetched first; refresh clears it after each use, so every round
	 * queries it again.
	 */
	private String authorityType = "";

	private Handler mHandler = null;
	/**
	 * Posted on mHandler to rerun refresh; reusing this one instance lets reset remove any pending
	 * run.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			refresh();
		}
	}; 
	
	private PluginControl(){}
	
	public static PluginControl getInstance(){
		return sInstance;
	}
	
	/**
	 * Must run before refresh, open or close, which use the handler and preferences created here;
	 * a Handler built with no Looper argument binds to the calling thread's looper.
	 */
	public void init(Context context){
		feeRequest = new AsyncHttpRequest();
		usedRequest = new AsyncHttpRequest();
		authorityRequest = new AsyncHttpRequest();
		mContext = context;
		mHandler = new Handler();
		sp = mContext.getSharedPreferences("ClutterLuaContent", Context.MODE_PRIVATE);
		reset();
	}
	
	public void reset(){
		mStatus = DEFAULT;
		mHandler.removeCallbacks(runnable);
	}
	
	/**
	 * Without a session id, only a 10 s retry is scheduled. With one, the first call fetches the
	 * authority type and returns without scheduling, because requestFinish reschedules; the next
	 * call sends both queries and schedules the next round.
	 */
	public void refresh(){
		System.out.println("refresh");
		
		long delay = 10 * 1000;
		if (TextUtils.isEmpty(ConfigUtil.get(mContext, "sessionID"))){
			delay = 10 * 1000;
		}
		else{
			if(authorityType.equals("")){
				
				getAuthorityTypeRequest();
				return;
			}
            System.out.println("getFeeAndFlow");	
			getFeeAndFlow();
			authorityType = "";
			// Example: retryCount 4 becomes 5 here, so delay is 4 * 3600 * 1000 = 14,400,000 ms.
			retryCount++;
			if (retryCount >= 5)
				delay = 4 * 3600 * 1000;
		}
		
		// This tests bits set by replies already handled, not by the requests just sent; when both
		// are present the counter resets.
		if ((mStatus & FEE) != 0 && (mStatus & USED) != 0){
			retryCount = 0;			
			delay = 4 * 3600 * 1000;
		}
		
		mHandler.postDelayed(runnable, delay);
	}
	
	/**
	 * A system property can override the default base address.
	 */
	private static final String BASE_URL = System.getProperty("palmhall.baseUrl", "http://203.0.113.10:8110/palmhall/client/base/");
	private void getAuthorityTypeRequest(){
		String imei = getMachineImei();
		String clientID = md5(imei);

		// The check value hashes clientID plus the fixed suffix with MD5 twice; clientID is itself
		// the hex MD5 of the device id.
		String c_encrypt = clientID + "YOUR_CLIENT_SALT";
		c_encrypt = md5(c_encrypt);
		c_encrypt = md5(c_encrypt);

		String authorityTypeUrl = BASE_URL + "api_getFeeType.action?loginType=" + ConfigUtil.get(mContext, "loginType") + "&latnId=" 
				+ ConfigUtil.get(mContext, "latnId") + "&serviceNbr=" + ConfigUtil.get(mContext, "loginMobile")
		        + "&custId=" + ConfigUtil.get(mContext, "custId") + "&type=2"
				+ "&c_clientID=" + clientID + "&c_encrypt=" + c_encrypt + "&c_sessionID=" + ConfigUtil.get(mContext, "sessionID")
				+ "&c_imei=" + imei;
		
		// Command 2 routes the reply to the authority-type branch of requestFinish.
		authorityRequest.requestGet(this, 2 , authorityTypeUrl);
		// log without the query, which carries the session id and device id
		System.out.println("authorityTypeUrl:" + authorityTypeUrl.substring(0, authorityTypeUrl.indexOf('?')));
	}
	
	private void getFeeAndFlow(){		
		Calendar c = Calendar.getInstance(Locale.CHINA);
		c.setTimeInMillis(System.currentTimeMillis());
		// Setting day 1 and then the month's actual last day gives the query range, for example
		// -01 to -30 in a 30-day month.
		c.set(Calendar.DAY_OF_MONTH, c.getMinimum(Calendar.DATE));
		String firstDate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DATE));
		String endDate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
				
		String imei = getMachineImei();
		String clientID = md5(imei);


		String c_encrypt = clientID + "YOUR_CLIENT_SALT";
		c_encrypt = md5(c_encrypt);
		c_encrypt = md5(c_encrypt);
		String methodName = "ceshi";
		String obj_type = "0";
		// This is only called once authorityType is set: "user" gives 1 and "accounter" gives 0.
		if (authorityType.equals("user")) 
			obj_type = "1"; 		
		String feeUrl = BASE_URL + "api_entry.action?serviceCode=FUNC02006&service_nbr=" 
				+ ConfigUtil.get(mContext, "loginMobile") + "&obj_type=" + obj_type + "&acct_latn_id=" + ConfigUtil.get(mContext, "latnId") 
				+ "&c_clientID=" + clientID + "&c_encrypt=" + c_encrypt +
				"&c_sessionID=" + ConfigUtil.get(mContext, "sessionID") + "&c_imei=" + imei +
				"&methodName=" + methodName;
		
		String usedUrl = BASE_URL + "api_getFlow.action?acct_latn_id=" + ConfigUtil.get(mContext, "latnId")
				+ "&service_nbr=" + ConfigUtil.get(mContext, "loginMobile") + "&acct_type=2"
				+ "&begin_time=" + firstDate + "&end_time=" + endDate + "&type=0"
				+ "&c_clientID=" + clientID + "&c_encrypt=" + c_encrypt + 
				"&actionName=getFlow" + "&c_sessionID=" + ConfigUtil.get(mContext, "sessionID") + "&c_imei=" + imei +
				"&methodName=" + methodName;
		
		// Commands 0 and 1 let requestFinish tell the fee and flow replies apart.
		feeRequest.requestGet(this, 0 , feeUrl);
		usedRequest.requestGet(this, 1, usedUrl);		

		// log without the query, which carries the session id and device id
		System.out.println("feeUrl:" + feeUrl.substring(0, feeUrl.indexOf('?')));
		System.out.println("usedUrl:" + usedUrl.substring(0, usedUrl.indexOf('?')));
		
	}
	
    /**
     * Falls back to ANDROID_ID and then to a fixed string, so it never returns null.
     */
    public static String getMachineImei(){
        TelephonyManager telephonyManager = (TelephonyManager) VenusApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei  = telephonyManager.getDeviceId();
        if(imei == null)
            imei = Settings.System.getString(VenusApplication.getInstance().getContentResolver(), Settings.System.ANDROID_ID);
        if(imei == null)
            imei = "123456";
        return imei;
    }
    
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',  
        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' }; 
    
    /**
     * Writes each byte as two lowercase hex digits, high nibble first: byte 0xA3 gives "a3", so a
     * 16-byte MD5 digest gives 32 characters.
     */
    public static String toHexString(byte[] b) {  
        StringBuilder sb = new StringBuilder(b.length * 2);  
        for (int i = 0; i < b.length; i++) {  
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);  
            sb.append(HEX_DIGITS[b[i] & 0x0f]);  
        }  
        return sb.toString();  
    } 
    
    /**
     * Returns the empty string if MD5 is unavailable; getBytes uses the platform default charset.
     */
    public String md5(String value) {
		String valueMD5 = "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(value.getBytes());
			byte[] bytes = messageDigest.digest();
			valueMD5 = toHexString(bytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return valueMD5;
	}

	@Override
	public void requestFinish(int status, int cmd, String responseStr) {
        System.out.println("###responseStr:" + responseStr);
		if (cmd == 0){
			if (status == HttpRequestError.SUCCESS){
                try {
					JSONObject obj = new JSONObject(responseStr);
					int resultCode = obj.getInt("resultCode");
					if (resultCode == 0){
						feeJson = responseStr;
						mStatus |= FEE;	
					}
					else{
						mStatus |= ERROR;						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else if (cmd == 1){
			if (status == HttpRequestError.SUCCESS){
                try {
					JSONObject obj = new JSONObject(responseStr);
					int resultCode = obj.getInt("resultCode");
					if (resultCode == 0){
						usedJson = responseStr;
						mStatus |= USED;
						// The floating view gets flow data only when SHOW_FLOAT is on.
						if (sp.getBoolean(ClutterLuaContent.SHOW_FLOAT, false))
							FloatingWindowService.refreshFloatView(responseStr);
					}
					else{
						mStatus |= ERROR;						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else if (cmd == 2){
			if (status == HttpRequestError.SUCCESS){
                try {
					JSONObject obj = new JSONObject(responseStr);
					int resultCode = obj.getInt("resultCode");
					if (resultCode == 0){
						String resultData = obj.getString("resultData");
						// Any resultData other than "0" means "user"; otherwise userType, pwdType
						// and passwordLevel decide in that order, with "user" as the final
						// default.
						if (!resultData.equals("0")){
							authorityType = "user";
						}
						else if (!ConfigUtil.get(mContext, "userType").equals("A")){
							authorityType = "accounter";						
						}
						else if (!ConfigUtil.get(mContext, "pwdType").equals("0")){
							authorityType = "user";
						}
						else if (ConfigUtil.get(mContext, "passwordLevel").equals("1")){
							authorityType = "accounter";
						}
						else{
							authorityType = "user";
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// A failed lookup retries in 10 s; a resolved type reenters refresh, which now sends
			// the fee and flow queries.
			if (authorityType.equals(""))
				mHandler.postDelayed(runnable, 10 * 1000);
			else
				refresh();
		}		
		
		if (cmd != 2){
			// Needs both results, from this round or earlier ones, plus the SHOW_NOTI switch.
			if ((mStatus & FEE) != 0 && (mStatus & USED) != 0 && sp.getBoolean(ClutterLuaContent.SHOW_NOTI, false)){
                NotificationMgr.showNotification(feeJson, usedJson);
				Intent intent = new Intent("com.widget.action.UPDATE_DATA");
				intent.putExtra("fee_json", feeJson);
				intent.putExtra("used_json", usedJson);
			}
		}
	}	
	
	/**
	 * When either display is on, restarts the cycle from a clean state, then starts the floating
	 * service or shows the initial notification.
	 */
	public void open(){		
		boolean showFloat = sp.getBoolean(ClutterLuaContent.SHOW_FLOAT, false);
		boolean showNoti = sp.getBoolean(ClutterLuaContent.SHOW_NOTI, false);
		
		if (showFloat || showNoti){
			reset();
			refresh();
		}
		
		if(showFloat){			
			Intent showPlugin = new Intent(VenusApplication.getInstance(), FloatingWindowService.class);
            showPlugin.putExtra(FloatingWindowService.OPERATION, FloatingWindowService.OPERATION_SHOW);
            VenusApplication.getInstance().startService(showPlugin);
            FloatingWindowService.refreshFloatView("init");
		}
		
		if (showNoti){
			NotificationMgr.init(VenusApplication.getInstance());
			NotificationMgr.showNotification(R.drawable.icon_notification, "示例客户端官方唯一认证", "点击登录示例客户端查看详情", "");
		}
	}
	
	/**
	 * Stops polling only when both displays are off; otherwise the cycle keeps running.
	 */
	public void close(){
		boolean showFloat = sp.getBoolean(ClutterLuaContent.SHOW_FLOAT, false);
		boolean showNoti = sp.getBoolean(ClutterLuaContent.SHOW_NOTI, false);
		
		if(!showFloat && !showNoti)
			reset();
	}
	

}

/*
 * Connects Lua script actions to a Wi-Fi portal login and logout. execute stores the Lua callback
 * ids in static fields and starts chains of asynchronous HTTP requests. Each chain ends by posting
 * a plain result string to a static Handler, which passes it to LuaManager.nativeAsyncRet. Login
 * first fetches a page to capture a redirect, then saves wlanacip and wlanuserip from its query
 * into the "DXWifiData" preferences. It reads LoginURL from the gateway's XML reply, submits the
 * credentials, and on response code 50 stores LogoffURL. Logout sends the saved values to that
 * stored LogoffURL, so it relies on an earlier successful login.
 */
package com.elmerex.video.wifidxauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elmerex.lib.luatojava.base.LuaContent;
import com.elmerex.lib.luatojava.base.LuaResult;
import com.elmerex.video.Util;
import com.elmerex.video.VenusActivity;
import com.elmerex.video.luatojava.LuaManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class wifidxObserver extends LuaContent{
	private static final int Imessage_id = 257;	
	private static final int Wifilogin_id = 258;	
	private static final int Wifilogout_id = 259;
	private static final String ACTION_SetListen = "setListen";
	private static final String ACTION_WifidxLogin = "wifiLogin";
	private static final String ACTION_WifidxLogout = "wifidxLogout";
	private String wlanacip;
	private String wlanuserip;
	private String offUrl;
	private static final String TAG = "wifidxObserver";
	
	private static wifidxObserver instance = null;
	private VenusActivity venusHandle = null;

	/**
	 * Callback ids are static and are overwritten by each new call, so a result always goes to the
	 * most recently stored id.
	 */
	public static String wifidxout = null;
	public static String actionlisten = null;
	public static String wifidxlg = null;
	private Context mContext;
	private SharedPreferences sp;

	
	public wifidxObserver()
	{
		// VenusActivity.appActivity must already be set when this constructor runs, or
		// getSharedPreferences is called on null.
		mContext = VenusActivity.appActivity;
		sp = mContext.getSharedPreferences("DXWifiData", Context.MODE_PRIVATE);
	}
	

	@Override
	public LuaResult execute(String action, JSONArray args, String callbackId){
		LuaResult.Status status = LuaResult.Status.OK;
		String ret = "";
		LuaResult luaResult = null;
		Util.Trace("wifidxObserver===action ="+action);
		try{
			if(action.equals(ACTION_SetListen)){
				// nothing to do, returns null
			}else if ( action.equals(ACTION_WifidxLogin) ){
				wifidxlg =callbackId;
			    String userName = args.getString(0);
			    String strPwd = args.getString(1);
			    String pwdType = args.getString(2);

			    wifiLogin(userName,strPwd,pwdType);
			}else if(action.equals(ACTION_WifidxLogout)){
				wifidxout = callbackId;
				 wifilogout();
		   }else {
				luaResult = new LuaResult(status, ret);
				}
		
		} catch (JSONException e) {
		status = LuaResult.Status.JSON_EXCEPTION;
		luaResult = new LuaResult(status);
		}

		return luaResult;
	}
	
	
	/**
	 * Handler() with no argument binds to the Looper of the thread that first initializes this
	 * class, so Lua results are delivered on that thread. Ids 257 and 258 both reply to the login
	 * callback.
	 */
	public static Handler m_Handler = new Handler()
	{
	   @Override
	   public void handleMessage(Message msg)
	    {
	    	if(msg.what == Imessage_id){
	    		if(wifidxlg !=null){
	    			Util.Trace("wifidxObserver===Imessage_id ==!=null=="+msg.obj);
		            LuaManager.getInstance().nativeAsyncRet(wifidxlg, new LuaResult(
					LuaResult.Status.OK, (String)msg.obj).getJSONString());
	    			
	    		}
	    	}else if(msg.what == Wifilogin_id){
	    		if(wifidxlg !=null){
	    			Util.Trace("wifidxObserver===wifidxlg ==!=null=="+msg.obj);
		            LuaManager.getInstance().nativeAsyncRet(wifidxlg, new LuaResult(
							LuaResult.Status.OK, (String)msg.obj).getJSONString());		
	    		}
	    	}else if(msg.what == Wifilogout_id){
	    		if(wifidxout !=null){
	    			Util.Trace("$$$wifidxout !=null=="+msg.obj);
	    	  LuaManager.getInstance().nativeAsyncRet(wifidxout, new LuaResult(
							LuaResult.Status.OK, (String)msg.obj).getJSONString());

	    		}
	    	}
	    }
	};

	
	/**
	 * Posting through m_Handler moves each result off whatever thread the HttpRequest callback
	 * runs on.
	 */
	private static void sendMsg(int messageid, String obj) {
		Message msg = m_Handler.obtainMessage();
		msg.what = messageid;
		msg.obj = obj;
		m_Handler.sendMessage(msg);
	}

	
	private void wifiLogin( final String userName ,final String strPwd ,final String pwdType){
		Map<String, String> textParams = new HashMap<String, String>();
		try {
			// 获取电信cgi参数
			HttpRequest.doGetAsyn("http://www.baidu.com/", textParams , new HttpRequest.CallBack() {

				@Override
				public void onRequestComplete(String result) {
					Log.d("log", "=任意http请求返回重定向地址加参数==" + result);
					 // The reply string is treated as a URL. Its query supplies both portal
					 // parameters, and geturl then fetches the same URL. If the reply has no such
					 // parameters, null values are saved.
					 wlanacip = Uri.parse(result).getQueryParameter("wlanacip");
					 wlanuserip = Uri.parse(result).getQueryParameter("wlanuserip");
					 
		                SharedPreferences.Editor editor =  sp.edit();
		                editor.putString("wlanacip", wlanacip);
		                editor.putString("wlanuserip", wlanuserip);
		                // commit writes synchronously, so login can read these values from the
		                // preferences afterward.
		                editor.commit();
					try {
						geturl(result , userName , strPwd , pwdType);
					} catch (UnsupportedEncodingException e) {
						
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void wifilogout(){
		Map<String, String> textParams = new HashMap<String, String>();
		// Saved preference values take priority, and the in-memory fields are used only when no
		// saved value exists.
		textParams.put("wlanacip", sp.getString("wlanacip", wlanacip));
		textParams.put("wlanuserip", sp.getString("wlanuserip", wlanuserip));
		
		try {
			// 退出到缓存的地址
			HttpRequest.doGetPortalAsyn(sp.getString("offUrl",offUrl), textParams, new HttpRequest.CallBack() {
				@Override
				public void onRequestComplete(String result) {
					Log.d("log", "=点击下线返回==" + result);
					JSONObject js = xml2JSON(result);
					try {
						JSONObject page = js.getJSONObject("WISPAccessGatewayParam");
						JSONObject reply = page.getJSONObject("LogoffReply");
						String state = reply.getString("ResponseCode");
						// Only code "150" counts as a successful logoff. Any other code, a missing
						// element or an unparsable reply is reported as "xiaxianfail".
						if(state.equals("150")){
							sendMsg(Wifilogout_id,"xiaxiansuccess");
							
						}else{
							sendMsg(Wifilogout_id,"xiaxianfail");
						}
					} catch (Exception e) {
						e.printStackTrace();
						sendMsg(Wifilogout_id,"xiaxianfail");

					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			sendMsg(Wifilogout_id,"xiaxianfail");

		}
	}
	
	private void geturl( String url , final String userName ,final String strPwd ,final String pwdType) throws UnsupportedEncodingException{
			
		Map<String, String> textParams = new HashMap<String, String>();    
		HttpRequest.doGetPortalAsyn(url, textParams, new HttpRequest.CallBack() {
					@Override
					public void onRequestComplete(String result) {
						JSONObject js = xml2JSON(result);
						Log.d("log", "=获取的logurljs==" + js);
						try { 
							JSONObject page = js.getJSONObject("WISPAccessGatewayParam");
							JSONObject reply = page.getJSONObject("Redirect");
							String loginurl = reply.getString("LoginURL");

							// Exceptions thrown by login, including those from building its
							// request, are caught below and reported as "loginfail".
							login(loginurl , userName , strPwd , pwdType);
						} catch (JSONException e) {
							e.printStackTrace();
							sendMsg(Wifilogin_id,"loginfail");
						}	catch (Exception e) {
								e.printStackTrace();
								sendMsg(Wifilogin_id,"loginfail");
						}
					}
				});
	}
	
	private void login(String url, final String userName ,final String strPwd ,final String pwdType) throws Exception {
		Map<String, String> textParams = new HashMap<String, String>();
		textParams.put("PassWord",strPwd);
		// The user name is sent with a fixed three-character prefix in front of it.
		textParams.put("UserName", "%^9" + userName);
		textParams.put("wlanacip", sp.getString("wlanacip", wlanacip));
		textParams.put("wlanuserip", sp.getString("wlanuserip", wlanuserip));
		textParams.put("pwdtype", pwdType);
		
		HttpRequest.doGetPortalAsyn(url, textParams, new HttpRequest.CallBack() {
			@Override
			public void onRequestComplete(String result) {
				Log.d("log", "=登录返回==" + result);
				JSONObject js = xml2JSON(result);
				Log.d("log", "=登录返回json==" + js);
				try {
					JSONObject page = js.getJSONObject("WISPAccessGatewayParam");
					JSONObject reply = page.getJSONObject("AuthenticationReply");
					String responseCode = reply.getString("ResponseCode");
					// Only code "50" counts as success; only then is LogoffURL saved for
					// wifilogout, and every other outcome leaves the earlier saved URL in place.
					if(responseCode.equals("50")){
						offUrl = page.getJSONObject("AuthenticationReply").getString("LogoffURL");
		                SharedPreferences.Editor editor =  sp.edit();
		                editor.putString("offUrl", offUrl);
		                editor.commit();

						sendMsg(Wifilogin_id,"loginsuccess");
					}else{
						sendMsg(Wifilogin_id,"loginfail");
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMsg(Wifilogin_id,"loginfail");
				}
			}   
		});
	}   
	

	/**
	 * Returns null when the XML can't be parsed. Each caller then gets a NullPointerException on
	 * getJSONObject, which its catch-all turns into a failure message.
	 */
	private JSONObject xml2JSON(String xml) {
		JSONObject obj = null;
		try {
			obj = XML.toJSONObject(xml);

		} catch (JSONException e) {
			System.err.println("xml->json失败" + e.getLocalizedMessage());
		}
		return obj;
	}
	
}

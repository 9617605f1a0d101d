/*
 * Shares text, an image or a web page link through the im.yixin SDK. getInstance lazily builds a
 * single instance, and its constructor creates the API handle and registers the app before any
 * request is sent. shareByYiXin dispatches on a numeric type and loads the image into a Bitmap,
 * either from a file path or over HTTP. The share methods then shrink that Bitmap to an 80x80
 * thumbnail and send a SendMessageToYX request. The scene is 1 only when isFriendCircle is exactly
 * 1, and 0 otherwise.
 */
package com.elmerex.video.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elmerex.video.Util;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.api.YXImageMessageData;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.api.YXTextMessageData;
import im.yixin.sdk.api.YXWebPageMessageData;
import im.yixin.sdk.util.BitmapUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class YiXinManager {
	private static final String APP_ID = "YIXIN_APP_ID_PLACEHOLDER";
	private static YiXinManager instance = null;
	private Context mContext;
	private IYXAPI api;
	
	private YiXinManager(Context cxt)
	{
		mContext = cxt;
		api = YXAPIFactory.createYXAPI(mContext, APP_ID);
		// Registration runs once per instance, so every later sendRequest from the share methods
		// goes through an already registered handle.
		api.registerApp();	
	}
	
	/**
	 * Only the Context from the first call is kept; the cxt passed on later calls is ignored once
	 * the instance exists.
	 */
	public static YiXinManager getInstance(Context cxt )
	{
		if( instance == null )
		{
			instance = new YiXinManager( cxt );
		}
		
		return instance;
	}
	
	
	
	/**
	 * @param isFriendCircle 发送到朋友圈 1为是,其他为否
	 * */
	public void shareText(String title,String desc,int isFriendCircle)
	{
		Util.Trace("[sharesdk...Yixin]...path: "+desc+" desc: "+isFriendCircle);
		YXTextMessageData textObj = new YXTextMessageData();
		textObj.text = desc;
		YXMessage msg = new YXMessage();
		msg.messageData = textObj;
		msg.title = title;
		msg.description = desc;
		
		SendMessageToYX.Req req = new SendMessageToYX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		// Any value other than 1 gives scene 0, so 0, 2 and -1 all behave the same.
		req.scene = isFriendCircle == 1 ? 1 : 0; 
		
		api.sendRequest(req);
	}
	
	/**
	 * @param isFriendCircle 发送到朋友圈 1为是,其他为否
	 * */
	public void shareImage(String path,int isFriendCircle,Bitmap bmp)
	{
		Util.Trace("[sharesdk...Yixin]...path: "+path+" isFriendCircle: "+isFriendCircle);
		YXImageMessageData imgObj = new YXImageMessageData();
		imgObj.imagePath = path;
		YXMessage msg = new YXMessage();
		msg.messageData = imgObj;
		// an image that can't be read is shared with no thumbnail
		if (bmp != null) {
			// The thumbnail is made before the source is recycled, so the Bitmap passed in can't
			// be used by the caller after this method returns.
			Bitmap thumbBitmap = Bitmap.createScaledBitmap(bmp, 80, 80, true);
			bmp.recycle(); 
			msg.thumbData = BitmapUtil.bmpToByteArray(thumbBitmap, true);
		}
		
		SendMessageToYX.Req req = new SendMessageToYX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = isFriendCircle == 1 ? 1 : 0;
		
		api.sendRequest(req);
	}
	
	/**
	 * @param isFriendCircle 发送到朋友圈 1为是,其他为否
	 * */
	public void shareWebPage(String url, String title, String imagePath, String desc, int isFriendCircle,Bitmap bitmap)
	{
		Util.Trace("[sharesdk...Yixin]  url: "+url+" title: "+title+" imagePath: "+imagePath+" desc: "+desc+" isFriendCircle: "+isFriendCircle);
		YXWebPageMessageData webpage = new YXWebPageMessageData();
		webpage.webPageUrl = url;
		
		YXMessage msg = new YXMessage(webpage);
		msg.title = title;
		msg.description = desc;
		
		//均使用合理尺寸的bitmap设置 thumbData，防止意外
		if (bitmap != null) {
			Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
			bitmap.recycle(); 
			msg.thumbData = BitmapUtil.bmpToByteArray(thumbBitmap, true);
		}
		
		SendMessageToYX.Req req = new SendMessageToYX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = isFriendCircle == 1 ? 1 : 0;
		
		api.sendRequest(req);
	}
	
	/**
	 * The transaction tag is the type followed by the current millisecond count, such as "img"
	 * plus digits; a null type gives the digits alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : new StringBuilder(type).append(System.currentTimeMillis()).toString();
	}

	public void shareByYiXin(int shareType,String title,String desc,String imagePath,String url,int isFriendCircle)
	{
		// Type 1 shares text, 2 an image and 3 a web page; any other value sends nothing.
		switch (shareType) {
		case 1:
			shareText(title, desc, isFriendCircle);
			break;
		case 2:
			
			if (imagePath.indexOf("http://") == -1 && imagePath.indexOf("https://") == -1)
			{
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				shareImage(imagePath, isFriendCircle,bitmap);
			}
			else
			{
				try {
					 URL imageUrl = new URL(imagePath);  
				      HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();  
				      // A 6000 ms connect timeout applies to the image download.
				      conn.setConnectTimeout(6000);  
				      conn.setDoInput(true);  
				      conn.setUseCaches(false);  
				      InputStream is = conn.getInputStream();  
				        
				      Util.Trace("开始往bitmap存数据");
				      Bitmap bitmap = BitmapFactory.decodeStream(is);  
				      Util.Trace("开始调用分享方法");
				      shareImage(imagePath, isFriendCircle,bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			break;
		case 3:
			if (imagePath.indexOf("http://") == -1 && imagePath.indexOf("https://") == -1)
			{
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				// Here imagePath only supplies the thumbnail Bitmap; shareWebPage logs the path
				// but never puts it in the message.
				shareWebPage(url, title, imagePath, desc, isFriendCircle, bitmap);
			}
			else
			{
				try {
					 URL imageUrl = new URL(imagePath);  
				      HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();  
				      conn.setConnectTimeout(6000);  
				      conn.setDoInput(true);  
				      conn.setUseCaches(false);  
				      InputStream is = conn.getInputStream();  
				        
				      Util.Trace("开始往bitmap存数据");
				      Bitmap bitmap = BitmapFactory.decodeStream(is);  
				      Util.Trace("开始调用分享方法");
				      shareWebPage(url, title, imagePath, desc, isFriendCircle, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}
	
}

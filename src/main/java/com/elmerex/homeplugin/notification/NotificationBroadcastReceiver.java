/*
 * Handles the broadcasts sent by the notification's refresh and close buttons. Refresh resets and
 * then refreshes the PluginControl singleton. Close removes the notification, stores false under
 * ClutterLuaContent.SHOW_NOTI in the "ClutterLuaContent" preferences and closes the plugin.
 */
package com.elmerex.homeplugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elmerex.homeplugin.PluginControl;
import com.elmerex.video.VenusApplication;
import com.elmerex.video.luatojava.ClutterLuaContent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Must match the action of the button intents NotificationMgr builds, or their clicks never
	 * reach this receiver.
	 */
	public static final String ACTION_NOTIFICATION = "com.elmerex.homeplugin.notification.intent.action.ButtonClick";
	/**
	 * 通知栏自定义View中action键的ID
	 */
	public static final String INTENT_BUTTONID_TAG = "ButtonId";
	/**
	 * 通知栏自定义View中刷新按钮的ID
	 */
	public static final int BUTTON_REFRESH_ID = 1;
	/**
	 * 通知栏自定义View中关闭按钮的ID
	 */
	public static final int BUTTON_CLOSE_ID = 2;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		PluginControl plugin = PluginControl.getInstance();
		System.out.println("action:" + action);
		if (action.equals(ACTION_NOTIFICATION)) {
			// A missing extra gives 0, which matches neither button and falls to default, doing
			// nothing.
			int buttonID = intent.getIntExtra(INTENT_BUTTONID_TAG, 0);
			System.out.println("buttonID:" + buttonID);
			switch (buttonID) {
			case BUTTON_REFRESH_ID:
				plugin.reset();
				plugin.refresh();
				break;

			case BUTTON_CLOSE_ID:
				NotificationMgr.cancelNotification();
				SharedPreferences sp = VenusApplication.getInstance().getSharedPreferences("ClutterLuaContent",
                        Context.MODE_PRIVATE);
				// commit() writes synchronously, so the flag is stored before plugin.close() runs.
				sp.edit().putBoolean(ClutterLuaContent.SHOW_NOTI, false).commit();
				plugin.close();
				break;

			default:
				break;
			}
		}
	}
}

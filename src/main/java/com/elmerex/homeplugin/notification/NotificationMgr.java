/*
 * Builds and removes a single ongoing notification with a custom layout. init() must be called
 * first, because every method uses the static context and managers it sets. The two-string
 * showNotification parses balance and data-usage JSON into two text lines, then calls the
 * four-argument version to fill the RemoteViews and attach the refresh and close broadcasts.
 * cancelNotification() removes it using the same ID.
 */
package com.elmerex.homeplugin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.elmerex.activity.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMgr {
	/**
	 * One fixed ID, so each new notification replaces the previous one, and cancel removes it.
	 */
	public static final int ID = R.string.app_name;

	private static Context mContext;
	private static NotificationManager mManager;
	private static PackageManager packageManager;

	public static void init(Context context) {
		mContext = context;
		mManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		packageManager = mContext.getPackageManager();
	}

	/**
	 * 
	 * @param icon
	 *            图标资源，应该放在 drawable 底下
	 * @param title
	 *            标题
	 * @param content1
	 *            第一行文字
	 * @param content2
	 *            第二行内容
	 */
	public static void showNotification(int icon, String title, String content1,
			String content2) {
		// When the package has no launch intent, the content intent is null and tapping the
		// notification body opens nothing.
		Intent intent = packageManager.getLaunchIntentForPackage("com.calnolor.ahPalm10000");// # this only works if the app is installed
		PendingIntent pendingIntent = intent == null ? null : PendingIntent.getActivity(mContext, 99,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification nf = new Notification();
		nf.icon = R.drawable.icon_notification;
		nf.tickerText = content1;
		nf.when = System.currentTimeMillis();
		RemoteViews views = new RemoteViews(mContext.getPackageName(),
				R.layout.plugin_notification);
		views.setImageViewResource(R.id.icon, icon);
		views.setTextViewText(R.id.title, title);
		views.setTextViewText(R.id.content1, content1);

		// Only the date is shown, as year-month-day, not the time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String time = sdf.format(new Date(System.currentTimeMillis()));
		views.setTextViewText(R.id.notifyTime, time);

		// Null or empty content2 hides the second line instead of showing an empty row.
		if (!TextUtils.isEmpty(content2)) {
			views.setInt(R.id.content2, "setVisibility", View.VISIBLE);
			views.setTextViewText(R.id.content2, content2);
		} else {
			views.setInt(R.id.content2, "setVisibility", View.GONE);
		}

		// Both buttons reuse this Intent, which differs only in its extra; extras are ignored when
		// matching PendingIntents, so the distinct request codes 1 and 2 keep them apart, and one
		// shared code with FLAG_UPDATE_CURRENT would give both buttons the close ID.
		Intent butIntent = new Intent(
				NotificationBroadcastReceiver.ACTION_NOTIFICATION);
		butIntent.putExtra(NotificationBroadcastReceiver.INTENT_BUTTONID_TAG,
				NotificationBroadcastReceiver.BUTTON_REFRESH_ID);
		PendingIntent intent_refresh = PendingIntent.getBroadcast(mContext, 1,
				butIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_refresh, intent_refresh);

		butIntent.putExtra(NotificationBroadcastReceiver.INTENT_BUTTONID_TAG,
				NotificationBroadcastReceiver.BUTTON_CLOSE_ID);
		PendingIntent intent_close = PendingIntent.getBroadcast(mContext, 2,
				butIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_close, intent_close);

		// With FLAG_NO_CLEAR the user cannot swipe or clear it away; it stays until
		// cancelNotification() is called.
		nf.flags |= Notification.FLAG_NO_CLEAR;
		nf.contentView = views;
		nf.contentIntent = pendingIntent;
		mManager.notify(ID, nf);
	}

	public static void showNotification(String feeJson, String usedJson) {
		System.out.println("###feeJson:" + feeJson);
		System.out.println("###usedJson:" + usedJson);
		String content1 = null;
		String content2 = null;
		if (!TextUtils.isEmpty(feeJson)) {
			try {
				JSONObject feeObj = new JSONObject(feeJson) ;
				feeObj = feeObj.getJSONObject("resultData");
				String usable_balance = feeObj.getString("usable_balance");
				String consume_fee = feeObj.getString("consume_fee");
				DecimalFormat df = new DecimalFormat("0.00");
				// For example, usable_balance "12.5" and consume_fee "20" give -7.5, which takes
				// the owed branch and shows 7.50; a result of exactly 0 also takes that branch.
				Double fee = Double.parseDouble(usable_balance)
						- Double.parseDouble(consume_fee);
				if (fee > 0.0) {
					content1 = "当前结余话费" + df.format(fee) + "元";
				} else {
					content1 = "本月已欠话费" + df.format(-fee) + "元";
				}
				System.out.println("###content1:" + content1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Nothing is shown unless usedJson is non-empty and the fee line was parsed; a failed
		// usage parse alone still shows the notification with the second line hidden.
		if (!TextUtils.isEmpty(usedJson)) {
			try {
				JSONObject usedObj = new JSONObject(usedJson);
				usedObj = usedObj.getJSONObject("resultData");
				String used = usedObj.getString("used");
				String total = usedObj.getString("total");
				// Remaining data is total minus used, in the unit formatFlow expects: total 2048
				// and used 548 leave 1500.
				used = formatFlow(Double.parseDouble(total)
						- Double.parseDouble(used));
				content2 = "本月剩余流量" + used;
				System.out.println("###content2:" + content2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (content1 != null) {
				if (content2 == null)
					content2 = "";
				showNotification(R.drawable.icon_notification, "安徽掌上10000官方唯一认证",
						content1, content2);
			}
		}
	}

	public static void cancelNotification() {
		mManager.cancel(ID);
	}

	/**
	 * Values of 999 and above are divided by 1024 and marked G: 1500 gives 1.46, shown as "1.5G".
	 * Smaller values keep one decimal with M, so 500 gives "500.0M".
	 */
	private static String formatFlow(Double flow) {
		DecimalFormat df = new DecimalFormat("0.0");
		String result = null;
		if (flow >= 999) {
			flow = flow / 1024;
			result = df.format(flow) + "G";
		} else {
			result = df.format(flow) + "M";
		}
		return result;
	}
}

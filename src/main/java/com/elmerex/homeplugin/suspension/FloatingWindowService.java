/*
 * Shows a draggable floating data-usage widget only while a home launcher is in front, and lets
 * other code push usage figures into it. onCreate collects the home launcher package names, builds
 * the view and starts the service again with a show operation. Every start request goes through
 * onStart, which hands work to the main-thread handler. HANDLE_CHECK_ACTIVITY messages repost
 * themselves every 800 ms and add or remove the view whenever the top task's package changes
 * between home and non-home. The static wm, params and mContext are shared by the handler, the
 * touch listener, the click handler and the static refreshFloatView.
 */
package com.elmerex.homeplugin.suspension;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elmerex.activity.R;
import com.elmerex.homeplugin.PluginControl;
import com.elmerex.video.VenusApplication;
import com.elmerex.video.luatojava.ClutterLuaContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingWindowService extends Service implements View.OnLongClickListener, View.OnClickListener {

	private View floatView;
	/**
	 * Static, but replaced on every createFloatView call; the handler, touch listener and onClick
	 * all read the current value.
	 */
	private static WindowManager wm;
	private static WindowManager.LayoutParams params;
	private PackageManager packageManager;
	private FloatView mPercentView;
	private View rightContent;
	private View leftContent;
	private SharedPreferences sp;
	/**
	 * Width from the default display, used only to choose which side panel a tap opens.
	 */
	private int screenWidth;

	/**
	 * Refresh payload that rebuilds the view instead of carrying JSON usage data.
	 */
	public static final String INIT = "init";

	public static final int OPERATION_SHOW = 500;
	public static final int OPERATION_HIDE = 501;
	public static final int OPERATION_REFRESH = 502;

	/**
	 * Handler message for the 800 ms home-screen polling loop.
	 */
	private static final int HANDLE_CHECK_ACTIVITY = 600;
	/**
	 * 标记Activity界面启动Service过程传递的数据
	 */
	public static final String OPERATION = "operation";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		homeList = getHomes();

		createFloatView();
		
		packageManager = getPackageManager();
		sp = getSharedPreferences("ClutterLuaContent", MODE_PRIVATE);
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null) {
			// An intent without an operation extra counts as a show request.
			int operation = intent.getIntExtra(OPERATION, OPERATION_SHOW);
			switch (operation) {
			case OPERATION_SHOW:
				// Clearing pending checks first keeps a single polling chain, even when show is
				// requested repeatedly.
				mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
				mHandler.sendEmptyMessage(HANDLE_CHECK_ACTIVITY);
				break;
			case OPERATION_HIDE:
				// Stopping the polling leaves the view as it is; removal happens in onClick.
				mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
				break;
			case OPERATION_REFRESH:
				//刷新悬浮窗内容
				if(sp.getBoolean(ClutterLuaContent.SHOW_FLOAT, true)){
					Message msg = mHandler.obtainMessage(OPERATION_REFRESH);
					String data = intent.getStringExtra("data");
					msg.obj = data;
					msg.sendToTarget();
				}
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Tracks whether floatView is attached, so addView and removeView are each called only once
	 * per change.
	 */
	private boolean isAdded = false;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_CHECK_ACTIVITY:

				// Adding also needs the show preference, so a view closed through onClick is not
				// re-added.
				if (isHome()) {
					if (!isAdded
							&& sp.getBoolean(
									ClutterLuaContent.SHOW_FLOAT,false)) {

						wm.addView(floatView, params);
						isAdded = true;
					}
				} else {
					if (isAdded) {
						wm.removeView(floatView);
						isAdded = false;
					}
				}

				// Reschedules itself, so checks keep running until a hide request removes the
				// pending message.
				mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY, 800);

				break;
			case OPERATION_REFRESH:
				// msg.obj is the "data" string that onStart copied from the start intent.
				try {
					//初始化请求，重建悬浮窗
					if(msg.obj.equals(INIT)){
						// The shown view is replaced: take it off, and the polling adds the new one.
						if (isAdded) {
							wm.removeView(floatView);
							isAdded = false;
						}
						// Besides inflating a fresh view, createFloatView sends a new show
						// request, which restarts polling and attaches the new view.
						createFloatView();
						
					}else{
					JSONObject data = new JSONObject((String) msg.obj);
					// 处理返回的json
					JSONObject result = data.getJSONObject("resultData");
					// 当前百分比
					String usedPercentStr = result.getString("usedPercent");
					// 已用流量
					String usedStr = result.getString("used");
					// 总流量
					String totalStr = result.getString("total");

					System.out.println("###service used:" + usedStr);
					mPercentView.setPercent(Integer.valueOf(usedPercentStr));

					// Remaining MB is total minus used, e.g. total "2048" and used "500" give
					// 1548, which is at least 999, so it becomes 1548/1024 ≈ 1.51 and is shown as
					// "1.5G"; total 1000 and used 300 give "700.0M".
					float leftL = Float.valueOf(totalStr)
							- Float.valueOf(usedStr);
					String end = "M";
					if (leftL >= 999) {//大于999M 转化为G单位
						leftL = leftL / 1024;
						end = "G";
					}
					String leftStr = String.format("%.1f", leftL);
					// 剩余流量
					leftStr = "本月剩余："
							+ "<font color = '#49B126'>" + leftStr + end + "</font>";
					
					// Both side panels get the same text, so it is right whichever one is opened.
					View[] views = new View[] { leftContent,
							rightContent};
					
					for (int i = 0; i < views.length; i++) {
						TextView left = views[i]
								.findViewById(R.id.left);
						left.setText(Html.fromHtml(leftStr));
					}
				}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	private void createFloatView() {
		// Each call inflates a new view and reassigns the panel and percent-view fields, so later
		// updates only reach the newest view.
		floatView = LayoutInflater.from(this).inflate(R.layout.plugin_float,
				null);

		// 百分比控件
		mPercentView = floatView.findViewById(R.id.percentFloat);

		rightContent = floatView.findViewById(R.id.rightContent);
		leftContent = floatView.findViewById(R.id.leftContent);

		View[] views = new View[] { leftContent,
				rightContent};

		for (int i = 0; i < views.length; i++) {
			View goDetail = views[i].findViewById(R.id.goDetail);
			TextView left = views[i].findViewById(R.id.left);
			// 跳转到详情应用
			goDetail.setOnClickListener(this);
			// 默认显示登陆流量
			String leftStr = "本月剩余："
					+ "<font color = '#49B126'> 请登录</font>";
			// Placeholder text shown until the first JSON refresh arrives.
			left.setText(Html.fromHtml(leftStr));
			// 关闭悬浮窗按钮
			View close = views[i].findViewById(R.id.close);
			close.setOnClickListener(this);
		}

		// Same WindowManager service as in onCreate, but kept in the static field used for add,
		// remove and update calls.
		wm = (WindowManager) getApplicationContext().getSystemService(
				FloatingWindowService.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;

		// Not focusable and not touch-modal, so keys and touches outside the widget still reach
		// the app underneath.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		mPercentView.setOnTouchListener(new View.OnTouchListener() {

			private int lastX;
			private int lastY;
			int paramX;
			int paramY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				System.out.println("##onTouch");
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
					lastY = (int) event.getRawY();
					// The window position at touch-down, to which each move's total offset is
					// added.
					paramX = params.x;
					paramY = params.y;
					isMove = false;

					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// An up or cancel with no drag counts as a tap and toggles the side panels.
					if (!isMove) {
						System.out.println("##onclick");
						float x = event.getRawX();
						if (rightContent.getVisibility() == View.GONE
								&& leftContent.getVisibility() == View.GONE) {

							// Taps in the right third open the left panel, other taps open the
							// right panel; with screenWidth 1080 the split is 1080/3*2 = 720 under
							// integer division.
							if (x > screenWidth / 3 * 2) {
								leftContent.setVisibility(View.VISIBLE);
								rightContent.setVisibility(View.GONE);
							} else {
								leftContent.setVisibility(View.GONE);
								rightContent.setVisibility(View.VISIBLE);
							}
						} else {
							leftContent.setVisibility(View.GONE);
							rightContent.setVisibility(View.GONE);
						}
						isMove = false;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;

					// Moves under 10 px on both axes from the touch-down point are not treated as
					// a drag, so small jitter still counts as a tap.
					if (Math.abs(dx) < delta && Math.abs(dy) < delta) {

						return false;
					}

					// 下面这些参数我们在前面都有设置，这里我们仍然要修改它们的值，否则，最后更新View的时候
					// 不会作出修改的
					params.x = paramX + dx;
					params.y = paramY + dy;

					isMove = true;

					wm.updateViewLayout(floatView, params);
					break;
				}

				return true;

			}

			private final int delta = 10;
			private boolean isMove = false;
		});

		// Starting position; these values apply when the polling check adds the view.
		params.x = 0;
		params.y = -150;
		params.gravity = Gravity.LEFT;

		// Needs mContext, which onCreate sets before calling this method; the resulting onStart
		// runs only after onCreate returns, so sp is assigned by then.
		Intent intent = new Intent(mContext, FloatingWindowService.class);
		intent.putExtra(FloatingWindowService.OPERATION,
				FloatingWindowService.OPERATION_SHOW);
		mContext.startService(intent);
	}
	
	/**
	 * Static entry point for other code; does nothing until a service instance has set mContext.
	 */
	public static void refreshFloatView(String json){
		if(null != mContext){
			Intent intent = new Intent(mContext, FloatingWindowService.class);
			intent.putExtra(FloatingWindowService.OPERATION,
					FloatingWindowService.OPERATION_REFRESH);		
			intent.putExtra("data", json);
			mContext.startService(intent);
		}
	}

	private List<String> homeList;

	private ActivityManager mActivityManager;

	private static Context mContext;

	/**
	 * Package names of every activity that handles the home intent, gathered once in onCreate.
	 */
	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		// 属性
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager
				.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	public boolean isHome() {
		if (mActivityManager == null) {
			mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		}
		// 只判断最顶栈的Activity
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);

		return homeList.contains(rti.get(0).topActivity.getPackageName());
	}

	/**
	 * Only logs the reason of a close-system-dialogs broadcast; both reason branches have empty
	 * bodies.
	 */
	public static class HomeBroadcastReceiver extends BroadcastReceiver {
		private static final String TAG = HomeBroadcastReceiver.class
				.getSimpleName();
		private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
		private static final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
		private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {
					Log.i(TAG, "action:" + action + ",reason:" + reason);
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						// 点击home键

					} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {

					}
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		System.out.println("##onLongClick");
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public void onClick(View v) {
		System.out.println("onClick");
		Intent intent = null;
		switch (v.getId()) {
		// Closing removes the view, saves the preference off so polling won't add it again, stops
		// polling through a hide request, and closes the plugin.
		case R.id.close:
			System.out.println("close");
			wm.removeView(floatView);
			isAdded = false;

			// 关闭套餐插件

			PluginControl plugin = PluginControl.getInstance();
			SharedPreferences sp = VenusApplication.getInstance().getSharedPreferences("ClutterLuaContent",
					Context.MODE_PRIVATE);
			sp.edit().putBoolean(ClutterLuaContent.SHOW_FLOAT, false).commit();

			// 通知插件停止流量悬浮框的更新
			Intent hidePlugin = new Intent(VenusApplication.getInstance(),
					FloatingWindowService.class);
			hidePlugin.putExtra(FloatingWindowService.OPERATION,
					FloatingWindowService.OPERATION_HIDE);
			VenusApplication.getInstance().startService(hidePlugin);

			plugin.close();

			break;
		case R.id.goDetail:
			// 跳转到详情应用
			intent = packageManager
					.getLaunchIntentForPackage("com.calnolor.ahPalm10000");
			if (intent != null) {
				mContext.startActivity(intent);
			}

			break;

		
		}
	}
}

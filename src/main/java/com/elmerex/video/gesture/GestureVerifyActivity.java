/*
 * Shows the gesture-password check. onCreate reads the phone number and expected pattern from the
 * Intent, puts a GestureContentView holding that pattern into the gesture container and wires the
 * text links. A correct pattern sends ValidationSuccess through GestureObserver to the verify
 * callback and closes the screen. Five wrong patterns, or the forget or other-account links,
 * instead send event 24 with a string through VenusActivity and close the screen.
 */
package com.elmerex.video.gesture;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmerex.activity.R;
import com.elmerex.video.VenusActivity;
import com.elmerex.video.gesture.widget.GestureContentView;
import com.elmerex.video.gesture.widget.GestureDrawline;

public class GestureVerifyActivity extends Activity implements View.OnClickListener {
	// intent传递参数的key
	public final static String PARAM_PHONE_NUMBER = "PARAM_PHONE_NUMBER";

	private GestureContentView mGestureContentView;

	// 密码轨迹画面
	private RelativeLayout mTopLayout;
	private TextView mTextTitle;
	private ImageView mImgUserLogo;
	private TextView mTextPhoneNumber;
	private FrameLayout mGestureContainer;
	private TextView mTextTip;
	private TextView mTextForget, mTextOther,mTextCancel;

	// 参数
	private int mParamIntentCode;
	private String mParamPhoneNumber;
	/**
	 * Overwritten by the CHECK_PASS extra, so it is null rather than empty when that extra is
	 * absent, and that value goes on to GestureContentView.
	 */
	private String conNum = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_verify);

		// 初始化参数
		obtainExtraData();

		// 初始化控件
		setUpViews();
		// 初始化事件
		setUpListeners();

	}

	/**
	 * 初始化数据
	 */
	private void obtainExtraData() {
		mParamPhoneNumber = getIntent().getStringExtra(PARAM_PHONE_NUMBER);
		conNum = getIntent().getStringExtra("CHECK_PASS");
	}

	/**
	 * 初始化控件布局
	 */
	private void setUpViews() {
		mTopLayout = findViewById(R.id.top_layout);
		mTextTitle = findViewById(R.id.text_title);

		mTextCancel = findViewById(R.id.text_cancel);
		mImgUserLogo = findViewById(R.id.user_logo);
		mTextPhoneNumber = findViewById(R.id.text_phone_number);
		mTextTip = findViewById(R.id.vetext_tip);
		mGestureContainer = findViewById(R.id.gesture_container);
		mTextForget = findViewById(R.id.text_forget_gesture);
		mTextOther = findViewById(R.id.text_other_account);

		// 用户提示
		final String mobile = getProtectedMobile(mParamPhoneNumber);
		mTextPhoneNumber.setVisibility(View.VISIBLE);
		mTextPhoneNumber.setText(mobile);

		// conNum is handed to the view, which calls checkedSuccess or checkedFail for each
		// finished pattern.
		mGestureContentView = new GestureContentView(this, true, conNum,
				new GestureDrawline.GestureCallBack() {

					@Override
					public void onGestureCodeInput(String inputCode) {
					}

					@Override
					public void checkedSuccess() {
						mGestureContentView.clearDrawlineState(0L);
						Toast.makeText(GestureVerifyActivity.this, "密码正确", 1000).show();
						GestureObserver.sendMsg(GestureObserver.login_id, "ValidationSuccess");
						finish();
					}

					@Override
					public void checkedFail() {
						// A wrong line stays on screen for 1300 ms before clearing, while a
						// correct one clears at once. gestureTime counts attempts left: it starts
						// at 5, so the first failure leaves 4 and shows the four-left tip. The
						// fifth failure reaches 0 and falls to the else branch, which sends
						// ValidationFail and finishes.
						mGestureContentView.clearDrawlineState(1300L);
						mTextTip.setVisibility(View.VISIBLE);
						gestureTime--;
						if (gestureTime == 4) {
							mTextTip.setText(Html
									.fromHtml("<font color='#c70c1e'>密码错误，还可以再输入4次</font>"));
						} else if (gestureTime == 3) {
							mTextTip.setText(Html
									.fromHtml("<font color='#c70c1e'>密码错误，还可以再输入3次</font>"));
						} else if (gestureTime == 2) {
							mTextTip.setText(Html
									.fromHtml("<font color='#c70c1e'>密码错误，还可以再输入2次</font>"));
						} else if (gestureTime == 1) {
							mTextTip.setText(Html
									.fromHtml("<font color='#c70c1e'>密码错误，还可以再输入1次</font>"));
						} else {
							mTextTip.setText(Html
									.fromHtml("<font color='#c70c1e'>密码错误,请重新登录</font>"));
							// The final failure goes to VenusActivity as event 24, not through
							// GestureObserver, so the verify callback only ever hears of success.
							VenusActivity.getInstance().nativesendeventstring(
									24, "ValidationFail");
							Animation shakeAnimation = AnimationUtils
									.loadAnimation(GestureVerifyActivity.this,
											R.anim.shake);
							mTextTip.startAnimation(shakeAnimation);
							finish();
							return;
						}
						Animation shakeAnimation = AnimationUtils.loadAnimation(
								GestureVerifyActivity.this, R.anim.shake);
						mTextTip.startAnimation(shakeAnimation);
					}
				});

		// 设置手势解锁显示到哪个布局里面
		mGestureContentView.setParentView(mGestureContainer);
	}

	/**
	 * 初始化点击，长按事件监听器
	 */
	private void setUpListeners() {
		mTextCancel.setOnClickListener(this);
		mTextForget.setOnClickListener(this);
		mTextOther.setOnClickListener(this);
	}

	/**
	 * 保护手机账户信息 用****代替部分手机账户
	 */
	private String getProtectedMobile(String phoneNumber) {
		// Needs at least 11 characters. It keeps the first three and characters 7 to 10 and masks
		// the four between, so 12345678901 gives 123****8901. Characters past the eleventh are
		// dropped, and shorter or null input yields an empty label.
		if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11)
			return "";
		StringBuilder builder = new StringBuilder();
		builder.append(phoneNumber.subSequence(0, 3));
		builder.append("****");
		builder.append(phoneNumber.subSequence(7, 11));
		return builder.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_cancel:
			finish();
			break;
		case R.id.text_forget_gesture:// 忘记手势密码:

			VenusActivity.getInstance().nativesendeventstring(24, "forgetPass");
			finish();

			break;
		case R.id.text_other_account:// 登录其他帐号
			VenusActivity.getInstance().nativesendeventstring(24, "switchAccount");
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first BACK event (repeat count 0) is consumed here and never reaches super; the
		// text links and a verification result are the ways this code closes the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// 按下BACK，同时没有重复
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Attempts left, starting at 5 for each new instance and decremented only in checkedFail.
	 */
	public int gestureTime = 5;

}

/*
 * Builds a GestureContentView in set mode and handles each finished code in onGestureCodeInput.
 * The first code is kept in mFirstPassword. A second, equal code goes to GestureObserver.sendMsg
 * and closes the screen. A different second code shows and shakes the warning tip and keeps the
 * first code. The reset button forgets the first code, so the next drawing starts over.
 */
package com.elmerex.video.gesture;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elmerex.activity.R;
import com.elmerex.video.gesture.widget.GestureContentView;
import com.elmerex.video.gesture.widget.GestureDrawline;

/**
 * Sets a lock pattern: the user draws it twice, and the same code twice goes to Lua's
 * setLockPattern callback.
 */
public class GestureEditActivity extends Activity implements View.OnClickListener {

	private GestureContentView mGestureContentView;
	private TextView mTextTip;
	private String mFirstPassword = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_edit);

		mTextTip = findViewById(R.id.text_tip);
		FrameLayout gestureContainer = findViewById(R.id.gesture_container);
		findViewById(R.id.back_arrow).setOnClickListener(this);
		findViewById(R.id.text_reset).setOnClickListener(this);

		// false selects set mode, so the empty password is never compared and only
		// onGestureCodeInput is called.
		mGestureContentView = new GestureContentView(this, false, "",
				new GestureDrawline.GestureCallBack() {

					@Override
					public void onGestureCodeInput(String inputCode) {
						if (mFirstPassword == null) {
							mFirstPassword = inputCode;
							mTextTip.setText(R.string.setup_gesture_pattern_again);
							// A delay of 0 still goes through postDelayed, so the lines clear on a
							// later pass of the main loop.
							mGestureContentView.clearDrawlineState(0L);
						} else if (inputCode.equals(mFirstPassword)) {
							GestureObserver.sendMsg(GestureObserver.Imessage_id, inputCode);
							mGestureContentView.clearDrawlineState(0L);
							finish();
						} else {
							mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>"
									+ getString(R.string.set_gesture_pattern) + "</font>"));
							mTextTip.startAnimation(AnimationUtils.loadAnimation(
									GestureEditActivity.this, R.anim.shake));
							// The mismatched path stays on screen for 1300 ms, and the draw line
							// takes no touches until it clears.
							mGestureContentView.clearDrawlineState(1300L);
						}
					}

					@Override
					public void checkedSuccess() {
					}

					@Override
					public void checkedFail() {
					}
				});
		mGestureContentView.setParentView(gestureContainer);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_arrow:
			finish();
			break;
		case R.id.text_reset:
			mFirstPassword = null;
			mTextTip.setText(R.string.setup_gesture_pattern);
			mGestureContentView.clearDrawlineState(0L);
			break;
		default:
			break;
		}
	}
}

/*
 * Draws a round level gauge on top of a background drawable. onFinishInflate() builds the paints
 * and path from the default drawable's size, so the view must be inflated from XML before
 * setPercent() is called. setPercent() switches to another background, picks a fill colour from
 * the level and clips a rectangle covering the filled part. onDraw() draws the clipped circle, the
 * percentage text and the background. Until setPercent() gets a value of 0 or more, only the
 * default background is drawn.
 */
package com.elmerex.homeplugin.suspension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.elmerex.activity.R;

public class FloatView extends View {

	/**
	 * Stores the displayed level, which is 100 minus the value given to setPercent, or -1 while
	 * nothing has been set.
	 */
	private int percent = DEFAULT_PERCENT;
	private static final int DEFAULT_PERCENT = -1;

	private Paint mPaint, mTextPaint;
	private int width, height;
	private Path path;

	private int color = 0xff49b126;

	private Drawable bgDrawable = getResources().getDrawable(
			R.drawable.float_bg_default);

	public FloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		width = bgDrawable.getIntrinsicWidth();
		height = bgDrawable.getIntrinsicHeight();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAlpha(0);
		mPaint.setColor(color);
		path = new Path();
		mTextPaint = new Paint();
		// The text size is a third of the drawable's width, so the label scales with the
		// background image.
		mTextPaint.setTextSize(width / 3);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setColor(0xffffffff);
		bgDrawable.setBounds(0, 0, width, height);
	}

	private int getTextHeight() {
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		return (int) Math.ceil(fm.bottom - fm.top);
	}

	public void setPercent(int percent) {
		if (percent > DEFAULT_PERCENT) {
			bgDrawable = getResources().getDrawable(R.drawable.float_bg);
			bgDrawable.setBounds(0, 0, width, height);

			// The input is inverted before display: 30 becomes 70, which is 50 or more and picks
			// the first colour; 60 becomes 40, the middle colour; 80 becomes 20, the last.
			percent = 100 - percent;
			if (percent >= 50) {
				color = 0xff78ff00;
			} else if (percent < 50 && percent >= 30) {
				color = 0xffffe639;
			} else {
				color = 0xffff2828;
			}
			mPaint.setColor(color);
			
			path.reset();
			// The clip rectangle starts (100 - percent)% down from the top, so a level of 70
			// starts at 0.3 * height and fills the bottom 70% of the circle.
			path.addRect(
					new RectF(0, (100 - percent) * height * 0.01f, width,
							height), Path.Direction.CCW);
			this.percent = percent;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The parent's measure specs are ignored; the size is the current background's intrinsic
		// size, which setPercent may change.
		setMeasuredDimension(bgDrawable.getIntrinsicWidth(),
				bgDrawable.getIntrinsicHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		System.out.println("##onDraw");

		if (percent != DEFAULT_PERCENT) {
			// save and restore limit the clip to the circle, so the text and background are not
			// cut off.
			canvas.save();
			if (!path.isEmpty())
				canvas.clipPath(path, Region.Op.INTERSECT);

			// 画圆形背景
			canvas.drawCircle(width / 2, height / 2, width / 2 - 5, mPaint);
			canvas.restore();
			
			// 画文字百分比
			canvas.drawText(percent + "%", width / 2, (height/2)+5, mTextPaint);
			
		}
		// The background is drawn last, on top of the filled circle and the text.
		bgDrawable.draw(canvas);
		super.onDraw(canvas);
	}

}

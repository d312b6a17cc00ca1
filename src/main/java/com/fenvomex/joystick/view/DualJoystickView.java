/*
 * Splits the view into two halves, each with a stick centered at a quarter or three quarters of
 * the width. Both sticks share one radius: the smaller of a quarter of the width and half the
 * height. Each stick keeps the pointer id that grabbed it, so MOVE events are routed by id, and a
 * finger that drifts into the other half stays on its own stick. move() clamps the offset to the
 * radius and scales it for the listener, while onDraw uses the stored pixel offsets and mAngleR.
 */
package com.fenvomex.joystick.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two sticks in one view: a finger in the left half drives the left stick, one in the right half
 * the right stick, both at once. A stick reports the finger's offset from its center scaled to
 * -range..range (tilt grows downward). The left image is drawn at the left handle; the right image
 * is drawn turned by the right stick's angle in degrees.
 */
public class DualJoystickView extends View {

	/**
	 * pointerId -1 means no finger holds the stick; dx and dy are the handle's offset in pixels,
	 * already clamped to the radius.
	 */
	private static class Stick {
		int range = 10;
		JoystickMovedListener listener;
		Bitmap bmp;
		boolean autoReturn = true;
		int pointerId = -1;
		float dx, dy;
	}

	private final Stick mLeft = new Stick();
	private final Stick mRight = new Stick();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private int mAngleR;

	public DualJoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovementRange(int left, int right) {
		mLeft.range = left;
		mRight.range = right;
	}

	public float getMovementRangeL() {
		return mLeft.range;
	}

	public float getMovementRangeR() {
		return mRight.range;
	}

	public void setOnJostickMovedListener(JoystickMovedListener left, JoystickMovedListener right) {
		mLeft.listener = left;
		mRight.listener = right;
	}

	public void setBmpL(Bitmap bmp) {
		mLeft.bmp = bmp;
		invalidate();
	}

	public void setBmpR(Bitmap bmp) {
		mRight.bmp = bmp;
		invalidate();
	}

	public void setAutoReturnToCenter(boolean left, boolean right) {
		mLeft.autoReturn = left;
		mRight.autoReturn = right;
	}

	/** Turns the right image to the given angle in degrees, as the tilt sensor steers. */
	public void setAngelR(int angle) {
		mAngleR = angle;
		invalidate();
	}

	private float centerX(Stick stick) {
		return stick == mLeft ? getWidth() / 4f : getWidth() * 3 / 4f;
	}

	private float radius() {
		// Floored at 1 so that move() never divides by zero while the view has no size yet.
		return Math.max(1, Math.min(getWidth() / 4f, getHeight() / 2f));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = event.getActionIndex();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			Stick stick = event.getX(index) < getWidth() / 2f ? mLeft : mRight;
			// A second finger landing on a stick that is already held is ignored.
			if (stick.pointerId == -1) {
				stick.pointerId = event.getPointerId(index);
				move(stick, event.getX(index), event.getY(index));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			for (Stick s : new Stick[] { mLeft, mRight }) {
				int i = s.pointerId == -1 ? -1 : event.findPointerIndex(s.pointerId);
				if (i >= 0)
					move(s, event.getX(i), event.getY(i));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			int id = event.getPointerId(index);
			// A lifted finger that holds neither stick releases nothing.
			release(mLeft.pointerId == id ? mLeft : mRight.pointerId == id ? mRight : null);
			break;
		case MotionEvent.ACTION_CANCEL:
			release(mLeft);
			release(mRight);
			break;
		}
		// Every event repaints and returns true, so the view keeps receiving the rest of the
		// gesture.
		invalidate();
		return true;
	}

	private void move(Stick stick, float x, float y) {
		float r = radius();
		float dx = x - centerX(stick);
		float dy = y - getHeight() / 2f;
		// In a 400 by 200 view the radius is 100. A right stick touch at (400, 0) gives dx 100, dy
		// -100 and length 141.4, clamped to (70.7, -70.7). With range 90 this gives pan
		// round(63.6) = 64 and tilt -64.
		float length = (float) Math.hypot(dx, dy);
		if (length > r) {
			dx = dx * r / length;
			dy = dy * r / length;
		}
		stick.dx = dx;
		stick.dy = dy;
		int pan = Math.round(dx / r * stick.range);
		int tilt = Math.round(dy / r * stick.range);
		if (stick == mRight)
			mAngleR = pan;
		if (stick.listener != null)
			stick.listener.OnMoved(pan, tilt);
	}

	private void release(Stick stick) {
		if (stick == null || stick.pointerId == -1)
			return;
		stick.pointerId = -1;
		// OnReleased always comes first; without autoReturn the handle stays where it was and
		// OnReturnedToCenter is not called.
		if (stick.listener != null)
			stick.listener.OnReleased();
		if (stick.autoReturn) {
			stick.dx = stick.dy = 0;
			if (stick == mRight)
				mAngleR = 0;
			if (stick.listener != null)
				stick.listener.OnReturnedToCenter();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getHeight() / 2f;
		if (mLeft.bmp != null)
			canvas.drawBitmap(mLeft.bmp, centerX(mLeft) + mLeft.dx - mLeft.bmp.getWidth() / 2f,
					cy + mLeft.dy - mLeft.bmp.getHeight() / 2f, mPaint);
		if (mRight.bmp != null) {
			float cx = centerX(mRight);
			canvas.save();
			canvas.rotate(mAngleR, cx, cy);
			// The right image stays at its stick's center and only turns; save and restore keep
			// the rotation off anything drawn later.
			canvas.drawBitmap(mRight.bmp, cx - mRight.bmp.getWidth() / 2f, cy - mRight.bmp.getHeight() / 2f, mPaint);
			canvas.restore();
		}
	}
}

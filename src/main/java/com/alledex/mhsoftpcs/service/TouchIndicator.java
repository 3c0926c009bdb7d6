/*
 * Draws a small animated marker over other apps, at a touch position, in a system overlay window.
 * show adds the ImageView once, initially invisible, and loads five frame bitmaps. showAt makes
 * the marker visible at a point, restarts at the first frame and pushes the layout. Repeated
 * advanceFrame calls step through the remaining frames and hide the marker after the last one. The
 * view and layout params are shared state that hide clears, so the other methods expect show to
 * have run first.
 */
package com.alledex.mhsoftpcs.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alledex.compat.WindowTypeCompat;
import com.alledex.mhsoftpcs.R;

public class TouchIndicator {
	private WindowManager.LayoutParams layoutParams = null;
	private ImageView imageView			  = null;
	private float	baseSize			  = 0.0f;
	private float	sizePercent			  = 0.0f;
	private float	speed				  = 0.0f;
	private boolean visible				  = false;
	private Point	touchPoint			  = null;
	
	int				frameIndex			  = 0;
	
	private final static int frameCount	  = 5;
	private Bitmap[] frames				  = null;
	
	public void setSize(float percent) {
		// Keeps the marker square. For example, a 1080x1920 display gives baseSize 1080, and 15
		// percent gives 162 pixels per side.
		layoutParams.width = (int)(baseSize / 100.0f * percent);
		layoutParams.height = layoutParams.width;
	}
	
	public void show(Context context, WindowManager windowManager, Point displaySize) {
		// Makes a repeated show a no-op while the overlay is attached.
		if(imageView != null || layoutParams != null) return;
		layoutParams = new WindowManager.LayoutParams(WindowTypeCompat.resolve(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
		imageView = new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		frames = new Bitmap[frameCount];
		frames[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.touch_point0);
		frames[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.touch_point1);
		frames[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.touch_point2);
		frames[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.touch_point3);
		frames[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.touch_point4);
		imageView.setImageBitmap(frames[0]);
		
		// The shorter display side is used so the size percentage means the same in either
		// orientation.
		baseSize = displaySize.x < displaySize.y ? displaySize.x : displaySize.y;
		speed = 5.0f;
		sizePercent = 15.0f;
		setSize(sizePercent);
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		windowManager.addView(imageView, layoutParams);
		// The view is attached hidden and only appears through showAt.
		setVisible(false);
	}
	
	public void moveTo(Point position) {
		// Centers the marker on the point. With width 162, a touch at (500,800) gives a top-left
		// of (419,719). This takes effect only after updateLayout.
		layoutParams.x = position.x - layoutParams.width / 2;
		layoutParams.y = position.y - layoutParams.height / 2;
	}
	
	public void hide(WindowManager windowManager) {
		if(windowManager == null || imageView == null) return;
		windowManager.removeView(imageView);
		imageView = null;
		layoutParams = null;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Shows the touch indicator and restarts the animation from the first frame.
	 * position: touch point coordinates
	 * returns true if the indicator was already visible
	 */
	public boolean showAt(WindowManager windowManager, Point position) {
		boolean wasVisible = visible;
		setVisible(true);
		frameIndex = 0;
		imageView.setImageBitmap(frames[frameIndex]);
		// Frame 0 is already displayed, so the next advanceFrame starts at frame 1.
		frameIndex++;
		touchPoint = position;
		moveTo(touchPoint);
		updateLayout(windowManager);
		return wasVisible;
	}
	
	//update indicator frame,if last frame has finished playing,hide indicator
	public boolean advanceFrame(WindowManager windowManager) {
		if(windowManager == null || imageView == null) return false;
		if(!visible) return false;
		// After showAt, four calls show frames 1 to 4 and return true. The fifth call resets the
		// index, hides the marker and returns false.
		if(frameIndex >= frameCount) {
			frameIndex = 0;
			setVisible(false);
			return false;
		} else {
			imageView.setImageBitmap(frames[frameIndex]);
			frameIndex++;
		}
		return true;
	}
	
	public void updateLayout(WindowManager windowManager) {
		// Applies pending position or size changes to the attached view.
		windowManager.updateViewLayout(imageView, layoutParams);
	}
}

/*
 * Draws the status-bar background drawable over the system-window insets around its children, as a
 * LinearLayout. It reads the same ScrimInsetsFrameLayout styled attribute as the frame-layout
 * version. fitSystemWindows stores the insets and triggers a redraw, and draw then fills the four
 * inset strips with the drawable.
 */
package cloud.torviria.abdulrahmansudais;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
	public interface OnInsetsCallback
	{
		
	}

	private Rect										lastInsets;
	
	/**
	 * A single Rect reused for all four strips in every draw call.
	 */
	private Rect										tempRect		= new Rect();
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
			int defStyleAttrs)
	{
		super(context, attrs, defStyleAttrs);
		initAttributes(context, attrs, defStyleAttrs);
	}
	
	private Drawable								statusBarBackground;
	
	private OnInsetsCallback											insetsCallback;
	
	private void initAttributes(Context context, AttributeSet attrs,
			int defStyleAttrs)
	{
		// Uses the ScrimInsetsFrameLayout styleable, so XML sets the statusBarBackground attribute
		// the same way for both layouts.
		TypedArray a														= context.obtainStyledAttributes(
				attrs, R.styleable.ScrimInsetsFrameLayout,
				defStyleAttrs, 0);
		if (a == null)
		{
			return;
		}
		
		statusBarBackground													= a.getDrawable(R.styleable.ScrimInsetsFrameLayout_statusBarBackground);
		
		a.recycle();
		
		// The view is drawn only once fitSystemWindows has run and found a drawable; before that
		// draw is skipped.
		setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		// Example: with width 720, height 1280, top inset 48 and bottom inset 0, the top strip is
		// (0,0,720,48) and the bottom strip (0,1280,720,1280) is empty.
		final int width	= getWidth();
		final int height	= getHeight();

		if (lastInsets != null
				&& statusBarBackground != null)
		{
			int sc = canvas.save();
			
			// The strips follow the scroll offset so they stay over the window edges instead of
			// scrolling with the children.
			canvas.translate(getScrollX(), getScrollY());
			
			// top
			tempRect.set(0, 0, width, lastInsets.top);
			statusBarBackground.setBounds(tempRect);
			statusBarBackground.draw(canvas);
			
			// bottom
			tempRect.set(0, height - lastInsets.bottom, width, height);
			statusBarBackground.setBounds(tempRect);
			statusBarBackground.draw(canvas);
			
			// left
			tempRect.set(0, lastInsets.top, lastInsets.left, height
					- lastInsets.bottom);
			statusBarBackground.setBounds(tempRect);
			statusBarBackground.draw(canvas);
			
			// right
			tempRect.set(width - lastInsets.right, lastInsets.top, width, height
					- lastInsets.bottom);
			statusBarBackground.setBounds(tempRect);
			statusBarBackground.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// A copy, so the caller may reuse its Rect without changing the stored insets.
		lastInsets															= new Rect(insets);
		setWillNotDraw(statusBarBackground == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Consumes the insets, so children do not receive them.
		return true;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		if (statusBarBackground != null)
		{
			statusBarBackground.setCallback(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if (statusBarBackground != null)
		{
			// Clearing the callback on detach means the drawable no longer invalidates this view
			// once it leaves the window.
			statusBarBackground.setCallback(null);
		}
	}
	
	public void setOnInsetsCallback(OnInsetsCallback callback)
	{
		insetsCallback														= callback;
	}
}

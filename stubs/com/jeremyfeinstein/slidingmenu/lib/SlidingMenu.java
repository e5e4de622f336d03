/*
 * Stand-in for the SlidingMenu library: a view holding a menu behind the content. Showing the
 * menu shifts the content right by the menu's width, uncovering the menu; showing the content
 * puts it back. A tap on the uncovered content or a swipe left closes the menu, and in
 * TOUCHMODE_FULLSCREEN a swipe right anywhere opens it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout
{
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int touchSlop;
	private int behindWidth;
	private float fadeDegree;
	private int touchModeAbove;
	private float downX;
	private float downY;
	private boolean closeOnUp;

	public SlidingMenu(Context context)
	{
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBehindWidth(getResources().getDisplayMetrics().widthPixels);
	}

	/**
	 * The content, shown above the menu.
	 */
	public void setContent(View view)
	{
		above.removeAllViews();
		above.addView(view);
	}

	/**
	 * The menu, kept behind the content; it fills the menu's width.
	 */
	public void setMenu(View view)
	{
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindWidth(int width)
	{
		behindWidth = width;
		behind.getLayoutParams().width = width;
		behind.requestLayout();
		if(isMenuShowing())
			above.setTranslationX(width);
	}

	/**
	 * The offset is the part of the content left visible beside the open menu.
	 */
	public void setBehindOffsetRes(int resId)
	{
		int offset = getResources().getDimensionPixelSize(resId);
		setBehindWidth(getResources().getDisplayMetrics().widthPixels - offset);
	}

	/**
	 * How much the content dims while the menu shows, from 0 (not at all) to 1.
	 */
	public void setFadeDegree(float degree)
	{
		fadeDegree = degree;
		if(isMenuShowing())
			above.setAlpha(1 - degree);
	}

	public void setTouchModeAbove(int mode)
	{
		touchModeAbove = mode;
	}

	public boolean isMenuShowing()
	{
		return behind.getVisibility() == View.VISIBLE;
	}

	public void showMenu()
	{
		behind.setVisibility(View.VISIBLE);
		above.setTranslationX(behindWidth);
		above.setAlpha(1 - fadeDegree);
	}

	/**
	 * Shows the content (closes the menu). The switch is immediate, animated or not.
	 */
	public void showContent(boolean animate)
	{
		behind.setVisibility(View.GONE);
		above.setTranslationX(0);
		above.setAlpha(1);
	}

	public void toggle()
	{
		if(isMenuShowing())
			showContent(true);
		else
			showMenu();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch(ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// A touch on the content beside the open menu belongs to the menu: it closes it.
			closeOnUp = isMenuShowing() && downX >= behindWidth;
			return closeOnUp;
		case MotionEvent.ACTION_MOVE:
			return swipe(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = ev.getActionMasked();
		if(action == MotionEvent.ACTION_MOVE)
			swipe(ev);
		if(action == MotionEvent.ACTION_UP && closeOnUp)
			showContent(true);
		if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			closeOnUp = false;
		return true;
	}

	/**
	 * A horizontal swipe since the touch went down: right opens the menu (TOUCHMODE_FULLSCREEN
	 * only), left closes it. Returns whether it opened or closed the menu.
	 */
	private boolean swipe(MotionEvent ev)
	{
		float dx = ev.getX() - downX;
		if(Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY))
			return false;
		if(dx > 0 && !isMenuShowing() && touchModeAbove == TOUCHMODE_FULLSCREEN)
		{
			showMenu();
			return true;
		}
		if(dx < 0 && isMenuShowing())
		{
			showContent(true);
			return true;
		}
		return false;
	}
}

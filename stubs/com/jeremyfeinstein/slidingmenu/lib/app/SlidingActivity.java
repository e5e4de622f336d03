/*
 * Stand-in for the SlidingMenu library's activity base: an Activity whose window holds a
 * SlidingMenu, with the layout given to setContentView as the content and the one given to
 * setBehindContentView as the menu behind it. Both are in the window as soon as either call returns.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends Activity
{
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
		attachMenu();
	}

	/**
	 * Sets the layout of the menu behind the content.
	 */
	public void setBehindContentView(int layoutResID)
	{
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
		attachMenu();
	}

	/**
	 * The sliding menu of this activity.
	 */
	public SlidingMenu getSlidingMenu()
	{
		return slidingMenu;
	}

	/**
	 * Opens the menu if it is closed, closes it if it is open.
	 */
	public void toggle()
	{
		slidingMenu.toggle();
	}

	private void attachMenu()
	{
		if(slidingMenu.getParent() == null)
			super.setContentView(slidingMenu);
	}
}

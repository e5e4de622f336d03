/*
 * Text view that uses Roboto-Regular.ttf from the app's assets, whichever constructor creates it.
 */
package com.talbebex.android;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TopTextView extends TextView 
{
	/**
	 * Shared by all instances; the first constructor call loads the font and later ones reuse it.
	 */
	public static Typeface robotoTypeface = null;
	public TopTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if(robotoTypeface==null)
		{
			robotoTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
		}
		
		setTypeface(robotoTypeface);
		
	}
	
	public TopTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if(robotoTypeface==null)
		{
			robotoTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
		}
		
		setTypeface(robotoTypeface);
		
	}
	
	public TopTextView(Context context) {
		super(context);
		if(robotoTypeface==null)
		{
			robotoTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
		}
		
		setTypeface(robotoTypeface);
	}

}

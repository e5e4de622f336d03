/*
 * Applies one thin Roboto typeface, loaded from the app's "Roboto-Thin.ttf" asset, to every
 * instance of this text view, whichever constructor the inflater or the code uses.
 */
package com.talbebex.android;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BottomTextView extends TextView {
	/**
	 * Shared by all instances: the first constructor call that finds it null loads the asset, and
	 * later calls reuse it.
	 */
	public static Typeface thinTypeface;
	public BottomTextView(Context context) {
		super(context);
		if(thinTypeface == null) {
			thinTypeface = Typeface.createFromAsset(context.getAssets(),"Roboto-Thin.ttf");
		}
		this.setTypeface(thinTypeface);
		
	}

	public BottomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(thinTypeface == null) {
			thinTypeface = Typeface.createFromAsset(context.getAssets(),"Roboto-Thin.ttf");
		}
		this.setTypeface(thinTypeface);
	}

	public BottomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(thinTypeface == null) {
			thinTypeface = Typeface.createFromAsset(context.getAssets(),"Roboto-Thin.ttf");
		}
		this.setTypeface(thinTypeface);
	}
}

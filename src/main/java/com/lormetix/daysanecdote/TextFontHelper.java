/*
 * Applies a custom typeface named in a view's XML attributes, loaded through TypefaceCache; views
 * without that attribute keep their typeface.
 */
package com.lormetix.daysanecdote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lormetix.common.TypefaceCache;

class TextFontHelper {

	static void applyFont(TextView tv, Context ctx, AttributeSet attrs) {
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFont);

		String font = typedArray.getString(0);
		loadTypeface(tv, font, ctx);

		// TypedArray instances are pooled and must be recycled after use.
		typedArray.recycle();
	}

	private static void loadTypeface(TextView tv, String font, Context ctx) {
		if (null == font) return;

		Typeface tf = TypefaceCache.loadTypeface(font, ctx);
		if (null != tf) tv.setTypeface(tf);
	}
}

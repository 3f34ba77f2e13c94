/*
 * Text view whose three constructors each pass the view, the context and any layout attributes to
 * TextFontHelper.applyFont to set its font.
 */
package com.lormetix.daysanecdote;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Customized TextView that applies a custom font.
 */
@SuppressWarnings("unused")
public class ExTextView extends AppCompatTextView {

	public ExTextView(Context context) {
		super(context);

		// A view created in code has no attribute set, so null is passed.
		TextFontHelper.applyFont(this, context, null);
	}

	public ExTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TextFontHelper.applyFont(this, context, attrs);
	}

	public ExTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TextFontHelper.applyFont(this, context, attrs);
	}
}

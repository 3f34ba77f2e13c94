/*
 * Shows toasts with a custom layout and keeps the last one in a static field, so each new toast
 * cancels the one before it.
 */
package com.lormetix.daysanecdote;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Show custom toasts, cancelling the previously shown one.
 */

class ToastHelper {
	/**
	 * Shared by both methods, so only the newest toast stays visible.
	 */
	private static Toast currentToast;

	static void showToast(Context ctx, String text, int length) {
		if (null != currentToast) {
			currentToast.cancel();
			currentToast = null;
		}

		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.toast, null);
		currentToast = new Toast(ctx);
		currentToast.setView(view);
		currentToast.setDuration(length);
		TextView tv = view.findViewById(R.id.textToast);
		tv.setText(text);
		currentToast.show();
	}

	static void showToastWithGravity(Context ctx, String text, int length, int gravity) {
		if (null != currentToast) {
			currentToast.cancel();
			currentToast = null;
		}

		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.toast, null);
		currentToast = new Toast(ctx);
		currentToast.setView(view);
		currentToast.setDuration(length);
		int xOffs = 0;
		// Only exact matches count: START shifts the toast 50 pixels left and END 50 right, while
		// anything else, including START combined with BOTTOM, gets no x offset. The y offset is
		// 200 in every case.
		if (gravity == Gravity.START) xOffs = -50;
		else if (gravity == Gravity.END) xOffs = 50;
		currentToast.setGravity(gravity, xOffs, 200);
		TextView tv = view.findViewById(R.id.textToast);
		tv.setText(text);
		currentToast.show();
	}
}

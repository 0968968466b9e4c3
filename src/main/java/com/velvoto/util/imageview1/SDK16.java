/*
 * Runs a runnable on the given view's next animation frame, with the lint check for newer-API
 * calls suppressed.
 */
package com.velvoto.util.imageview1;

import android.annotation.SuppressLint;
import android.view.View;

@SuppressLint("NewApi")
public class SDK16 
{
	public static void postOnAnimation(View view, Runnable r) {
		view.postOnAnimation(r);
	}
}

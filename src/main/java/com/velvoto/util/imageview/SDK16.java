package com.velvoto.util.imageview;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * Wrapper for the API 16 {@link View#postOnAnimation(Runnable)} call.
 */
@SuppressLint("NewApi")
public class SDK16 {
    /**
     * Call only on API 16 or newer. Older devices lack this method.
     */
    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}

/*
 * Stand-in of the umeng update SDK's UmengUpdateAgent (the SDK cannot be had; there is no update server).
 * update() always answers "no update" (status 1) to the listener, on the main thread.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static UmengUpdateListener sListener;

	/** No update is ever found, so the network kind does not matter. */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/** No update is ever found, so there is nothing to pop up. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void update(Context context) {
		final UmengUpdateListener listener = sListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(1, new UpdateResponse());
			}
		});
	}

	/** Only called for status 0, which update() never answers. */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}

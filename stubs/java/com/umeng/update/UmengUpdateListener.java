/*
 * Stand-in of the umeng update SDK's listener (the SDK cannot be had).
 * Status codes as in the SDK: 0 update, 1 no update, 2 no wifi, 3 timeout.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}

/*
 * Stand-in of the umeng update SDK's UpdateResponse (the SDK cannot be had): the newer version that the update
 * stand-in (UmengUpdateAgent) found.
 */
package com.umeng.update;

public class UpdateResponse {
	public String versionName;
	public String updateLog;
	public String downloadUrl;
}

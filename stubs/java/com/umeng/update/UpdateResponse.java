/*
 * Stand-in of the umeng update SDK's UpdateResponse (the SDK cannot be had).
 * The app only passes it on; the stand-in never has an update to describe.
 */
package com.umeng.update;

public class UpdateResponse {
}

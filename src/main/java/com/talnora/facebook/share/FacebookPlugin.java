/*
 * Reports, through two boolean queries, whether picture sharing by URL or by screen capture is
 * allowed.
 */
package com.talnora.facebook.share;

public interface FacebookPlugin {

	 boolean allowPicWithUrl();
	 boolean allowPicWithScreen();
}

package com.talnora.core.tools;

import android.content.Context;

/**
 * Looks up the app's resources by name.
 */
public class EfunResourceUtil {

	/** The id of the app's string resource of that name, or 0 when there is none. */
	public static int findStringIdByName(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}

// Stand-in for the BugSense crash-reporting library, which no registry serves: it reports nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
	public static void initAndStartSession(Context context, String apiKey) {
	}
}

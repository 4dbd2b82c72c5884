/*
 * Stand-in for the ProBtn ad button library (not served by any registry). Only the members the
 * app calls; it shows no ad button.
 */
package ru.welrizo.ProBtn;

import android.app.Activity;

public final class ProBtn {

	private ProBtn() {
	}

	public static void disableOldAndroids(boolean disable) {
	}

	public static void open(Activity activity) {
	}

	public static void onActivityCreated() {
	}

	public static void onActivityResumed(Activity activity) {
	}

	public static void onActivityPaused() {
	}

	public static void onActivityDestroyed(Activity activity) {
	}
}

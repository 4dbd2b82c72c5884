/*
 * Holds the app's pink highlight color and a helper that colors part of a SpannableString.
 */
package com.welrizo.raintv;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class TextUtil {
	
	static int RAINCOLOR = Color.parseColor("#FD6C95");
	
	/**
	 * Colors only the first occurrence of what and leaves out unchanged when it is absent.
	 */
	static void highlight(SpannableString out, String what, int color) {
		String whole = out.toString();
		int posStart = whole.indexOf(what);
		if (posStart>=0) {
			int posEnd = posStart + what.length();
			ForegroundColorSpan fcs = new ForegroundColorSpan(color);
			out.setSpan(fcs, posStart, posEnd, 0);
		}
	}
}

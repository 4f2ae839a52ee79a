package com.meldetec.musikinstrumenindia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources read from a context's theme. */
public final class ThemeUtils {

	/** The colour a theme attribute holds (directly or through a colour resource). */
	public static int getAttributeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The resource id a theme attribute refers to; 0 when the theme does not set it. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour. */
	public static int getActiveColor(Context themed) {
		return getAttributeColor(themed, android.R.attr.textColorPrimary);
	}

	/** The active colour dimmed by the theme's disabled alpha. */
	public static int getInactiveColor(Context themed, int activeColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}

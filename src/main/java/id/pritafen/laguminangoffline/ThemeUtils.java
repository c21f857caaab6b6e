/*
 * Resolves single theme attributes. Each lookup obtains a one-element TypedArray for the attribute
 * and recycles it in a finally block, so the array goes back even when the read throws. The colour
 * lookups all go through getColor and differ only in the attribute and the fallback.
 */
package id.pritafen.laguminangoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the resource an attribute of the context's theme points to, or 0.
     */
    public static int getThemeRes(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Returns the fallback 0 when the attribute is unset or is not a resource reference.
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Returns a context drawn with the theme laid over the context's own.
     */
    public static Context themedContext(Context context, int themeRes) {
        // The wrapper applies the given theme on top of the base context's theme. Resources and
        // system services still come from the base context.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Returns the colour an attribute of the context's theme names, or -1 when it names none.
     */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, -1);
    }

    /**
     * The theme's primary text colour (-1 when unset): the colour drawn on the toolbar.
     */
    public static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The theme's secondary text colour, or fallback when unset.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Returns the fallback when the attribute is missing from the theme.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}

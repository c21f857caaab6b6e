/*
 * Answers which source the share text names when nothing plays. There is only one source, at index
 * 0, and its name is the application label, so getDefault ignores its context and getName ignores
 * its index.
 */
package id.pritafen.laguminangoffline;

import android.content.Context;

/**
 * The source named in the share text when no track plays. This app has a single source: itself.
 */
public final class SourceUtils {

    private SourceUtils() {
    }

    /**
     * Returns the index of the default source (0, the app).
     */
    public static int getDefault(Context context) {
        return 0;
    }

    /**
     * Returns the name of the source: the app's label.
     */
    public static String getName(Context context, int source) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

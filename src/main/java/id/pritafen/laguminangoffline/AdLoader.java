/*
 * Ad hooks for the screens: load only hides the given ad container, refresh does nothing, and the
 * private constructor keeps the class from being instantiated.
 */
package id.pritafen.laguminangoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which this build cannot reach: it loads no ads and only hides the
 * ad container.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        // A null layout is ignored, so a screen without an ad area can still call load.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}

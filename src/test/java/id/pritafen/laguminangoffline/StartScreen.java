/*
 * Shows what the app displays at launch: start resolves the requested screen among the manifest's
 * launcher activities, runs it through setup and the Host, and lays it out at 480x800. print then
 * walks the view tree and writes the visible texts and image buttons to standard output. The run
 * fails only when no launcher activity's class name ends with the requested name.
 */
package id.pritafen.laguminangoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: `mvn -q test -Dtest=StartScreen -Dscreen=Audio416175` finds the screen among the
 * manifest's launcher activities, starts it, lays it out and prints what it shows. Not a test of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // Without -Dscreen, Audio415101 is used.
        String screen = System.getProperty("screen", "Audio415101");
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            // Matching the suffix after a dot lets a simple class name pick its activity; the
            // first match is started and the method returns.
            if (info.activityInfo.name.endsWith("." + screen)) {
                Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                // This is a copy of the launcher intent made explicit with the resolved package
                // and class name.
                Activity activity = Robolectric.buildActivity(cls, new Intent(launcher).setClassName(
                        info.activityInfo.packageName, info.activityInfo.name)).setup().visible().get();
                host.run();
                View root = activity.getWindow().getDecorView();
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 480, 800);
                System.out.println("Screen: " + activity.getTitle());
                print(root, "  ");
                return;
            }
        }
        throw new AssertionError("No launcher activity named " + screen);
    }

    /** Prints each shown text and each shown button of the view tree. */
    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // App resource ids lie above 0x7f000000, so framework ids and NO_ID are printed without a
        // name.
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        // A TextView with empty text prints nothing; an ImageButton prints its content
        // description, which shows as "null" when it has none.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (id != null ? id + ": " : "") + ((TextView) view).getText());
        } else if (view instanceof android.widget.ImageButton) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            // Children keep the parent's indent, so the output is a flat list in tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

/*
 * Shared lifecycle for the app's screens. onCreate installs the subclass's content view and sets
 * up the action bar. onPostCreate reads the toolbar theme's primary colour and hands it to
 * onToolbarSwatchReady, and onStart posts a single onDelayedAdLoad to the main thread. Subclasses
 * supply their layout and the flags that decide whether the action bar shows and whether Up is
 * offered. Up goes through ParentHelper, which walks getParentClassNamesArray() and picks the
 * first class the package manager resolves. That class is then started with CLEAR_TOP and this
 * screen is finished.
 */
package id.pritafen.laguminangoffline;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content view, the action bar title and Up, reports the action bar
 * colour once it is known and asks for the delayed ad once the screen has started.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * An instance field, so a restart after onStop does not post a second ad request; a recreated
     * activity, as after rotation, starts with false again.
     */
    private boolean delayedAdLoadPosted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before getSupportActionBar, so whatever the subclass sets up along with its
        // layout is in place; getSupportActionBar may still return null, as it does under a theme
        // without an action bar.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A disabled toolbar hides the bar even when a parent is reachable, so Up is enabled
            // only when the toolbar is shown and isParentReachable is true.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated are there to be coloured.
     * The background is the toolbar's colorPrimary; -1 as text colour lets the screen take its
     * colours from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A resId of 0 is treated as no toolbar theme, and colorPrimary is then read from the
        // activity's own theme.
        int resId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        int background = ThemeUtils.getThemeColor(resId != 0 ? ThemeUtils.themedContext(this, resId) : this,
                R.attr.colorPrimary);
        onToolbarSwatchReady(background, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted once, so the ad is asked for after the first start has finished.
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // Posting to the main looper defers the call until the current message, which includes
            // the rest of the start sequence, has finished; the isFinishing check skips the ad
            // when finish() was called in between.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Routes the framework callback to the three-argument overload, so subclasses override a
        // single hook.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * The screens inflate their own menu and then call this.
     *
     * @param inflated unused here: both screens pass false
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the first reachable parent screen named by getParentClassNamesArray().
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Home/Up item is handled here, and only when the subclass says a parent is
        // reachable; if no parent class resolves, the item falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP brings back an existing instance of the parent in this task and
                // removes the screens above it, instead of stacking a new copy; finish() then
                // removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The window title; AppCompat shows it in the action bar.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called once after the screen has started.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the action bar colour is known; -1 means none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Fully qualified class names in order of preference; findParent tries them in this order and
     * takes the first that resolves.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Consulted in onCreate for the Up arrow and again on every Up press.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Finds whether a parent screen of an activity can be reached.
     */
    public static class ParentHelper {

        /**
         * @param style the UI style of the screen ("material"); every parent here shares it
         * @return true when a class named by getParentClassNamesArray() is an activity of this app
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first class name in getParentClassNamesArray() that resolves to an
         * activity of this app, or null.
         */
        static String findParent(AndromoActivity activity) {
            // Each name is checked with resolveActivity against this app's package, so a class
            // that is not declared as an activity is skipped rather than failing at launch; with
            // names A and B where only B is declared, B is returned.
            for (String name : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return name;
                }
            }
            return null;
        }
    }
}

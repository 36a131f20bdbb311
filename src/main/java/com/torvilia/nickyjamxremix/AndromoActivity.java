package com.torvilia.nickyjamxremix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the screens. onCreate lets the screen set its content view, then makes the layout's
 * toolbar the action bar. Once the screen's own onCreate has run, onToolbarSwatchReady hands it
 * the toolbar colors of the theme.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to a parent screen: one of the classes named by its
     * getParentClassNamesArray() is an activity of this app, and the screen is not itself one of
     * them (the classes named there are the top-level screens).
     */
    public static class ActivityParentChecker {

        public ActivityParentChecker() {
        }

        /** navigationStyle is the caller's navigation style; every style has the same parents. */
        public boolean check(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            String className = activity.getClass().getName();
            for (String parent : parents) {
                if (parent.equals(className)) {
                    return false;
                }
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String parent : parents) {
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, parent), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; try the next one.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /** Runs after the screen's onCreate, so the views it inflated there can be colored. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int foregroundColor = -1;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledTheme(this, toolbarTheme));
        }
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), foregroundColor);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends the screen's onCreateOptionsMenu(Menu). The base has no items, so none are added. */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The screens reload their ad here; the base has none. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's content view; the layout has a Toolbar with id toolbar. */
    protected abstract void setContentView();

    /** The toolbar background and text colors; -1 means none. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}

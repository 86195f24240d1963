package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content layout; once the subclass has built its
 * views, the theme's toolbar colour is handed to onColorsChanged.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * A value computed once and kept.
     */
    static final class FlagCache {
        boolean computed;
        boolean value;
    }

    protected abstract String getActivityTitle();

    protected abstract String getCategory();

    public abstract String[] getActivityClasses();

    protected abstract boolean isAdEnabled();

    protected abstract void setContentLayout();

    /**
     * A colour of -1 means "not given".
     */
    protected void onColorsChanged(int backgroundColor, int headerTextColor) {
    }

    /**
     * Adds the options every screen shares; there are none, so the menu shows as the subclass
     * built it.
     */
    protected boolean populateOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
    }

    /**
     * Runs after the subclass's onCreate, so the controls it inflated take the toolbar colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        onColorsChanged(toolbarTheme != 0 ? ThemeUtils.getThemeColor(this, toolbarTheme) : -1, -1);
    }
}

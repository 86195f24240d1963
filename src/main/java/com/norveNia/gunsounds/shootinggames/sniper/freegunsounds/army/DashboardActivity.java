package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

/**
 * Base of the dashboard screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}

/*
 * Abstract base that adds list item click handling to DashboardActivity; subclasses supply
 * onItemClick.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}

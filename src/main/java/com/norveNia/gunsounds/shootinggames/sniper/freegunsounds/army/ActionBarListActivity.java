/*
 * Abstract base that adds list item click handling to AndromoActivity; subclasses supply
 * onItemClick.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}

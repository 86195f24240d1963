package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * The empty body means this fragment adds nothing when a() is called.
	 */
	@Override
	public final void a()
	{
	}
}

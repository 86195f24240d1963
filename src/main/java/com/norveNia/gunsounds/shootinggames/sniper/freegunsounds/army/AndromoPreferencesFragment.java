package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * The empty body means this fragment adds no preferences when it is created.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}
}

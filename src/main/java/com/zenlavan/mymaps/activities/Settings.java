/*
 * Preference screen built entirely from the settings XML resource; the deprecated call it needs is
 * why the warning is suppressed.
 */
package com.zenlavan.mymaps.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zenlavan.mymaps.R;

/**
 * Shows the preferences of res/xml/settings.xml; About opens from its preference's intent.
 */
public class Settings extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}

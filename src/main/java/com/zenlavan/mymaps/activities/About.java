/*
 * Shows the about screen in a light or dark dialog style picked from the dark-theme preference,
 * which defaults to light when unset; setupTheme runs before super.onCreate and setContentView so
 * the chosen theme styles the inflated views.
 */
package com.zenlavan.mymaps.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenlavan.mymaps.R;

public class About extends Activity
{

	public void onCreate(Bundle savedInstanceState)
	{
		setupTheme();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}

	private void setupTheme()
	{
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		final boolean darkTheme = sharedPreferences.getBoolean(getString(R.string.SETTINGS_KEY_DARK_THEME), false);

		if (darkTheme)
		{
			setTheme(R.style.MyDarkDialog);
			Log.d("MyMaps", "Dark theme");
		}
		else
		{
			setTheme(R.style.MyLightDialog);
			Log.d("MyMaps", "Light theme");
		}
	}
}

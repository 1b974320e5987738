/*
 * Shows the settings screen described by the preferenze XML resource; PreferenceActivity loads and
 * saves each value into the default shared preferences itself.
 */
package it.ixlera.android.scopa;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preferenze lette dal gioco: nomi dei giocatori, velocita' e rotazione delle carte.
 */
public class PreferenzeActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferenze);
	}
}

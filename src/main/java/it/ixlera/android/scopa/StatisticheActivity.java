/*
 * Shows overall match totals and percentages, then hosts the four per-type history lists as tabs.
 * The totals come from three preference counters, which are summed into the games played. The
 * percentages are derived from those counters, guarding against a zero total. Each tab embeds one
 * of the history activities through an Intent, and the first tab added is selected at the end.
 */
package it.ixlera.android.scopa;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

public class StatisticheActivity extends TabActivity {

	public static String TAG = "StatisticheActivity";

	protected ScopaApplication app;

	private TextView tvGiocate, tvVittorie, tvPareggi, tvSconfitte,
	    tvPercVittorie, tvPercPareggi, tvPercSconfitte;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistiche);

		app = ScopaApplication.getInstance();

		inizializzaUI();
	}

	private void inizializzaUI() {
		// imposto lo sfondo prescelto
		View sfondo = findViewById(R.id.layoutSfondoStatistiche);
		// The background view must be found after setContentView, since it lives in the
		// statistiche layout.
		app.setSfondoView(sfondo);

		tvGiocate = (TextView) findViewById(R.id.tvGiocate);
		tvVittorie = (TextView) findViewById(R.id.tvVittorie);
		tvPareggi = (TextView) findViewById(R.id.tvPareggi);
		tvSconfitte = (TextView) findViewById(R.id.tvSconfitte);

		// Each counter defaults to 0 when the preference was never stored, so a fresh install
		// shows zeros everywhere.
		int vinte = app.prefs.getInt(ScopaApplication.PREF_VITTORIE, 0);
		int pareggi = app.prefs.getInt(ScopaApplication.PREF_PAREGGI, 0);
		int perse = app.prefs.getInt(ScopaApplication.PREF_SCONFITTE, 0);
		int giocate = vinte + pareggi + perse;

		// The ints are turned into strings first, because TextView.setText with a bare int treats
		// it as a string resource id.
		tvGiocate.setText("" + giocate);
		tvVittorie.setText("" + vinte);
		tvPareggi.setText("" + pareggi);
		tvSconfitte.setText("" + perse);

		tvPercVittorie = (TextView) findViewById(R.id.tvPercVittorie);
		tvPercPareggi = (TextView) findViewById(R.id.tvPercPareggi);
		tvPercSconfitte = (TextView) findViewById(R.id.tvPercSconfitte);

		int percVinte = 0;
		int percPerse = 0;
		int percPareggi = 0;

		if (giocate != 0) {
			// Wins are rounded half up and losses half down, so the two never both round up, and
			// draws take the remainder: the three shown values sum to 100 and none is negative.
			// For example, 1 win, 1 draw and 1 loss give 33, 34 and 33; 1 win and 7 losses 13, 0, 87.
			percVinte = (int) Math.round((vinte * 100) / (giocate * 1.0));
			percPerse = (int) Math.ceil((perse * 100) / (giocate * 1.0) - 0.5);

			percPareggi = (100 - percVinte - percPerse);

			tvPercVittorie.setText(percVinte + " %");
			tvPercPareggi.setText(percPareggi + " %");
			tvPercSconfitte.setText(percPerse + " %");
		} else { // c'è una possibile divisione per 0
			tvPercVittorie.setText("0 %");
			tvPercPareggi.setText("0 %");
			tvPercSconfitte.setText("0 %");
		}

		// getTabHost finds the TabHost inside the layout set by setContentView, so that call must
		// come first.
		TabHost tabHost = getTabHost();

		// Tab vs Android
		Intent intentVsAndroid = new Intent().setClass(this, StatVsAndroidActivity.class);

		// The tag passed to newTabSpec identifies the tab, while the indicator text is what the
		// user sees on it.
		TabHost.TabSpec tabSpecVsAndroid = tabHost
		    .newTabSpec("vsAndroid")
		    .setIndicator("vs Android")
		    .setContent(intentVsAndroid);
		tabHost.addTab(tabSpecVsAndroid);

		// Tab vs 1
		Intent intentVs1 = new Intent().setClass(this, StatVs1Activity.class);

		TabHost.TabSpec tabSpecVs1 = tabHost
		    .newTabSpec("vs1")
		    .setIndicator("vs 1")
		    .setContent(intentVs1);
		tabHost.addTab(tabSpecVs1);

		// Tab vs BT
		Intent intentVsBT = new Intent().setClass(this, StatVsBTActivity.class);

		TabHost.TabSpec tabSpecVsBT = tabHost
		    .newTabSpec("vsBT")
		    .setIndicator("vs Bluetooth")
		    .setContent(intentVsBT);
		tabHost.addTab(tabSpecVsBT);

		// Tab vs Web
		Intent intentVsWeb = new Intent().setClass(this, StatVsWebActivity.class);

		TabHost.TabSpec tabSpecVsWeb = tabHost
		    .newTabSpec("vsWeb")
		    .setIndicator("vs Internet")
		    .setContent(intentVsWeb);
		tabHost.addTab(tabSpecVsWeb);

		// Index 0 is the first tab added, the vs Android list.
		tabHost.setCurrentTab(0);
	}
}

/*
 * Routes each entry of the home screen to the screen for that way of playing, or to statistics,
 * info or preferences, all handled by one click listener that dispatches on the view id. The
 * entries for same-device, Bluetooth and internet play first record the game type on the shared
 * application object, so the screen started next finds it there. The same-device entry also builds
 * a fresh table and controller before the table screen starts.
 */
package it.ixlera.android.scopa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.ixlera.android.scopa.vsandroid.ManageVsAndroidActivity;
import it.ixlera.android.scopa.web.ManageWebActivity;

/**
 * Schermata iniziale: una voce per ogni modo di giocare, piu' statistiche, info e preferenze.
 */
public class HomeActivity extends Activity implements View.OnClickListener {
	public static String TAG = "HomeActivity";

	protected ScopaApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		app = ScopaApplication.getInstance();
		// The application object is looked up once here and kept in app, which onClick writes to
		// before starting the next screen.
		app.setSfondoView(findViewById(R.id.layoutSfondoHome));

		int[] voci = { R.id.tvVsAndroid, R.id.tvVs1, R.id.tvVsBT, R.id.tvVsWeb,
				R.id.tvStatistiche, R.id.tvInfo, R.id.tvPreferenze };
		// Every entry shares this one listener, so a new entry needs both its id here and a case
		// in onClick.
		for (int id : voci)
			findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvVsAndroid:
				// ManageVsAndroidActivity imposta da se' il tipo di partita al Play
				startActivity(new Intent(this, ManageVsAndroidActivity.class));
				break;
			case R.id.tvVs1:
				// Type, table and controller are all set on the shared application object before
				// the table screen is started, in that order.
				app.tipoPartita = ScopaApplication.GIOCA_VS_1;
				app.creaNuovoTavolo(null);
				app.controllerTavolo = new GestoreTavolo();
				startActivity(new Intent(this, TavoloGraficoActivity.class));
				break;
			case R.id.tvVsBT:
				app.tipoPartita = ScopaApplication.GIOCA_VS_BLUETOOTH;
				startActivity(new Intent(this, ManageBTActivity.class));
				break;
			case R.id.tvVsWeb:
				app.tipoPartita = ScopaApplication.GIOCA_VS_INTERNET;
				startActivity(new Intent(this, ManageWebActivity.class));
				break;
			case R.id.tvStatistiche:
				startActivity(new Intent(this, StatisticheActivity.class));
				break;
			case R.id.tvInfo:
				startActivity(new Intent(this, InfoActivity.class));
				break;
			case R.id.tvPreferenze:
				startActivity(new Intent(this, PreferenzeActivity.class));
				break;
		}
	}
}

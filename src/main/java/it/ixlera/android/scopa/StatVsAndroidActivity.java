/*
 * Shows the saved games of the match type GIOCA_VS_ANDROID as a ranked list. The shared database
 * adapter is opened only for the query, and every row is copied into a StatistichePartitaRow. The
 * cursor and the database are then closed, and the list is bound to the ListView through a
 * StatisticheAdapter.
 */
package it.ixlera.android.scopa;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class StatVsAndroidActivity extends Activity {

	public static String TAG = "StatVsAndroidActivity";

	protected ScopaApplication app;
	private ListView listStatistiche;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat_vs_android);

		app = ScopaApplication.getInstance();

		inizializzaUI();
	}

	private void inizializzaUI() {
		ArrayList<StatistichePartitaRow> lista = new ArrayList<StatistichePartitaRow>();

		app.db.open();
		// tipo partita 1: 1 vs Android
		Cursor cursor = app.db.getAllEntriesPerTipo(ScopaApplication.GIOCA_VS_ANDROID);
		if (cursor.moveToFirst()) {
			int cont = 0;
			do {
				StatistichePartitaRow row = new StatistichePartitaRow();

				row.rank = ++cont;
				row.nome = cursor.getString(ScopaDBAdapter.NOME_COLUMN);
				row.punti = cursor.getInt(ScopaDBAdapter.PUNTI_COLUMN);
				row.durata = cursor.getLong(ScopaDBAdapter.DURATA_COLUMN);
				row.giorno = cursor.getLong(ScopaDBAdapter.GIORNO_COLUMN);
				row.avversario = cursor.getString(ScopaDBAdapter.AVVERSARIO_COLUMN);

				lista.add(row);
			} while (cursor.moveToNext());
		}

		// The cursor is closed before app.db.close(), and every value is already copied into
		// lista, so the adapter needs no open database.
		cursor.close();
		app.db.close();

		// creo un adapter per collegare la lista con la view
		int layout = R.layout.statistiche_row;
		int layoutControlID = R.id.tvRank;

		// Rows use statistiche_row rather than statistiche_row_vs_1, the row layout the other
		// three history tabs pass.
		StatisticheAdapter adapter = new StatisticheAdapter(
		    this,
		    layout,
		    layoutControlID,
		    lista);

		listStatistiche = (ListView) findViewById(R.id.listStatistiche);
		listStatistiche.setAdapter(adapter);
	}
}

/*
 * Fills the history tab for the match type GIOCA_VS_INTERNET. The rows for that type come from the
 * shared database adapter, sorted by points descending and then by duration. They are numbered
 * from 1 in that order and copied into StatistichePartitaRow objects. Cursor and database are
 * closed before the list is bound to the ListView through a StatisticheAdapter.
 */
package it.ixlera.android.scopa;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class StatVsWebActivity extends Activity {

	public static String TAG = "StatVsWebActivity";

	protected ScopaApplication app;
	private ListView listStatistiche;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat_vs_1);

		app = ScopaApplication.getInstance();

		inizializzaUI();
	}

	private void inizializzaUI() {
		ArrayList<StatistichePartitaRow> lista = new ArrayList<StatistichePartitaRow>();

		app.db.open();
		// tipo partita 4: multiplayer via web
		Cursor cursor = app.db.getAllEntriesPerTipo(ScopaApplication.GIOCA_VS_INTERNET);
		// An empty result skips the loop and leaves lista empty.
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

		cursor.close();
		app.db.close();

		// creo un adapter per collegare la lista con la view
		int layout = R.layout.statistiche_row_vs_1;
		int layoutControlID = R.id.tvRank;

		StatisticheAdapter adapter = new StatisticheAdapter(
		    this,
		    layout,
		    layoutControlID,
		    lista);

		// findViewById searches the stat_vs_1 layout set in onCreate, so setContentView must run
		// before inizializzaUI or this lookup finds nothing.
		listStatistiche = (ListView) findViewById(R.id.listStatistiche);
		listStatistiche.setAdapter(adapter);
	}
}

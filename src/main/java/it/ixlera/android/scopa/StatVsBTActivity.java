/*
 * Lists the stored games of the match type GIOCA_VS_BLUETOOTH, ranked in query order: highest
 * points first, then shortest duration. inizializzaUI opens app.db, walks the filtered cursor into
 * StatistichePartitaRow objects and closes cursor and database. It then hands the list and the
 * statistiche_row_vs_1 row layout to a StatisticheAdapter for the ListView.
 */
package it.ixlera.android.scopa;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class StatVsBTActivity extends Activity {

	public static String TAG = "StatVsBTActivity";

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
		// tipo partita 3: Bluetooth
		Cursor cursor = app.db.getAllEntriesPerTipo(ScopaApplication.GIOCA_VS_BLUETOOTH);
		if (cursor.moveToFirst()) {
			int cont = 0;
			do {
				StatistichePartitaRow row = new StatistichePartitaRow();

				// cont starts at 0 and is pre-incremented, so the first row gets rank 1.
				row.rank = ++cont;
				// Only name, points, duration, date and opponent are copied; the opponent's points
				// and the match type stay unset on the row.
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

		listStatistiche = (ListView) findViewById(R.id.listStatistiche);
		listStatistiche.setAdapter(adapter);
	}
}

/*
 * Checks the statistics screens. These cover the summary counts and percentages read from the win,
 * draw and loss preferences, the four tabs and the activity each one holds, and each tab's list of
 * stored games. Games are written through the application's ScopaDBAdapter, and one row's date is
 * then moved back with a direct SQL update. Each list is measured, laid out and idled so its rows
 * exist as child views before their text is read.
 */
package it.ixlera.android.scopa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class StatisticheTest {

	private static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Stores one game of the given mode through the app's own adapter; returns its row id. */
	private static long salva(String nome, int punti, String avversario, long durata, int tipo) {
		// The points argument goes into nScope, the only score field set here, and the lists later
		// show that number as the game's points.
		Giocatore g = new Giocatore(nome);
		g.punteggio.nScope = punti;
		Giocatore a = new Giocatore(avversario);
		ScopaDBAdapter db = ScopaApplication.getInstance().db;
		// The database is opened and closed around each insert, so the helper leaves no connection
		// open.
		db.open();
		long id = db.insertEntry(g, a, durata, tipo);
		db.close();
		return id;
	}

	private static ListView lista(Class<? extends Activity> schermata) {
		Activity a = Robolectric.buildActivity(schermata).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.listStatistiche);
		// A ListView creates no child views until it is measured and laid out, and getChildAt
		// would return null without this.
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 1920);
		// Runs anything posted to the main looper during setup or layout before rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		return lv;
	}

	@Test
	public void riepilogoDallePreferenzeEQuattroSchede() {
		ScopaApplication.getInstance().prefs.edit().putInt(ScopaApplication.PREF_VITTORIE, 1)
				.putInt(ScopaApplication.PREF_PAREGGI, 1).putInt(ScopaApplication.PREF_SCONFITTE, 1).commit();
		StatisticheActivity s = Robolectric.buildActivity(StatisticheActivity.class).setup().get();
		View root = s.getWindow().getDecorView();

		// 1 win + 1 draw + 1 loss = 3 games played.
		assertEquals("3", testo(root, R.id.tvGiocate));
		assertEquals("1", testo(root, R.id.tvVittorie));
		assertEquals("1", testo(root, R.id.tvPareggi));
		assertEquals("1", testo(root, R.id.tvSconfitte));
		assertEquals("33 %", testo(root, R.id.tvPercVittorie));
		// The three percentages are 33, 34 and 33, which add up to 100 with the extra point on
		// draws.
		assertEquals("34 %", testo(root, R.id.tvPercPareggi));
		assertEquals("33 %", testo(root, R.id.tvPercSconfitte));

		ShadowTabHost tabs = shadowOf(s.getTabHost());
		String[] tag = { "vsAndroid", "vs1", "vsBT", "vsWeb" };
		Class<?>[] schede = { StatVsAndroidActivity.class, StatVs1Activity.class,
				StatVsBTActivity.class, StatVsWebActivity.class };
		for (int i = 0; i < 4; i++) {
			TabHost.TabSpec spec = tabs.getSpecByTag(tag[i]);
			assertEquals(schede[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// The vsAndroid tab is the one selected when the screen opens.
		assertEquals("vsAndroid", s.getTabHost().getCurrentTabTag());
	}

	@Test
	public void ogniSchedaElencaLePartiteDelSuoModoPerPunti() {
		salva("Anna", 5, "Android", 125000, ScopaApplication.GIOCA_VS_ANDROID);
		salva("Anna", 11, "Android", 300000, ScopaApplication.GIOCA_VS_ANDROID);
		salva("Bruno", 11, "Android", 200000, ScopaApplication.GIOCA_VS_ANDROID);
		long vecchia = salva("Carla", 7, "Dario", 61000, ScopaApplication.GIOCA_VS_1);
		salva("Elena", 3, "Fabio (tab)", 90000, ScopaApplication.GIOCA_VS_BLUETOOTH);
		salva("Gino", 9, "Ida", 45000, ScopaApplication.GIOCA_VS_INTERNET);

		// a game of a year ago shows its date, not "today"
		SQLiteDatabase sql = ScopaApplication.getInstance().openOrCreateDatabase("scopa_partite.db", 0, null);
		ContentValues giorno = new ContentValues();
		// One year in milliseconds is 365 × 24 × 3600 × 1000 = 31,536,000,000, past int range; the
		// long literal keeps the product exact.
		giorno.put(ScopaDBAdapter.KEY_GIORNO, System.currentTimeMillis() - 365L * 24 * 3600 * 1000);
		// Only the returned row is changed, so the other games keep today's date.
		sql.update("storicoPartite", giorno, ScopaDBAdapter.KEY_ID + " = ?", new String[] { "" + vecchia });
		sql.close();

		// vs Android: most points first, on equal points the shorter game first
		ListView lv = lista(StatVsAndroidActivity.class);
		// Only the three vs-Android games appear here; the others are listed in their own tabs.
		assertEquals(3, lv.getAdapter().getCount());
		View primo = lv.getChildAt(0);
		assertEquals("1", testo(primo, R.id.tvRank));
		// Two games have 11 points, so the one of 200000 ms ranks above the one of 300000 ms, and
		// the 5-point game comes third.
		assertEquals("Bruno", testo(primo, R.id.tvNome));
		assertEquals("Android", testo(primo, R.id.tvAvversario));
		assertEquals("11", testo(primo, R.id.tvPunti));
		// 200000 ms is 3 min 20 s; the 125000 ms game below shows 2' 05", with the seconds padded
		// to two digits.
		assertEquals("3' 20\"", testo(primo, R.id.tvTempo));
		assertEquals("Today", testo(primo, R.id.tvGiorno));
		assertEquals("Anna", testo(lv.getChildAt(1), R.id.tvNome));
		assertEquals("3", testo(lv.getChildAt(2), R.id.tvRank));
		assertEquals("2' 05\"", testo(lv.getChildAt(2), R.id.tvTempo));

		lv = lista(StatVs1Activity.class);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Dario", testo(lv.getChildAt(0), R.id.tvAvversario));
		// 61000 ms shows as 1' 01".
		assertEquals("1' 01\"", testo(lv.getChildAt(0), R.id.tvTempo));
		assertNotEquals("Today", testo(lv.getChildAt(0), R.id.tvGiorno));

		lv = lista(StatVsBTActivity.class);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Fabio (tab)", testo(lv.getChildAt(0), R.id.tvAvversario));

		lv = lista(StatVsWebActivity.class);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Gino", testo(lv.getChildAt(0), R.id.tvNome));
		assertEquals("9", testo(lv.getChildAt(0), R.id.tvPunti));
	}
}

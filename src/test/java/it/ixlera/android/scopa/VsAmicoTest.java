/*
 * Plays the two-players-on-one-device mode end to end. The table screen is opened from the intent
 * the home screen starts. Accelerometer events tilt the device so one hand shows, and clicks on
 * that hand play cards while the game's own thread moves the table's FSM on. The inclina and
 * aspetta helpers idle the main looper only while holding the table's lock, and aspetta polls
 * until a condition on the state or the end dialog holds. The ShowDialogComeAndroid shadow lets
 * the end dialog's score views be read as on a device.
 */
package it.ixlera.android.scopa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import it.ixlera.android.scopa.Tavolo.FSM;

/**
 * Home, "vs a friend": two players on one device, the hands shown by tilting it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShowDialogComeAndroid.class)
public class VsAmicoTest {

	private final ScopaApplication app = ScopaApplication.getInstance();
	private final SensorManager sensori = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * A shadow-made accelerometer that apriVsAmico registers with the sensor manager.
	 */
	private final Sensor accelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void senzaAnimazioniRimaste() {
		// animations a game left running in an earlier test would hold back this one's (the looper's reset drops their next frame)
		ValueAnimator.clearAllAnimations();
	}

	/** Home, voce "vs amico", poi il tavolo che la voce apre, su un dispositivo con accelerometro. */
	private TavoloGraficoActivity apriVsAmico() {
		app.tempoDiVerifica = 10;
		app.prefs.edit().putString("PREF_NOME_G1", "Anna").putString("PREF_NOME_G2", "Bruno").commit();
		// Added before the home and table screens are built, so the device has an accelerometer
		// when they start.
		shadowOf(sensori).addSensor(accelerometro);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.tvVs1).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The table is built from the very intent the home click started, so it launches as it
		// would from the home screen.
		return Robolectric.buildActivity(TavoloGraficoActivity.class, intent).setup().get();
	}

	/** Il dispositivo inclinato: x > 8 verso il giocatore 1, x < -8 verso il giocatore 2. */
	private void inclina(float x) {
		shadowOf(sensori).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometro, new float[] { x, 0f, 0f }).setTimestamp(1).build(), accelerometro);
		// the activity reads the tilt at most every second; the game's thread, which changes the
		// table under its lock, waits meanwhile, as the redraw would otherwise read a table in flux
		synchronized (app.tavolo) {
			// 1100 ms covers the one-second reading interval with a margin.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		}
	}

	/** Attende (al massimo un minuto) che il thread della partita e le animazioni arrivino a cond. */
	private void aspetta(Callable<Boolean> cond) throws Exception {
		// The deadline is 60000 ms of wall-clock time; each round advances the looper 50 ms under
		// the lock, then sleeps 10 ms outside it so the game thread can take the lock and move on.
		for (long fine = System.currentTimeMillis() + 60000; !cond.call() && System.currentTimeMillis() < fine; ) {
			synchronized (app.tavolo) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			Thread.sleep(10);
		}
		// The condition is checked once more after the loop, so one that turned true in the last
		// round still passes; otherwise the message carries the table's state.
		if (!cond.call()) fail("attesa scaduta, stato " + app.tavolo.getStato());
	}

	private boolean fineMostrata() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the end dialog has tvPuntiG1, which tells it apart from other dialogs such as the
		// help.
		return d != null && d.isShowing() && d.findViewById(R.id.tvPuntiG1) != null;
	}

	private ImageView[] mano(TavoloGraficoActivity a, boolean primo) {
		int[] id = primo ? new int[] { R.id.cGiocatore1, R.id.cGiocatore2, R.id.cGiocatore3 }
				: new int[] { R.id.cAvversario1, R.id.cAvversario2, R.id.cAvversario3 };
		return new ImageView[] { (ImageView) a.findViewById(id[0]), (ImageView) a.findViewById(id[1]), (ImageView) a.findViewById(id[2]) };
	}

	/** Chi e' di mano guarda la sua mano, tocca la carta in pos e rimette il dispositivo in piano. */
	private void gioca(TavoloGraficoActivity a, Tavolo t, int pos) {
		// The hand used is whoever is giocatoreDiMano at this moment, read before the tilt.
		boolean primo = t.giocatoreDiMano == t.giocatore;
		ImageView carta = mano(a, primo)[pos];
		inclina(primo ? 9.5f : -9.5f);
		// After the tilt the slot shows the card's own drawable, so the hand is visible.
		assertSame(t.getCarta(t.giocatoreDiMano, pos).img, carta.getDrawable());
		carta.performClick();
		// The click moves the FSM to VERIFICA_MANO at once, before the game thread takes it
		// further.
		assertTrue(t.isStato(FSM.VERIFICA_MANO));
		inclina(0f);
	}

	@Test
	public void unaPartitaInteraPoiLaSeguente() throws Exception {
		TavoloGraficoActivity a = apriVsAmico();
		Tavolo t = app.tavolo;
		assertEquals("Anna", ((TextView) a.findViewById(R.id.tvNomeG)).getText().toString());
		assertEquals("Bruno", ((TextView) a.findViewById(R.id.tvNomeA)).getText().toString());

		int giocate = 0;
		while (true) {
			// Each turn waits until someone is to play or the end dialog is showing.
			aspetta(() -> t.isStato(FSM.DI_MANO) || fineMostrata());
			if (fineMostrata()) break;
			shadowOf(Looper.getMainLooper()).idle();
			boolean primo = t.giocatoreDiMano == t.giocatore;
			int pos = 0;
			while (t.getCarta(t.giocatoreDiMano, pos) == null) pos++;
			// in piano nessuno vede le carte e toccarle non gioca
			for (boolean chi : new boolean[] { true, false })
				for (int i = 0; i < 3; i++)
					if (t.getCarta(chi ? t.giocatore : t.avversario, i) != null)
						assertNotSame(t.getCarta(chi ? t.giocatore : t.avversario, i).img, mano(a, chi)[i].getDrawable());
			// A click while the device is flat must leave the state at DI_MANO, with no card
			// played.
			mano(a, primo)[pos].performClick();
			assertTrue(t.isStato(FSM.DI_MANO));
			gioca(a, t, pos);
			giocate++;
		}
		// Every card but the 4 first dealt to the table is played from a hand, one per turn: 40 −
		// 4 = 36.
		assertEquals(40 - 4, giocate);

		AlertDialog fine = (AlertDialog) ShadowDialog.getLatestDialog();
		int p1 = Integer.parseInt(((TextView) fine.findViewById(R.id.tvPuntiG1)).getText().toString());
		int p2 = Integer.parseInt(((TextView) fine.findViewById(R.id.tvPuntiG2)).getText().toString());
		assertEquals("Anna", ((TextView) fine.findViewById(R.id.tvG1)).getText().toString());
		assertEquals("Bruno", ((TextView) fine.findViewById(R.id.tvG2)).getText().toString());
		// Exactly one result preference must be 1, chosen by comparing the two scores read from
		// the dialog, from the first player's side.
		assertEquals(1, app.prefs.getInt(p1 > p2 ? "PREF_VITTORIE" : p1 == p2 ? "PREF_PAREGGI" : "PREF_SCONFITTE", 0));

		// la partita nella scheda "vs 1" delle statistiche
		StatVs1Activity stat = Robolectric.buildActivity(StatVs1Activity.class).setup().get();
		ListView lista = (ListView) stat.findViewById(R.id.listStatistiche);
		assertEquals(1, lista.getAdapter().getCount());
		StatistichePartitaRow riga = (StatistichePartitaRow) lista.getAdapter().getItem(0);
		// The stored row names the winner as nome, or the first player on a draw, and holds the
		// higher score.
		assertEquals(p1 >= p2 ? "Anna" : "Bruno", riga.nome);
		assertEquals(p1 >= p2 ? "Bruno" : "Anna", riga.avversario);
		assertEquals(Math.max(p1, p2), riga.punti);

		// OK: subito la partita seguente sullo stesso schermo
		fine.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertNotSame(t, app.tavolo);
		aspetta(() -> app.tavolo.isStato(FSM.DI_MANO));
		assertEquals(4, app.tavolo.numCarteSulTavolo());
		assertEquals(3, app.tavolo.giocatore.numCarte());
		assertEquals(3, app.tavolo.avversario.numCarte());
	}

	/** L'ultima carta prende tutto il tavolo: non resta nulla per l'ultima presa, la partita finisce. */
	@Test
	public void ultimaPresaCheSvuotaIlTavolo() throws Exception {
		TavoloGraficoActivity a = apriVsAmico();
		Tavolo t = app.tavolo;
		aspetta(() -> t.isStato(FSM.DI_MANO));
		// fine del mazzo: a chi e' di mano resta un cinque, sul tavolo solo un cinque
		t.mazzo.mazzoPerPartita.clear();
		for (Giocatore g : new Giocatore[] { t.giocatore, t.avversario })
			for (int i = 0; i < 3; i++)
				g.giocaCarta(null, i);
		// Iterating a copy keeps the loop independent of changes rimuoviDalBanco makes to the
		// table.
		for (Carta c : new ArrayList<Carta>(t.getCarteBanco()))
			t.rimuoviDalBanco(c);
		t.aggiungiAlBanco(null, t.mazzo.getCarta(5, "coppe"));
		t.giocatoreDiMano.pescaCarta(t.mazzo.getCarta(5, "spade"));

		gioca(a, t, 0);
		aspetta(this::fineMostrata);
	}

	@Test
	public void aiutoEIndietro() {
		TavoloGraficoActivity a = apriVsAmico();
		a.findViewById(R.id.imgVS1Help).performClick();
		AlertDialog aiuto = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(aiuto.isShowing());
		// The help dialog's title is the istruzioni string.
		assertEquals(a.getString(R.string.istruzioni), shadowOf(aiuto).getTitle().toString());
		aiuto.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(aiuto.isShowing());

		// Back on the table screen finishes the activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}

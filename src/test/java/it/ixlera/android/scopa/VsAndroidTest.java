/*
 * Drives whole games against the app's own opponent under Robolectric. gioca opens the level
 * screen once, taps a level row and Play, and builds the table activity from the intent Play
 * started for result. The game runs on the table controller's own thread while the test idles the
 * main looper in slices (aspetta), tapping the first visible card in the player's hand whenever
 * the table enables the player. Results that would reach the level screen through onActivityResult
 * are handed over with receiveResult. Speed and timing values are set before each test, and the
 * controller is cancelled after it so no game thread lives on.
 */
package it.ixlera.android.scopa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import it.ixlera.android.scopa.vsandroid.ManageVsAndroidActivity;
import it.ixlera.android.scopa.web.WebServerConnection;

/**
 * Games against Android from the vs-Android screen: Play, the player's taps on their cards, the
 * end dialog and what is stored, a restart from the table's menu, Back as an interruption, and
 * the menu's other items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShowDialogComeAndroid.class)
public class VsAndroidTest {

	/** Keeps the interruptions the game reports instead of posting them. */
	static class ConnessioneRegistrata extends WebServerConnection {
		/**
		 * How many times the game reported an interruption through this connection; the Back test
		 * expects exactly 1.
		 */
		int interruzioni;

		ConnessioneRegistrata(Context context) {
			super(context);
		}

		/**
		 * Only counts and never calls the superclass, so the report goes nowhere.
		 */
		@Override
		public void sendInterruzionePartitaVsAndroid() {
			interruzioni++;
		}
	}

	private ScopaApplication app;
	/**
	 * Built on the first gioca call and reused by later calls, so a second game starts from the
	 * same screen that received the first game's result.
	 */
	private ManageVsAndroidActivity scelta;
	/**
	 * The intent of the last table opened; receiveResult needs it to match the request Play made.
	 */
	private Intent perIlTavolo;

	@Before
	public void veloce() {
		// animations a game left running in an earlier test would hold back this one's (the looper's reset drops their next frame)
		ValueAnimator.clearAllAnimations();
		app = ScopaApplication.getInstance();
		// Written before any screen is built, so the level screen and the table read these values
		// when they start.
		app.prefs.edit().putString("PREF_VELOCITA", "V3").commit();
		app.tempoDiRagionamentoGiocata = 0;
		app.tempoDiVerifica = 0;
	}

	@After
	public void fermaLaPartita() {
		// Null when no table was ever opened; otherwise its game thread is stopped so it cannot
		// keep playing into the next test.
		if (app.controllerTavolo != null) app.controllerTavolo.cancel();
	}

	/** On the vs-Android screen: taps the level's row and Play, then opens the table Play asks for. */
	private TavoloGraficoActivity gioca(int rigaLivello) {
		if (scelta == null) scelta = Robolectric.buildActivity(ManageVsAndroidActivity.class).setup().get();
		scelta.findViewById(rigaLivello).performClick();
		scelta.findViewById(R.id.tvPlay).performClick();
		// getNextStartedActivityForResult takes the recorded start off Robolectric's list, so each
		// call reads the table this Play click asked for.
		perIlTavolo = shadowOf(scelta).getNextStartedActivityForResult().intent;
		assertEquals(TavoloGraficoActivity.class.getName(), perIlTavolo.getComponent().getClassName());
		// Robolectric does not start the table by itself; it is built with the same intent and
		// taken through create, start and resume.
		return Robolectric.buildActivity(TavoloGraficoActivity.class, perIlTavolo).setup().get();
	}

	/** Idles the main looper with time until the condition holds, for at most 60 s. */
	private void aspetta(BooleanSupplier condizione) throws InterruptedException {
		// The limit is wall-clock time, while idleFor only moves the looper's own clock.
		long limite = System.currentTimeMillis() + 60000;
		while (!condizione.getAsBoolean()) {
			// Fails with the table's state in the message when 60 s pass.
			assertTrue("the game stopped in " + app.tavolo.getStato(), System.currentTimeMillis() < limite);
			// Each turn moves the looper's clock 100 ms so posted delays fire, and the short sleep
			// lets the controller thread run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(1);
		}
	}

	private boolean tocca() {
		// True while the table waits for the player's card.
		return app.tavolo.isAbilitato(app.tavolo.giocatore);
	}

	/** Taps one of the player's shown cards whenever it is their turn, until the condition holds. */
	private void giocaFinche(TavoloGraficoActivity t, BooleanSupplier fine) throws InterruptedException {
		aspetta(() -> {
			// The end condition is checked before any tap, so no card is tapped once it holds.
			if (fine.getAsBoolean()) return true;
			if (tocca()) toccaUnaCarta(t);
			return false;
		});
	}

	/** Once the screen is up to date, taps the first card shown in the player's hand. */
	public static void toccaUnaCarta(TavoloGraficoActivity t) {
		// Running pending main-thread work first makes the card views' visibility match the latest
		// deal.
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] { R.id.cGiocatore1, R.id.cGiocatore2, R.id.cGiocatore3 }) {
			View carta = t.findViewById(id);
			// Played slots are not visible, so the first visible one is a card still in hand; with
			// none visible nothing is tapped.
			if (carta.getVisibility() == View.VISIBLE) {
				carta.performClick();
				break;
			}
		}
	}

	private AlertDialog giocaFinoAllaFine(TavoloGraficoActivity t) throws InterruptedException {
		// The end dialog is the first AlertDialog a game shows, so any latest alert means the game
		// is over.
		giocaFinche(t, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private int righeVsAndroid() {
		// The database is opened and closed around this one query of the stored vs-Android games.
		app.db.open();
		Cursor c = app.db.getAllEntriesPerTipo(ScopaApplication.GIOCA_VS_ANDROID);
		int n = c.getCount();
		c.close();
		app.db.close();
		return n;
	}

	private static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void unaPartitaFacileFinoAlRisultatoPoiUnaSeconda() throws Exception {
		TavoloGraficoActivity t = gioca(R.id.linearAvv0);
		AlertDialog fine = giocaFinoAllaFine(t);

		assertTrue(fine.isShowing());
		Punteggio g = app.tavolo.giocatore.punteggio, a = app.tavolo.avversario.punteggio;
		// Every one of the 40 cards ends in one of the two piles.
		assertEquals(40, g.nCarte + a.nCarte);
		assertEquals("" + g.getPunti(), testo(fine.getWindow().getDecorView(), R.id.tvPuntiG1));
		assertEquals("" + a.getPunti(), testo(fine.getWindow().getDecorView(), R.id.tvPuntiG2));
		assertEquals("" + g.nScope, testo(fine.getWindow().getDecorView(), R.id.tvScopeG1));
		assertEquals("" + a.nCarte, testo(fine.getWindow().getDecorView(), R.id.tvCarteG2));
		// The outcome view follows the scores: 7 to 4 must show tvHaiVinto, 5 to 5 tvPareggio, 4
		// to 7 tvHaiPerso.
		int esito = g.getPunti() > a.getPunti() ? R.id.tvHaiVinto : g.getPunti() == a.getPunti() ? R.id.tvPareggio : R.id.tvHaiPerso;
		assertEquals(View.VISIBLE, fine.findViewById(esito).getVisibility());

		assertEquals(1, righeVsAndroid());
		// The same outcome picks the counter key: a win raises PREF_VITTORIE and MY_EASY_VITTORIE
		// to 1, the latter because row linearAvv0 is the easy level.
		String chiave = g.getPunti() > a.getPunti() ? "VITTORIE" : g.getPunti() == a.getPunti() ? "PAREGGI" : "SCONFITTE";
		assertEquals(1, app.prefs.getInt("PREF_" + chiave, 0));
		assertEquals(1, app.prefs.getInt("MY_EASY_" + chiave, 0));

		// OK on the end dialog must finish the table.
		fine.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(t.isFinishing());
		// The level screen gets the table's result code by hand; its easy row must then show the
		// stored win and loss totals.
		shadowOf(scelta).receiveResult(perIlTavolo, shadowOf(t).getResultCode(), null);
		assertEquals("" + app.prefs.getInt("MY_EASY_VITTORIE", 0), testo(scelta.getWindow().getDecorView(), R.id.tvVitt0));
		assertEquals("" + app.prefs.getInt("MY_EASY_SCONFITTE", 0), testo(scelta.getWindow().getDecorView(), R.id.tvSconf0));
		// the free app, after a game against the easy level, shows its sponsored apps
		assertEquals(AppSponsorActivity.class.getName(), shadowOf(scelta).getNextStartedActivity().getComponent().getClassName());

		Tavolo primo = app.tavolo;
		gioca(R.id.linearAvv0);
		// Play builds a new Tavolo for the second game rather than reusing the finished one.
		assertNotSame(primo, app.tavolo);
		// Android leads the second game, then it is the player's turn
		aspetta(this::tocca);
		assertEquals(3, app.tavolo.giocatore.numCarte());
	}

	@Test
	public void lUltimaCartaCheSvuotaIlTavoloChiudeLaPartita() throws Exception {
		TavoloGraficoActivity t = gioca(R.id.linearAvv1);
		aspetta(this::tocca);
		// the end of a game set up where the player leads: their last card, on the table only a
		// card of its value, Android's hand and the deck empty, every other card already taken
		Tavolo tv = app.tavolo;
		// ultima stays in the player's hand; everything else is collected into prese.
		Carta ultima = tv.giocatore.getCarta(0);
		ArrayList<Carta> prese = new ArrayList<>();
		for (Carta c : tv.getCarteBanco()) if (c != null) prese.add(c);
		for (Carta c : prese) tv.rimuoviDalBanco(c);
		// The player's two other cards are set aside and their slots emptied, leaving only ultima.
		for (int i = 1; i < 3; i++) prese.add(tv.giocatore.getCarta(i));
		tv.giocatore.giocaCarta(null, 1);
		tv.giocatore.giocaCarta(null, 2);
		for (Carta c : tv.avversario.getCarte()) {
			prese.add(c);
			// Android's cards leave its hand through the same call with position -1.
			tv.avversario.giocaCarta(c, -1);
		}
		while (tv.mazzo.hasCarte()) prese.add(tv.mazzo.pesca());
		// With the deck drained as well, prese holds all 39 cards but ultima; one of ultima's
		// number is moved back to the table, leaving 38.
		Carta stessoValore = prese.stream().filter(c -> c.num == ultima.num).findFirst().get();
		prese.remove(stessoValore);
		tv.aggiungiAlBanco(null, stessoValore);
		// The 38 are recorded as one take; ultima then takes the last table card, and the player's
		// pile reaches the 40 the dialog must show.
		tv.effettuaPresa(new Presa(null, prese));
		// The screen is refreshed from the altered table before any tap.
		t.updateResultsInUi();

		AlertDialog fine = giocaFinoAllaFine(t);
		assertTrue(fine.isShowing());
		assertEquals("40", testo(fine.getWindow().getDecorView(), R.id.tvCarteG1));
	}

	@Test
	public void ricominciaPrimaDellaPrimaPresaFermaLaVecchiaEFinisceLaNuova() throws Exception {
		TavoloGraficoActivity t = gioca(R.id.linearAvv2);
		// the player leads the first game: nobody has taken anything yet
		aspetta(this::tocca);
		// The restart comes before any take; the test then expects only one stored game.
		assertNull(app.tavolo.giocatoreUltimaPresa);
		Thread vecchio = app.controllerTavolo.controllerTavolo;
		Tavolo vecchioTavolo = app.tavolo;

		shadowOf(t).clickMenuItem(R.id.optRicomincia);
		// The old controller thread has 5 s to end after the restart.
		vecchio.join(5000);
		assertFalse(vecchio.isAlive());
		assertNotSame(vecchioTavolo, app.tavolo);

		AlertDialog fine = giocaFinoAllaFine(t);
		assertTrue(fine.isShowing());
		// One row: the new game, not the one restarted.
		assertEquals(1, righeVsAndroid());
	}

	@Test
	public void indietroConMenoDi25CarteNelMazzoContaUnaInterruzione() throws Exception {
		scelta = Robolectric.buildActivity(ManageVsAndroidActivity.class).setup().get();
		ConnessioneRegistrata connessione = new ConnessioneRegistrata(scelta);
		TavoloGraficoActivity t = gioca(R.id.linearAvv1);
		// The controller exists only once the table is up, so the connection is swapped after
		// gioca.
		app.controllerTavolo.setWebServerConnection(connessione);
		// Plays until the deck holds fewer than 25 cards and it is again the player's turn.
		giocaFinche(t, () -> app.tavolo.mazzo.size() < 25 && tocca());

		t.onBackPressed();
		assertTrue(t.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
		// Row linearAvv1 is the medium level, so the medium counter rises and the connection gets
		// one report.
		assertEquals(1, app.prefs.getInt("MY_MEDIUM_INTERRUZIONI", 0));
		assertEquals(1, connessione.interruzioni);
	}

	@Test
	public void ilMenuDelTavoloApreStatisticheInfoEHome() {
		TavoloGraficoActivity t = gioca(R.id.linearAvv1);
		Menu menu = new RoboMenu(t);
		// Called directly on a RoboMenu so items can be picked without an action bar.
		t.onCreateOptionsMenu(menu);
		assertEquals(4, menu.size());

		t.onOptionsItemSelected(menu.findItem(R.id.optStat));
		assertEquals(StatisticheActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		t.onOptionsItemSelected(menu.findItem(R.id.optInfo));
		assertEquals(InfoActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		// Statistics and info open over the table; only Home finishes it.
		assertFalse(t.isFinishing());
		t.onOptionsItemSelected(menu.findItem(R.id.optHome));
		assertEquals(HomeActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		assertTrue(t.isFinishing());
	}
}

/*
 * Plays whole Internet games between this device's screens and Luigi, a second client driven from
 * the test, both talking to a ServerStandIn. Luigi speaks the app's tab-separated message protocol
 * directly: when he deals he keeps the deck and deals each hand, otherwise he follows the deals
 * Mario's device sends. He plays the lowest card in hand whenever Mario's table shows his turn.
 * Mario's side goes from Home to the Internet list, challenges or answers, and taps his first card
 * in turn. attendi drives the main looper and the background threads together, while tavolo and
 * ritorno perform the activity switches Robolectric leaves undone. Other tests cover refusals,
 * interruptions, a lost connection and cancelled readers.
 */
package it.ixlera.android.scopa.web;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import com.nineoldandroids.animation.ValueAnimator;

import it.ixlera.android.scopa.Carta;
import it.ixlera.android.scopa.GlobalParam;
import it.ixlera.android.scopa.HomeActivity;
import it.ixlera.android.scopa.Mazzo;
import it.ixlera.android.scopa.PresaScopaLiscia;
import it.ixlera.android.scopa.R;
import it.ixlera.android.scopa.ScopaApplication;
import it.ixlera.android.scopa.ShowDialogComeAndroid;
import it.ixlera.android.scopa.Tavolo.FSM;
import it.ixlera.android.scopa.TavoloGraficoActivity;
import it.ixlera.android.scopa.TavoloScopaLiscia;
import it.ixlera.android.scopa.VsAndroidTest;
import it.ixlera.android.scopa.server.ServerStandIn;

/**
 * Whole games over the Internet through the game server stand-in (on 127.0.0.1): Mario is this
 * device, from Home's "Internet" entry; Luigi is a second client of the stand-in, scripted here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShowDialogComeAndroid.class)
public class PartitaWebTest {


	private ServerStandIn server;
	private ScopaApplication app;
	/**
	 * This device's id as WebServerConnection computes it; every message to Mario is addressed to
	 * it.
	 */
	private String io;
	private Luigi luigi;
	/**
	 * The list screen's controller, kept so tests can pause, stop and restart it around each
	 * table.
	 */
	private ActivityController<ManageWebActivity> schermo;
	private ManageWebActivity web;
	/**
	 * The intent of the table in play; ritorno hands the result back with it.
	 */
	private Intent perIlTavolo;

	@Before
	public void avvia() throws Exception {
		server = new ServerStandIn(0);
		server.start();
		app = ScopaApplication.getInstance();
		app.prefs.edit().putString("PREF_SERVER", server.getBaseUrl()).putString("PREF_NOME_G1", "Mario").commit();
		// the app's own delays, as the server could set them: the play channel is read every 0.3 s
		// (real time), requests every second (looper time), the random search calls every 0.5 s
		GlobalParam.getInstance().setInt(GlobalParam.GBL_INT_DELAY_NEXT_READ_MSG, 300);
		GlobalParam.getInstance().setInt(GlobalParam.GBL_INT_DELAY_CHECK_REQUEST_TO_PLAY, 1000);
		GlobalParam.getInstance().setInt(GlobalParam.GBL_INT_DELAY_NEXT_SEARCH_WIFI, 500);
		GlobalParam.getInstance().setInt(GlobalParam.GBL_INT_DELAY_NEXT_SEARCH_3G, 500);
		app.tempoDiVerifica = 100;
		// animations an earlier test left running would never get another frame, and stall this one
		ValueAnimator.clearAllAnimations();
		// Luigi logs in before any screen opens, so the list shows him as its only player.
		io = new WebServerConnection(app).MY_ANDROID_ID;
		luigi = new Luigi();
		luigi.accedi();
	}

	@After
	public void ferma() {
		// The game and reading threads end before the server they poll is stopped.
		if (app.controllerTavolo != null) app.controllerTavolo.cancel();
		if (web != null && web.activeRWP != null) web.activeRWP.cancelThreads();
		server.stop();
	}

	@Test
	public void sfidaDallaListaEPartitaIntera() throws Exception {
		apriInternet();
		ListView lista = web.findViewById(R.id.listGiocatoriWeb);
		ProgressDialog attesa = sfida(lista);
		// The waiting dialog names the challenged player.
		assertEquals("Asking Luigi to play…", messaggio(attesa));
		// Luigi reads Mario's challenge: split on tabs it holds code 0, the name, and this
		// device's id at index 3.
		String[] sfida = attendiRichiesta().split("\t");
		assertEquals(Arrays.asList("0", "Mario", io), Arrays.asList(sfida[0], sfida[1], sfida[3]));
		// Answer code 1 accepts; Luigi then deals the first hand himself.
		luigi.rispondi(1);
		luigi.daLeCarte();
		TavoloGraficoActivity t = tavolo();
		// Opening the table closed the waiting dialog.
		assertFalse(attesa.isShowing());

		// Luigi's last card of the first hand takes nothing and the new hand follows it at once, so
		// one poll brings Mario's device both. Mario's game thread, kept off the table meanwhile as
		// on a busy device, passes the turn only after both were read.
		luigi.fermaDopo = 5;
		// Five moves with Mario leading: his three and Luigi's first two; Luigi now holds back his
		// last card of the hand.
		attendi(() -> gioca(t) && luigi.mosse == 5 && luigi.tocca && turnoDiLuigi());
		// The lock on app.tavolo is held for the whole block.
		synchronized (app.tavolo) {
			// The cap goes to the full 36 and one passo plays Luigi's ace; as that is the sixth
			// move, dopoLaMossa deals the next hand in the same call.
			luigi.fermaDopo = 36;
			luigi.passo();
			// Exactly one card played by that passo.
			assertEquals(6, luigi.mosse);
			// Still holding the lock: waits for PREPARA_MANO, then one more second of real time,
			// before releasing it.
			attendi(() -> app.tavolo.isStato(FSM.PREPARA_MANO));
			long poi = System.currentTimeMillis() + 1000;
			attendi(() -> System.currentTimeMillis() > poi);
		}
		// Once released, the new hand reaches Mario: his turn with three cards.
		attendi(() -> app.tavolo.isAbilitato(app.tavolo.giocatore));
		assertEquals(3, app.tavolo.giocatore.numCarte());

		// chat and emoticons, both ways
		luigi.scrivi("8\t3");
		// A 9 message carries chat text; the 8 just before carries emoticon 3, which must show as
		// emo03.
		luigi.scrivi("9\tCiao Mario");
		TextView chat = t.findViewById(R.id.tvMsgUp);
		// Calling gioca on each poll keeps both players going while the chat arrives.
		attendi(() -> gioca(t) && chat.getVisibility() == View.VISIBLE);
		assertEquals("Ciao Mario", chat.getText().toString());
		assertEquals(R.drawable.emo03, shadowOf(((ImageView) t.findViewById(R.id.imgEmoBT)).getDrawable()).getCreatedFromResId());
		t.findViewById(R.id.imgChatButton).performClick();
		// The chat dialog; its text field is found by the id the dialog gives it.
		AlertDialog scrivi = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) scrivi.findViewById(1234)).setText("Buona fortuna");
		scrivi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		t.findViewById(R.id.imgEmoButton).performClick();
		t.findViewById(R.id.imgEmo02).performClick();
		// Mario's text reaches Luigi as a 9 message, and emoticon 2 as an 8 message with 2.
		attendi(() -> gioca(t) && luigi.ricevuti.containsAll(Arrays.asList("9\tBuona fortuna", "8\t2")));

		AlertDialog fine = finoAllaFine(t);
		// 36 moves: the 40 cards less the four first laid on the table.
		assertEquals(36, luigi.mosse);
		// Mario's device, the client, dealt nothing
		assertFalse(luigi.ricevuti.stream().anyMatch(m -> m.startsWith("4")));
		assertEquals("Mario Luigi", testo(fine, R.id.tvG1) + " " + testo(fine, R.id.tvG2));
		assertEquals("" + app.tavolo.giocatore.punteggio.getPunti(), testo(fine, R.id.tvPuntiG1));
		// One Internet game stored and Luigi saved as a friend.
		assertEquals(1, partiteInternet());
		assertTrue(amico("luigi"));

		// OK: back on the list, which listens again for challenges
		fine.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		ritorno(t);
		// The question dialog showing again proves the list listens for challenges after the game.
		luigi.sfida();
		attendi(this::domandaMostrata);
	}

	@Test
	public void sfidatoRispondeSiEPartitaIntera() throws Exception {
		apriInternet();
		luigi.sfida();
		attendi(this::domandaMostrata);
		AlertDialog domanda = (AlertDialog) ShadowDialog.getLatestDialog();
		// The question shows the challenger's login name, device name and the flag for country
		// code it.
		assertEquals("Do you want to play?", shadowOf(domanda).getTitle().toString());
		assertEquals("Luigi tel-Luigi", testo(domanda, R.id.tvAvvNome) + " " + testo(domanda, R.id.tvAvvBtName));
		assertEquals(R.drawable.it, shadowOf(((ImageView) domanda.findViewById(R.id.imgAvvCountry)).getDrawable()).getCreatedFromResId());
		domanda.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Luigi's device reads the acceptance as an answer starting with 1.
		attendi(() -> luigi.risposta().startsWith("1"));

		TavoloGraficoActivity t = tavolo();
		AlertDialog fine = finoAllaFine(t);
		assertEquals(36, luigi.mosse);
		// The opponent's column comes from the remote player's score.
		int mario = app.tavolo.giocatore.punteggio.getPunti(), avversario = web.activeRWP.punteggio.getPunti();
		assertEquals(mario + " " + avversario, testo(fine, R.id.tvPuntiG1) + " " + testo(fine, R.id.tvPuntiG2));
		assertEquals(1, partiteInternet());
		assertTrue(amico("luigi"));
		// as the server this device posted the result
		String esito = mario > avversario ? "<sconfitte>1</sconfitte>" : mario == avversario ? "<pareggi>1</pareggi>" : "<vittorie>1</vittorie>";
		// Mario's side posts Luigi's record, so Mario's win is Luigi's loss: 7 to 4 must show
		// <sconfitte>1</sconfitte>.
		attendi(() -> luigi.get("_android_get_data_amico.php?android_id=luigi").contains(esito));
		fine.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(t.isFinishing());
	}

	@Test
	public void avversarioACasoEPartitaIntera() throws Exception {
		apriInternet();
		web.findViewById(R.id.tvRandomButton).performClick();
		ProgressDialog ricerca = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Looking for an opponent…", messaggio(ricerca));
		// The random search sends the same challenge format, with this device's id at index 3.
		assertEquals(io, attendiRichiesta().split("\t")[3]);
		// Luigi accepts and deals at once, as a server does: his first hand may wait for Mario
		luigi.rispondi(1);
		luigi.daLeCarte();
		TavoloGraficoActivity t = tavolo();
		// The search dialog closed once the table opened.
		assertFalse(ricerca.isShowing());
		finoAllaFine(t);
		assertEquals(36, luigi.mosse);
		assertEquals(1, partiteInternet());
	}

	@Test
	public void rifiutiSenzaRispostaERinuncia() throws Exception {
		apriInternet();
		ListView lista = web.findViewById(R.id.listGiocatoriWeb);
		// Luigi challenges, Mario says No: Luigi's device reads the refusal
		luigi.sfida();
		attendi(this::domandaMostrata);
		// A new witness before the answer: the list clears it only once it listens again after the
		// No.
		testimone();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Code 2 is the refusal Luigi's device reads.
		attendi(() -> luigi.risposta().startsWith("2"));
		attendi(() -> !server.inAttesa("anna", io));

		// Mario challenges, Luigi says No: Mario is told
		ProgressDialog attesa = sfida(lista);
		attendiRichiesta();
		// Luigi answers 2; Mario's waiting dialog must close and a toast name the refusal.
		luigi.rispondi(2);
		attendi(() -> !attesa.isShowing());
		assertEquals("Luigi does not want to play.", ShadowToast.getTextOfLatestToast());

		// no answer: the search is given up and the request withdrawn
		web.findViewById(R.id.imgRefreshAvversari).performClick();
		// Refreshing the list brings Luigi back as its one row.
		attendi(() -> lista.getAdapter().getCount() == 1);
		ProgressDialog senzaRisposta = sfida(lista);
		// Left unanswered, the search ends on its own: the list empties and the server no longer
		// holds the request.
		attendi(() -> lista.getAdapter().getCount() == 0 && !server.inAttesa(io, "luigi"));
		assertFalse(senzaRisposta.isShowing());

		// Mario stops waiting: the request is withdrawn
		web.findViewById(R.id.imgRefreshAvversari).performClick();
		attendi(() -> lista.getAdapter().getCount() == 1);
		ProgressDialog rinuncia = sfida(lista);
		// Cancel only once the request is on the server, so the next wait sees it withdrawn.
		attendi(() -> server.inAttesa(io, "luigi"));
		rinuncia.cancel();
		attendi(() -> !server.inAttesa(io, "luigi"));
		assertFalse(rinuncia.isShowing());
		// Nothing is left in Luigi's request queue.
		assertEquals("", luigi.richiesta());
	}

	@Test
	public void richiestaNonConfermata() throws Exception {
		apriInternet();
		ListView lista = web.findViewById(R.id.listGiocatoriWeb);
		// the server is down when Mario challenges: the search fails at once, no game is read
		server.stop();
		ProgressDialog attesa = sfida(lista);
		attendi(() -> !attesa.isShowing() && lista.getAdapter().getCount() == 0);
		// Either no remote player was made or it is not active.
		assertTrue(web.activeRWP == null || !web.activeRWP.isActive());
	}

	@Test
	public void connessioneRiattivata() throws Exception {
		ManageWebActivity.DELAY_NEXT_READ_MSG = 300; // as the screen sets it
		// A RemoteWebPlayer with no screen; Luigi's id makes it read his messages to this device.
		RemoteWebPlayer rwp = new RemoteWebPlayer(null);
		rwp.mRemoteAndroidId = luigi.id;
		WebServerConnection wsc = new WebServerConnection(app);
		rwp.attivaConnessione(wsc, "");
		// 200 ms lets the first reader start before the second activation.
		Thread.sleep(200);
		// activated again: the first reader, cancelled, ends after its poll and leaves the new one be
		rwp.attivaConnessione(wsc, "");
		// 1.5 s covers several 0.3 s polls of the old and new readers.
		Thread.sleep(1500);
		assertTrue(rwp.isActive());
		rwp.send(9, "Ciao");
		// A message sent after the second activation still reaches Luigi.
		attendi(() -> luigi.passo() && luigi.ricevuti.contains("9\tCiao"));
		rwp.cancelThreads();
	}

	@Test
	public void annullataPrimaDiLeggere() throws Exception {
		ManageWebActivity.DELAY_NEXT_READ_MSG = 300; // as the screen sets it
		RemoteWebPlayer rwp = new RemoteWebPlayer(null);
		rwp.mRemoteAndroidId = luigi.id;
		WebServerConnection wsc = new WebServerConnection(app);
		for (int i = 0; i < 3; i++) { // cancelled before its reader has started, at least once
			rwp.attivaConnessione(wsc, "");
			rwp.cancelThreads();
		}
		// Luigi writes only after all three cancels, and gets a second for any remaining reader to
		// poll.
		Thread.sleep(1000);
		luigi.scrivi("9\tCiao");
		Thread.sleep(1000);
		// no cancelled reader took it off the server
		assertEquals("9\tCiao", luigi.get("_android_read_play_multiple.php?android_id_dest=" + io + "&android_id_mitt=" + luigi.id));
	}

	@Test
	public void interruzioni() throws Exception {
		apriInternet();
		// Luigi leaves: Mario's table tells, and this device reports Luigi's interruption
		luigi.sfida();
		attendi(this::domandaMostrata);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TavoloGraficoActivity t = tavolo();
		// Both play until Luigi has made at least two moves.
		attendi(() -> gioca(t) && luigi.mosse >= 2);
		// A 10 message tells Mario's table that Luigi left; its text gives the reason.
		luigi.scrivi("10\tvolontaria");
		attendi(() -> mostrato("Game interrupted"));
		// This device posts the interruption to Luigi's record.
		attendi(() -> luigi.get("_android_get_data_amico.php?android_id=luigi").contains("<interruzioni>1</interruzioni>"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// The table ends with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
		ritorno(t);

		// Mario leaves with Back once the second hand is dealt: Luigi's device is told
		ListView lista = web.findViewById(R.id.listGiocatoriWeb);
		// Waits until the list shows Luigi again.
		attendi(() -> lista.getAdapter().getCount() == 1);
		sfida(lista);
		attendiRichiesta();
		luigi.rispondi(1);
		luigi.daLeCarte();
		TavoloGraficoActivity t2 = tavolo();
		// gioca always returns true, so this only keeps both playing until Luigi's sixth move ends
		// the first hand.
		attendi(() -> luigi.mosse == 6 || !gioca(t2));
		// The second hand has reached Mario: three cards in hand.
		attendi(() -> app.tavolo.giocatore.numCarte() == 3);
		t2.onBackPressed();
		assertTrue(t2.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t2).getResultCode());
		ritorno(t2);
		// Luigi reads the 10 message Mario's Back sent.
		attendi(() -> luigi.passo() && luigi.ricevuti.contains("10\tvolontaria"));
	}

	@Test
	public void lungaAttesa() throws Exception {
		apriInternet();
		luigi.sfida();
		attendi(this::domandaMostrata);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TavoloGraficoActivity t = tavolo();
		// once a hand has been taken Luigi stops answering, and 30 s into his turn Mario may quit
		attendi(() -> {
			// Once either side has taken a hand, fermaDopo 0 stops Luigi from playing further.
			if (!app.tavolo.giocatore.getManiPrese().isEmpty() || !web.activeRWP.getManiPrese().isEmpty()) luigi.fermaDopo = 0;
			// Done when it is Luigi's turn and he has stopped.
			return gioca(t) && luigi.fermaDopo == 0 && luigi.tocca && turnoDiLuigi();
		});
		attendi(() -> mostrato("Connection problem"));
		AlertDialog attesa = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Your opponent is not answering. Quit or wait?", shadowOf(attesa).getMessage().toString());
		// The negative button quits the game and finishes the table.
		attesa.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(t.isFinishing());
		// Luigi is told, with per_attesa as the reason.
		attendi(() -> luigi.passo() && luigi.ricevuti.contains("10\tper_attesa"));
		attendi(() -> luigi.get("_android_get_data_amico.php?android_id=luigi").contains("<interruzioni>1</interruzioni>"));
	}

	@Test
	public void connessionePersa() throws Exception {
		apriInternet();
		luigi.sfida();
		attendi(this::domandaMostrata);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TavoloGraficoActivity t = tavolo();
		// Luigi keeps reading and playing until Mario may play.
		attendi(() -> luigi.passo() && app.tavolo.isAbilitato(app.tavolo.giocatore));
		// The screen is brought up to date before the server goes.
		shadowOf(getMainLooper()).idle();
		server.stop();
		// The tap's move cannot reach the stopped server, which must bring the Connection problem
		// alert.
		t.findViewById(R.id.cGiocatore1).performClick();
		attendi(() -> mostrato("Connection problem"));
		AlertDialog persa = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Connection lost.", shadowOf(persa).getMessage().toString());
		// OK on the alert finishes the table.
		persa.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(t.isFinishing());
	}

	@Test
	public void amicoSfidatoDallaRiga() throws Exception {
		RemoteWebPlayer amico = new RemoteWebPlayer(null);
		amico.mRemoteAndroidId = "luigi";
		amico.nome = "Luigi";
		// Luigi is stored as a friend before the screen opens, so the friends page lists him.
		app.db.open();
		app.db.insertAmico(amico);
		app.db.close();
		apriInternet();
		// Moves to the friends page.
		web.findViewById(R.id.layoutNext2).performClick();
		ListView amici = web.findViewById(R.id.listAmiciWeb);
		attendi(() -> amici.getAdapter().getCount() == 1);
		// The adapter builds row 0 and its play button is tapped directly.
		amici.getAdapter().getView(0, null, amici).findViewById(R.id.imgGiocaAmico).performClick();
		// the free app offers the full version instead of the match
		attendi(() -> mostrato("Attention"));
		assertEquals("Playing directly with a friend is only in the full version.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	// --- the scripted player ---

	/** Luigi's device: it speaks the app's protocol to the stand-in and plays legal moves. */
	private class Luigi {
		/**
		 * Luigi's device id, both as sender and as recipient on the server.
		 */
		final String id = "luigi";
		/** Only to turn "number, suit" into cards: the deck Luigi deals as the server. */
		final Mazzo carte = new Mazzo();
		/**
		 * A slot is null once played; gioca always plays the lowest occupied slot.
		 */
		final Carta[] mano = new Carta[3];
		/**
		 * Luigi's view of the table, kept from deals, Mario's moves and his own.
		 */
		final List<Carta> banco = new ArrayList<>();
		/**
		 * The undealt cards, kept only when Luigi deals.
		 */
		final List<Carta> mazzo = new ArrayList<>();
		/**
		 * Every message read from Mario's device, in the order read.
		 */
		final List<String> ricevuti = new ArrayList<>();
		/**
		 * mazziere: Luigi deals; tocca: he may play; aspettaIl3: his lead waits for a 3 from
		 * Mario; ultimaMia: the last move was his.
		 */
		boolean mazziere, tocca, aspettaIl3, ultimaMia;
		/**
		 * mosse counts the moves of both players; distribuite the cards dealt so far, at most 40;
		 * fermaDopo the move count at which Luigi stops playing.
		 */
		int mosse, distribuite, fermaDopo = 36;

		void accedi() {
			post("_android_login.php", "android_id", id, "nome_giocatore", "Luigi", "bt_name", "tel-Luigi", "country_code", "it", "connection_type", "1");
		}

		/**
		 * A challenge: code 0, then name, device name, id and country, tab-separated and
		 * URL-encoded.
		 */
		void sfida() {
			get("_android_write_conn.php?android_id_dest=" + io + "&android_id_mitt=" + id + "&msg=" + codifica("0\tLuigi\ttel-Luigi\t" + id + "\tit"));
		}

		String richiesta() {
			// Luigi's queue of incoming requests, decoded.
			return decodifica(get("_android_read_conn_q.php?android_id=" + id));
		}

		/**
		 * An answer is the code followed by a tab.
		 */
		void rispondi(int codice) {
			get("_android_write_conn.php?android_id_dest=" + io + "&android_id_mitt=" + id + "&msg=" + codifica(codice + "\t"));
		}

		String risposta() {
			return decodifica(get("_android_read_conn_a.php?android_id=" + id));
		}

		/**
		 * Writes on the play channel from Luigi to this device, URL-encoded.
		 */
		void scrivi(String msg) {
			get("_android_write_play.php?android_id_dest=" + io + "&android_id_mitt=" + id + "&id_partita=0&msg=" + codifica(msg));
		}

		/**
		 * As the server: deals the first hand, Mario leads. The first 10 cards hold one ace only,
		 * Luigi's third: he plays it last, it takes nothing, and the new hand goes out at once.
		 */
		void daLeCarte() {
			mazziere = true;
			carte.mischia();
			List<Carta> tutte = new ArrayList<>();
			while (carte.hasCarte()) tutte.add(carte.pesca());
			// Sorting by suit then number makes the order independent of how mischia left the
			// deck, so the seeded shuffle deals the same cards every run.
			tutte.sort(Comparator.comparing((Carta c) -> c.seme).thenComparingInt(c -> c.num));
			Random caso = new Random(7);
			Collections.shuffle(tutte, caso);
			List<Carta> assi = new ArrayList<>();
			// The four aces are set aside, leaving 36 cards.
			for (Carta c : tutte) if (c.num == 1) assi.add(c);
			tutte.removeAll(assi);
			// Mario gets cards 0 to 2, Luigi 3 and 4 plus an ace, the table 5 to 8; the other 27
			// and the three aces make a rest of 30, five later deals of six.
			List<Carta> perMario = tutte.subList(0, 3);
			mano[0] = tutte.get(3);
			mano[1] = tutte.get(4);
			mano[2] = assi.remove(0);
			banco.addAll(tutte.subList(5, 9));
			mazzo.addAll(tutte.subList(9, tutte.size()));
			mazzo.addAll(assi);
			Collections.shuffle(mazzo, caso);
			// 3 + 3 + 4 = 10 cards dealt.
			distribuite = 10;
			// CLIENT, then Mario's three cards and the table's, each as number and suit: the
			// layout passo reads from a deal, hand from index 2, table from index 8.
			scrivi("4\tCLIENT" + elenco(perMario) + elenco(banco));
		}

		/** Reads what Mario's device sent, answers, and plays when it is his turn and Mario's table shows it. */
		boolean passo() {
			// All pending messages, joined by <>; an empty body means none.
			String letti = get("_android_read_play_multiple.php?android_id_dest=" + id + "&android_id_mitt=" + io);
			for (String m : letti.isEmpty() ? new String[0] : letti.split("<>")) {
				ricevuti.add(m);
				String[] w = m.split("\t");
				switch (w[0]) {
				case "3":
					// A 3 lets Luigi lead only when he was waiting for one.
					if (aspettaIl3) {
						aspettaIl3 = false;
						tocca = true;
					}
					break;
				case "4":
					// A deal from Mario's device: Luigi's hand at indexes 2, 4 and 6, the table
					// from 8.
					for (int i = 0; i < 3; i++) mano[i] = carta(w, 2 + 2 * i);
					for (int i = 8; i + 1 < w.length; i += 2) banco.add(carta(w, i));
					distribuite = 10;
					// When the deal is marked SERVER, Luigi answers with a 3 and waits; otherwise
					// he leads.
					if (w[1].equals("SERVER")) scrivi("3\t");
					else tocca = true;
					break;
				case "5":
					// Four fields mean Mario laid his card down, number and suit at 1; otherwise
					// the taken cards, in pairs from index 4, leave the table.
					if (w.length == 4) banco.add(carta(w, 1));
					for (int i = 4; i + 1 < w.length; i += 2) banco.remove(carta(w, i));
					ultimaMia = false;
					// Luigi may play while he still holds a card; with an empty hand he waits for
					// the next deal.
					tocca = mano[0] != null || mano[1] != null || mano[2] != null;
					dopoLaMossa();
					break;
				case "6":
					// A new hand of three at indexes 1, 3 and 5.
					for (int i = 0; i < 3; i++) mano[i] = carta(w, 1 + 2 * i);
					distribuite += 6;
					// If Luigi played last Mario leads, so Luigi sends the 3; otherwise Luigi
					// leads.
					if (ultimaMia) scrivi("3\t");
					else tocca = true;
					break;
				}
			}
			// Plays only when his turn by his own count, below fermaDopo, and when Mario's table
			// is in DI_MANO with Mario disabled.
			if (tocca && mosse < fermaDopo && turnoDiLuigi()) gioca();
			// Always true, so it can be chained with && in attendi conditions.
			return true;
		}

		private void gioca() {
			// tocca is set only while a slot is occupied, so the scan finds one.
			int pos = 0;
			while (mano[pos] == null) pos++;
			Carta giocata = mano[pos];
			mano[pos] = null;
			// Takes are searched on a copy of the table with the played card added.
			ArrayList<Carta> tavolo = new ArrayList<>(banco);
			tavolo.add(giocata);
			// The move is 5, the card's number and suit, then the slot it came from.
			ArrayList<PresaScopaLiscia> prese = TavoloScopaLiscia.trovaPossibiliPrese(giocata, tavolo);
			String mossa = "5\t" + giocata.num + "\t" + giocata.seme + "\t" + pos;
			// With no take the card joins the table; otherwise the first take found is made and
			// its cards are appended to the move.
			if (prese.isEmpty()) banco.add(giocata);
			else {
				banco.removeAll(prese.get(0).cartePrese);
				mossa += elenco(prese.get(0).cartePrese);
			}
			scrivi(mossa);
			// The turn passes to Mario, and the last move was Luigi's.
			tocca = false;
			ultimaMia = true;
			dopoLaMossa();
		}

		/** Counts the move; as the server, deals the next hand once both hands are empty. */
		private void dopoLaMossa() {
			mosse++;
			// Deals only when Luigi is the dealer, after every sixth move, when both hands are
			// empty, and while cards remain: the deal after move 30 brings distribuite to 40, so
			// move 36 gets none.
			if (!mazziere || mosse % 6 != 0 || distribuite == 40) return;
			List<Carta> perMario = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				// Cards go alternately to Mario and to Luigi from the front of the rest.
				perMario.add(mazzo.remove(0));
				mano[i] = mazzo.remove(0);
			}
			distribuite += 6;
			// A 6 followed by Mario's three cards.
			scrivi("6" + elenco(perMario));
			// who did not play last leads; when it is Luigi, he waits for Mario's 3
			aspettaIl3 = !ultimaMia;
		}

		private Carta carta(String[] w, int i) {
			// Turns the number at i and the suit at i + 1 into a card from carte.
			return carte.getCarta(Integer.parseInt(w[i]), w[i + 1]);
		}

		private String elenco(List<Carta> l) {
			StringBuilder s = new StringBuilder();
			// Each card adds a tab, its number, a tab and its suit.
			for (Carta c : l) s.append('\t').append(c.num).append('\t').append(c.seme);
			return s.toString();
		}

		String get(String script) {
			// Requests a script under scopaliscia/ on the server and returns the body.
			return WebScreensTest.richiesta(server.getBaseUrl() + "scopaliscia/" + script);
		}

		private String post(String script, String... coppie) {
			return WebScreensTest.richiesta(server.getBaseUrl() + "scopaliscia/" + script, coppie);
		}
	}

	// --- Mario's side ---

	/** Home, "Internet": the screen it opens, once logged in with Luigi in the list. */
	private void apriInternet() throws Exception {
		// The witness goes in before the screen opens; the wait below needs it cleared.
		testimone();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.tvVsWeb).performClick();
		// The intent Home started builds the Internet screen; its controller is kept for later
		// lifecycle steps.
		schermo = Robolectric.buildActivity(ManageWebActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		web = schermo.get();
		ListView lista = web.findViewById(R.id.listGiocatoriWeb);
		// Ready once the list shows Luigi alone and the witness is gone.
		attendi(() -> lista.getAdapter().getCount() == 1 && !server.inAttesa("anna", io));
	}

	/** Taps Luigi's row: the waiting dialog shows. */
	private ProgressDialog sfida(ListView lista) {
		// The adapter builds row 0's view for the click.
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		// The cast fails if the latest dialog is not the waiting one.
		ProgressDialog attesa = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(attesa.isShowing());
		return attesa;
	}

	/**
	 * A late answer of a third player to Mario, which his screen drops from the server when it
	 * starts listening: once it is gone, no earlier clearing can drop what Luigi sends next.
	 */
	private void testimone() {
		// Answer code 2 from a third player's id, sent to Mario.
		luigi.get("_android_write_conn.php?android_id_dest=" + io + "&android_id_mitt=anna&msg=" + codifica("2\t"));
	}

	/** The table the screen opens, with the screen behind it. */
	private TavoloGraficoActivity tavolo() throws Exception {
		// Cleared first, then set only when a started activity is the table; any other start is
		// skipped.
		perIlTavolo = null;
		attendi(() -> {
			ShadowActivity.IntentForResult avviata = shadowOf(web).getNextStartedActivityForResult();
			if (avviata != null && avviata.intent.getComponent().getClassName().equals(TavoloGraficoActivity.class.getName()))
				perIlTavolo = avviata.intent;
			return perIlTavolo != null;
		});
		// The list screen is paused and stopped as the table covers it.
		schermo.pause().stop();
		return Robolectric.buildActivity(TavoloGraficoActivity.class, perIlTavolo).setup().get();
	}

	/** Back from the finished table to the screen, which gets the table's result and listens again. */
	private void ritorno(TavoloGraficoActivity t) throws Exception {
		assertTrue(t.isFinishing());
		// A new witness first, so the wait below shows the screen is listening again.
		testimone();
		// Restart, result, resume: the order of a return from a started-for-result activity.
		schermo.restart();
		shadowOf(web).receiveResult(perIlTavolo, shadowOf(t).getResultCode(), null);
		schermo.resume();
		attendi(() -> !server.inAttesa("anna", io));
	}

	/** Luigi plays his part; Mario taps his first card whenever it is his turn. */
	private boolean gioca(TavoloGraficoActivity t) {
		// Luigi reads and plays his part first, then Mario taps if the table enables him.
		luigi.passo();
		if (app.tavolo.isAbilitato(app.tavolo.giocatore)) VsAndroidTest.toccaUnaCarta(t);
		return true;
	}

	private AlertDialog finoAllaFine(TavoloGraficoActivity t) throws Exception {
		// Each poll plays a round and then checks for the end dialog.
		attendi(() -> gioca(t) && fineMostrata());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private boolean fineMostrata() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The end dialog is the one holding tvPuntiG1.
		return d != null && d.isShowing() && d.findViewById(R.id.tvPuntiG1) != null;
	}

	private boolean turnoDiLuigi() {
		// The table waits on a card and Mario is not the one enabled.
		return app.tavolo.isStato(FSM.DI_MANO) && !app.tavolo.isAbilitato(app.tavolo.giocatore);
	}

	/** An alert with this title is showing. */
	private boolean mostrato(String titolo) {
		Dialog d = ShadowDialog.getLatestDialog();
		// String.valueOf turns a missing title into "null" rather than throwing.
		return d instanceof AlertDialog && d.isShowing() && titolo.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
	}

	private boolean domandaMostrata() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The question dialog is the one holding tvAvvNome.
		return d != null && d.isShowing() && d.findViewById(R.id.tvAvvNome) != null;
	}

	/** Luigi's device reads the challenge Mario sent. */
	private String attendiRichiesta() throws Exception {
		// A one-element array lets the lambda keep the request it read; the polls go on until one
		// is non-empty.
		String[] letta = { "" };
		attendi(() -> !(letta[0] = luigi.richiesta()).isEmpty());
		return letta[0];
	}

	private int partiteInternet() {
		app.db.open();
		Cursor c = app.db.getAllEntriesPerTipo(ScopaApplication.GIOCA_VS_INTERNET);
		int n = c.getCount();
		c.close();
		app.db.close();
		return n;
	}

	private boolean amico(String androidId) {
		app.db.open();
		boolean si = app.db.existsAmico(androidId);
		app.db.close();
		return si;
	}

	/** Idles the main looper with time while the threads talk to the server, for at most 90 s. */
	private void attendi(BooleanSupplier condizione) throws InterruptedException {
		// 90 s of real time; on timeout the failure names the table state and Luigi's move count.
		long limite = System.currentTimeMillis() + 90000;
		while (!condizione.getAsBoolean()) {
			if (System.currentTimeMillis() > limite) fail("attesa scaduta, stato " + (app.tavolo == null ? null : app.tavolo.getStato()) + ", mosse di Luigi " + luigi.mosse);
			// Each turn moves the looper's clock 100 ms so the app's delayed posts fire, and the
			// sleep gives the reading threads real time.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static String messaggio(ProgressDialog d) {
		// The cast to ShadowProgressDialog gives access to the message.
		return ((ShadowProgressDialog) shadowOf(d)).getMessage().toString();
	}

	private static String testo(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String codifica(String s) {
		try {
			// URL-encodes so tabs and spaces survive the query; UTF-8 is always supported, and the
			// checked exception becomes unchecked.
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String decodifica(String s) {
		// Decodes a body read from the server with the same charset the messages were encoded
		// with.
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

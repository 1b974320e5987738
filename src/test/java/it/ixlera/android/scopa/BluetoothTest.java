/*
 * Drives Bluetooth play end to end: screens are opened as a user would open them, adapter events
 * arrive as broadcasts the test sends itself, and a Peer on the other end of a Robolectric shadow
 * socket exchanges lines of the form code:fields with the app. All waiting goes through aspetta,
 * which idles the main looper in 100 ms steps under the table's lock until a condition holds or
 * LIMITE runs out. Peer's threads only move bytes; its protocol logic runs on the test thread
 * through passo, called from those waits. The @After stops the reader of whichever Peer the test
 * left in peer.
 */
package it.ixlera.android.scopa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Bluetooth from HomeActivity's entry through ManageBTActivity to whole games on
 * TavoloGraficoActivity. The other device is a Peer that speaks bt-protocol.md's lines over the
 * shadow socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShowDialogComeAndroid.class)
public class BluetoothTest {

	/**
	 * Milliseconds allowed for any single wait, for the new-hand spin in Peer and for joining a
	 * thread.
	 */
	private static final long LIMITE = 60000;
	/**
	 * The views of the app's hand, indexed by slot 0 to 2.
	 */
	private static final int[] CARTE_G = { R.id.cGiocatore1, R.id.cGiocatore2, R.id.cGiocatore3 };

	private ScopaApplication app;
	private BluetoothAdapter adapter;
	private Peer peer;

	@Before
	public void prepara() {
		// animations a game left running in an earlier test would hold back this one's (the looper's reset drops their next frame)
		ValueAnimator.clearAllAnimations();
		app = ScopaApplication.getInstance();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Every test starts with the adapter on, so the screens open in the on state.
		shadowOf(adapter).setEnabled(true);
		app.tempoDiVerifica = 0;
	}

	@After
	public void chiudi() {
		if (peer != null)
			peer.chiudi();
	}

	@Test
	public void loSchermoMostraVittorieAiutoEAccendeESpegneIlBluetooth() {
		app.prefs.edit().putInt("PREF_VITTORIE", 3).putInt("PREF_PAREGGI", 1).putInt("PREF_SCONFITTE", 2).commit();
		ManageBTActivity bt = apriBT();
		// Three wins out of 3 + 1 + 2 = 6 games shows as " 3 (50%)".
		assertEquals(" 3 (50%)", ((TextView) bt.findViewById(R.id.tvMyVittorie)).getText().toString());

		TextView si = bt.findViewById(R.id.tvSi);
		assertEquals(0xff0000ff, ((ColorDrawable) si.getBackground()).getColor());
		// The click switches the adapter, but the colour follows only the state broadcast, which
		// the test sends right after.
		bt.findViewById(R.id.layoutBT).performClick();
		assertTrue(!adapter.isEnabled());
		annuncia(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		assertEquals(0xff555555, ((ColorDrawable) si.getBackground()).getColor());
		bt.findViewById(R.id.layoutBT).performClick();
		assertTrue(adapter.isEnabled());
		annuncia(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertEquals(0xff0000ff, ((ColorDrawable) si.getBackground()).getColor());

		bt.findViewById(R.id.layoutHelp).performClick();
		AlertDialog aiuto = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(aiuto.isShowing());
		aiuto.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog is dismissed through the looper, so it must be idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!aiuto.isShowing());
	}

	@Test
	public void laRicercaElencaIDispositiviPerNome() {
		ManageBTActivity bt = apriBT();
		bt.findViewById(R.id.tvJoin).performClick();
		// A search that ends with nothing found leaves tvElenco visible; one that finds devices
		// hides it.
		assertTrue(adapter.isDiscovering());
		annuncia(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		annuncia(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals(View.VISIBLE, bt.findViewById(R.id.tvElenco).getVisibility());

		// Discovery is stopped first so the second tap begins a new search.
		adapter.cancelDiscovery();
		bt.findViewById(R.id.tvJoin).performClick();
		annuncia(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		annuncia(trovato(dispositivo("00:11:22:33:44:02", "zeta")));
		annuncia(trovato(dispositivo("00:11:22:33:44:03", "Alfa")));
		annuncia(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals(View.INVISIBLE, bt.findViewById(R.id.tvElenco).getVisibility());
		ListView lista = bt.findViewById(R.id.listGiocatoriBT);
		assertEquals(2, lista.getAdapter().getCount());
		// The list is ordered by name, not by the order found: "zeta" came first but is listed
		// second.
		assertEquals("Alfa", nomeRiga(lista, 0));
		assertEquals("zeta", nomeRiga(lista, 1));
	}

	@Test
	public void ilRifiutoVaDalServerAlClient() throws Exception {
		ManageBTActivity bt = apriBT();
		// The app connects as client; "2:" from the server is a refusal, which must show a toast
		// naming the device and start no screen.
		Peer server = peer = connettiComeClient(bt);
		server.invia("2:");
		String rifiuto = "Tablet " + bt.getString(R.string.bt_no_partita);
		aspetta("the refusal", () -> rifiuto.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(bt).getNextStartedActivity() == null);

		// chiedonoDiGiocare replaces peer, so the first connection is kept in server to be closed
		// here, while @After closes the second.
		AlertDialog domanda = chiedonoDiGiocare(apriBT());
		domanda.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("2:", peer.attendi("2:"));
		server.chiudi();
	}

	@Test
	public void comeServerGiocaUnaPartitaIntera() throws Exception {
		ManageBTActivity bt = apriBT();
		AlertDialog domanda = chiedonoDiGiocare(bt);
		domanda.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TavoloGraficoActivity tavolo = apriTavolo(bt);
		// Accepting sends "1:" with the app's own name and makes the app the server.
		assertEquals("1:" + tavolo.getString(R.string.pref_nome_g1), peer.attendi("1:"));
		assertTrue(app.isServer);

		Dialog fine = giocaFinoAllaFine(tavolo);
		assertPartitaSalvata(fine);

		// OK on the end dialog deals the next game (the state thread of the game over is slow to
		// wake up, as it may be on a device)
		Thread statoFinito = app.controllerTavolo.controllerTavolo;
		// Counting "4:" lines before the click lets the wait tell a new deal from the first one.
		int inizi = peer.contaRighe("4:");
		// The click runs under the table's lock, as aspetta's idles do, so the state thread cannot
		// run in the middle of it.
		synchronized (app.controllerTavolo.tavolo) {
			((AlertDialog) fine).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		aspetta("the next game's deal", () -> peer.contaRighe("4:") > inizi);
		aspetta("the end of the state thread of the game over", () -> !statoFinito.isAlive());
	}

	@Test
	public void comeClientGiocaUnaPartitaInteraConChatEdEmoticon() throws Exception {
		ManageBTActivity bt = apriBT();
		peer = connettiComeClient(bt);
		// "1:" with a name is the server's acceptance; the app then opens the table as client.
		peer.invia("1:Mario");
		TavoloGraficoActivity tavolo = apriTavolo(bt);
		assertTrue(!app.isServer);
		// the app (client) leads every deal: the server plays the sixth card, and its move and
		// the next hand come back to back
		peer.iniziaPartita(false);
		aspetta("the first deal", () -> app.controllerTavolo.tavolo.giocatore.numCarte() == 3);

		// "8:" carries an emoticon number and "9:" a chat text; the text holds colons, so the
		// check proves everything after the first colon is kept.
		peer.invia("8:3");
		peer.invia("9:ci vediamo alle 21:30 :)");
		aspetta("the peer's emoticon and chat, whole", () -> ((LinearLayout) tavolo.findViewById(R.id.emoLayoutBT)).getChildCount() == 1
				&& "ci vediamo alle 21:30 :)".equals(((TextView) tavolo.findViewById(R.id.tvMsgUp)).getText().toString()));
		tavolo.findViewById(R.id.imgEmoButton).performClick();
		tavolo.findViewById(R.id.imgEmo02).performClick();
		// Emoticon imgEmo02 goes out as "8:2".
		assertEquals("8:2", peer.attendi("8:"));
		tavolo.findViewById(R.id.imgChatButton).performClick();
		AlertDialog chat = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) chat.findViewById(1234)).setText("Buongiorno");
		chat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("9:Buongiorno", peer.attendi("9:"));

		Thread statoFinito = app.controllerTavolo.controllerTavolo;
		Dialog fine = giocaFinoAllaFine(tavolo);
		assertPartitaSalvata(fine);

		// the end dialog readies the next game, which the server deals
		peer.iniziaPartita(true);
		aspetta("the next game's hand", () -> app.controllerTavolo.tavolo.giocatore.numCarte() == 3);
		aspetta("the end of the state thread of the game over", () -> !statoFinito.isAlive());
	}

	@Test
	public void lAltroDispositivoCheCadeAPartitaInCorsoChiudeIlTavolo() throws Exception {
		ManageBTActivity bt = apriBT();
		chiedonoDiGiocare(bt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TavoloGraficoActivity tavolo = apriTavolo(bt);
		// The first deal's line proves a game is under way before the device drops.
		peer.attendi("4:");
		// Closing the feeder ends the app's input stream, which must give both the lost-opponent
		// dialog and the lost-connection toast.
		peer.cade();
		aspetta("the opponent gone dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& tavolo.getString(R.string.web_dialog_clientlost_message).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		assertEquals(bt.getString(R.string.bt_conn_persa), ShadowToast.getTextOfLatestToast());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tavolo.isFinishing());
	}

	@Test
	public void indietroSulTavoloNonDiceCheLAvversarioELAndato() throws Exception {
		ManageBTActivity bt = apriBT();
		chiedonoDiGiocare(bt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TavoloGraficoActivity tavolo = apriTavolo(bt);
		peer.attendi("4:");
		// After back the connection still ends with its toast, but no new dialog may appear.
		Dialog prima = ShadowDialog.getLatestDialog();
		tavolo.onBackPressed();
		// a device's socket, closed, ends the reader's stream; the shadow's does not
		peer.cade();
		aspetta("the connection's end", () -> bt.getString(R.string.bt_conn_persa).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(tavolo.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog() == prima);
	}

	@Test
	public void laFineDellaVisibilitaTieneIlDispositivoCheChiedeDiGiocare() throws Exception {
		AlertDialog domanda = chiedonoDiGiocare(apriBT());
		// SCAN_MODE_CONNECTABLE means the device is no longer discoverable; the pending request
		// must still be answered.
		annuncia(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED).putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
		domanda.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("2:", peer.attendi("2:"));
	}

	@Test
	public void laConnessioneSostituitaCheFinisceNonChiudeLaNuova() throws Exception {
		// A RemotePlayer gets two connections from the same device in turn; the end of the first
		// reader must neither report a lost connection nor stop the second.
		BluetoothServerSocket ascolto = adapter.listenUsingRfcommWithServiceRecord("Scopa", ManageBTActivity.uuid);
		BluetoothDevice d = dispositivo("00:11:22:33:44:01", "Tablet");
		Handler h = new Handler(Looper.getMainLooper());
		RemotePlayer rp = new RemotePlayer(d, h);
		BluetoothSocket vecchia = shadowOf(ascolto).deviceConnected(d);
		rp.attivaConnessione(vecchia);
		// The first reader is fetched by reflection before the second connection replaces it.
		Thread lettore = (Thread) campo(rp, "mConnectedThread");
		BluetoothSocket nuova = shadowOf(ascolto).deviceConnected(d);
		peer = new Peer(nuova, false);
		rp.attivaConnessione(nuova);
		// the replaced connection's reader reaches the end of its stream
		shadowOf(vecchia).getInputStreamFeeder().close();
		// Waits for that reader to finish so the handler check below sees whatever it posted.
		lettore.join(LIMITE);
		assertTrue(!h.hasMessages(ManageBTActivity.MESSAGE_CONNECTION_LOST));
		// send(8, "1") must reach the new connection as the line "8:1".
		rp.send(8, "1");
		assertEquals("8:1", peer.attendi("8:"));
	}

	@Test
	@Config(shadows = DispositivoSpento.class)
	public void unSocketCheNonSiCreaELaConnessioneFallita() {
		ManageBTActivity bt = apriBT();
		bt.findViewById(R.id.tvJoin).performClick();
		annuncia(trovato(dispositivo("00:11:22:33:44:01", "Tablet")));
		((ListView) bt.findViewById(R.id.listGiocatoriBT)).performItemClick(null, 0, 0);
		aspetta("the failure", () -> bt.getString(R.string.bt_conn_fallita).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A device whose socket cannot be made, as with Bluetooth off. */
	@Implements(BluetoothDevice.class)
	public static class DispositivoSpento extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Every socket request fails as it would with Bluetooth off.
			throw new IOException("Bluetooth off");
		}
	}

	@Test
	@Config(shadows = AdapterNonPronto.class)
	public void unAscoltoCheNonSiApreChiudeLAttesaEDiceCheLaConnessioneEFallita() {
		ManageBTActivity bt = apriBT();
		bt.findViewById(R.id.tvStart).performClick();
		// For the discoverable request the result code is the granted duration in seconds, here
		// 60, which counts as accepted.
		shadowOf(bt).receiveResult(shadowOf(bt).getNextStartedActivityForResult().intent, 60, null);
		Dialog attesa = ShadowDialog.getLatestDialog();
		aspetta("the failure", () -> bt.getString(R.string.bt_conn_fallita).equals(ShadowToast.getTextOfLatestToast()));
		// The failure must also dismiss the waiting dialog.
		assertTrue(!attesa.isShowing());
	}

	/** An adapter that cannot listen yet. */
	@Implements(BluetoothAdapter.class)
	public static class AdapterNonPronto extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String nome, UUID uuid) throws IOException {
			throw new IOException("not ready");
		}
	}

	// ---- the screens

	private ManageBTActivity apriBT() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Going through the home entry sets the game type and yields the intent the app itself
		// builds for ManageBTActivity.
		home.findViewById(R.id.tvVsBT).performClick();
		return Robolectric.buildActivity(ManageBTActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private TavoloGraficoActivity apriTavolo(ManageBTActivity bt) {
		// One-element array so the lambda can store the intent it finds.
		Intent[] intent = new Intent[1];
		aspetta("the table", () -> {
			Intent i = shadowOf(bt).getNextStartedActivity();
			// Each call takes the next started intent off the queue; ones for other screens are
			// skipped.
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(TavoloGraficoActivity.class.getName()))
				intent[0] = i;
			return intent[0] != null;
		});
		return Robolectric.buildActivity(TavoloGraficoActivity.class, intent[0]).setup().get();
	}

	/** start: discoverable, the waiting dialog; a device connects and asks to play */
	private AlertDialog chiedonoDiGiocare(ManageBTActivity bt) throws Exception {
		bt.findViewById(R.id.tvStart).performClick();
		ShadowActivity.IntentForResult richiesta = shadowOf(bt).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, richiesta.intent.getAction());
		shadowOf(bt).receiveResult(richiesta.intent, 60, null);
		Dialog attesa = ShadowDialog.getLatestDialog();
		assertTrue(attesa.isShowing());

		// The listening server socket sits in a private field of socketListener, reached by
		// reflection.
		BluetoothServerSocket ascolto = (BluetoothServerSocket) campo(campo(bt, "socketListener"), "mmServerSocket");
		peer = new Peer(shadowOf(ascolto).deviceConnected(dispositivo("00:11:22:33:44:01", "Tablet")), false);
		peer.invia("0:Luigi");
		// The request dialog replaces the waiting one, which must then be closed.
		aspetta("the request", () -> ShadowDialog.getLatestDialog() != attesa);
		assertTrue(!attesa.isShowing());
		AlertDialog domanda = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(domanda.isShowing());
		assertEquals("Tablet", ((TextView) domanda.findViewById(R.id.tvAvvDispositivo)).getText().toString());
		assertEquals("Luigi", ((TextView) domanda.findViewById(R.id.tvAvvNome)).getText().toString());
		return domanda;
	}

	/** join, a tap on the found device: the app connects as the client and asks to play */
	private Peer connettiComeClient(ManageBTActivity bt) throws Exception {
		BluetoothDevice server = dispositivo("00:11:22:33:44:01", "Tablet");
		Peer p = new Peer(server.createRfcommSocketToServiceRecord(ManageBTActivity.uuid), true);
		bt.findViewById(R.id.tvJoin).performClick();
		annuncia(trovato(server));
		ListView lista = bt.findViewById(R.id.listGiocatoriBT);
		lista.performItemClick(null, 0, 0);
		// "0:" with the app's own name is its request to play.
		assertEquals("0:" + bt.getString(R.string.pref_nome_g1), p.attendi("0:"));
		return p;
	}

	private void assertPartitaSalvata(Dialog fine) {
		// Exactly one of win, draw or loss is visible.
		int esiti = 0;
		for (int id : new int[] { R.id.tvHaiVinto, R.id.tvPareggio, R.id.tvHaiPerso })
			if (fine.findViewById(id).getVisibility() == View.VISIBLE)
				esiti++;
		assertEquals(1, esiti);
		// One Bluetooth game in the database and one in the three counters; this holds only when
		// each test starts with empty preferences and database.
		app.db.open();
		Cursor c = app.db.getAllEntriesPerTipo(ScopaApplication.GIOCA_VS_BLUETOOTH);
		assertEquals(1, c.getCount());
		c.close();
		app.db.close();
		assertEquals(1, app.prefs.getInt("PREF_VITTORIE", 0) + app.prefs.getInt("PREF_PAREGGI", 0) + app.prefs.getInt("PREF_SCONFITTE", 0));
	}

	/**
	 * Plays the app's cards and lets the peer play its own until the app shows its end dialog.
	 */
	private Dialog giocaFinoAllaFine(TavoloGraficoActivity tav) {
		aspetta("the end dialog", () -> {
			Tavolo t = app.controllerTavolo.tavolo;
			// At most one card per pass: the first non-empty slot, only when the app may play.
			if (t.isAbilitato(t.giocatore)) {
				for (int i = 0; i < 3; i++) {
					if (t.getCartaGiocatore(i) != null) {
						tav.findViewById(CARTE_G[i]).performClick();
						break;
					}
				}
			}
			// the other device plays once the app waits for it (its own capture animation ends later)
			peer.passo(t.isStato(Tavolo.FSM.DI_MANO) && t.giocatoreDiMano == t.avversario);
			Dialog d = ShadowDialog.getLatestDialog();
			// The end dialog is the one that holds tvHaiVinto.
			return d != null && d.isShowing() && d.findViewById(R.id.tvHaiVinto) != null;
		});
		// 40 cards less the 4 dealt to the table leaves 36 moves, 18 for each side.
		assertEquals(36, peer.mosse);
		return ShadowDialog.getLatestDialog();
	}

	// ---- helpers

	private void aspetta(String cosa, BooleanSupplier condizione) {
		long limite = System.currentTimeMillis() + LIMITE;
		while (!condizione.getAsBoolean()) {
			assertTrue("waited too long for " + cosa, System.currentTimeMillis() < limite);
			// the state thread runs only between idles, as on a slow device: what came together
			// from the other device is handled together
			Object tavolo = app.controllerTavolo != null && app.controllerTavolo.tavolo != null ? app.controllerTavolo.tavolo : this;
			synchronized (tavolo) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			try {
				// The short sleep lets the socket and state threads run between idles.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private BluetoothDevice dispositivo(String indirizzo, String nome) {
		BluetoothDevice d = adapter.getRemoteDevice(indirizzo);
		// The name is set on the shadow so the screens have something to list and show.
		shadowOf(d).setName(nome);
		return d;
	}

	private Intent trovato(BluetoothDevice d) {
		return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d);
	}

	private void annuncia(Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs the receivers the broadcast reached.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nomeRiga(ListView lista, int i) {
		// The row is built fresh from the adapter, as the list would build it.
		View riga = lista.getAdapter().getView(i, null, lista);
		return ((TextView) riga.findViewById(R.id.tvBTDispositivo)).getText().toString();
	}

	private static Object campo(Object o, String nome) throws Exception {
		// getDeclaredField sees only the class's own fields, not inherited ones.
		Field f = o.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * The other device. Two pump threads: one takes the app's lines out of the socket's sink, one
	 * writes the peer's lines into its feeder and is never let die, since the app's reader fails
	 * once the last writer of its pipe is dead. The test thread handles the lines in passo(): the
	 * peer keeps its hand and the table from them and plays legal moves, as the server it also
	 * deals.
	 */
	class Peer {
		/**
		 * Lines waiting for the writer thread.
		 */
		final LinkedBlockingQueue<String> daInviare = new LinkedBlockingQueue<>();
		/**
		 * Lines read from the app, waiting for passo.
		 */
		final LinkedBlockingQueue<String> arrivate = new LinkedBlockingQueue<>();
		/**
		 * Every line passo has handled, in order; attendi and contaRighe search it.
		 */
		final List<String> lette = new ArrayList<>();
		final boolean server;
		final Thread lettore, scrittore;
		final PipedOutputStream feeder;
		volatile boolean aperto = true;

		/**
		 * The peer's hand by slot; null marks a card already played.
		 */
		Carta[] mano = new Carta[3];
		ArrayList<Carta> banco = new ArrayList<>();
		ArrayList<Carta> mazzo = new ArrayList<>();
		boolean iniziaIlPeer, aspettaIlTre;
		/**
		 * mosseMano counts moves in the current hand, six being three each; starting at 6 keeps
		 * the peer from playing before a deal. mosse counts the moves of the game.
		 */
		int mosseMano = 6, mosse;

		Peer(BluetoothSocket socket, boolean server) {
			this.server = server;
			PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
			feeder = shadowOf(socket).getInputStreamFeeder();
			scrittore = new Thread(() -> {
				try {
					while (true) {
						// take blocks until a line comes; any exception ends the thread quietly.
						feeder.write((daInviare.take() + "\n").getBytes("UTF-8"));
						feeder.flush();
					}
				} catch (Exception e) {
				}
			});
			lettore = new Thread(() -> {
				StringBuilder sb = new StringBuilder();
				try {
					while (aperto) {
						// Polling available, instead of a blocking read, lets chiudi stop the
						// thread through aperto.
						int n = sink.available();
						if (n == 0) {
							Thread.sleep(2);
							continue;
						}
						byte[] buf = new byte[n];
						sink.read(buf, 0, n);
						sb.append(new String(buf, "UTF-8"));
						int a;
						// Bytes come in arbitrary chunks, so a partial line stays in sb until its
						// newline arrives.
						while ((a = sb.indexOf("\n")) >= 0) {
							arrivate.add(sb.substring(0, a).trim());
							sb.delete(0, a + 1);
						}
					}
				} catch (Exception e) {
				}
			});
			scrittore.setDaemon(true);
			scrittore.start();
			// The reader is not a daemon; it ends only through chiudi or an exception.
			lettore.start();
		}

		void invia(String riga) {
			daInviare.add(riga);
		}

		void chiudi() {
			aperto = false;
		}

		/** The device drops: the app reads the end of the stream. */
		void cade() throws Exception {
			feeder.close();
		}

		/** Waits for the app's next line with this prefix (handling the lines before it) and returns it. */
		String attendi(String prefisso) {
			// Only lines that arrive after this call count; once the wait succeeds a match exists,
			// so the loop below always returns.
			int da = lette.size();
			aspetta("the line " + prefisso, () -> {
				passo(false);
				for (int i = da; i < lette.size(); i++)
					if (lette.get(i).startsWith(prefisso))
						return true;
				return false;
			});
			for (int i = da; ; i++)
				if (lette.get(i).startsWith(prefisso))
					return lette.get(i);
		}

		int contaRighe(String prefisso) {
			passo(false);
			int n = 0;
			for (String r : lette)
				if (r.startsWith(prefisso))
					n++;
			return n;
		}

		/** Handles the lines that came, then plays if it is the peer's turn and the app waits for it. */
		void passo(boolean appAspetta) {
			String riga;
			// The queue is drained fully each call, so lines that came together are handled
			// together.
			while ((riga = arrivate.poll()) != null) {
				lette.add(riga);
				String[] ss = riga.split(":");
				switch (ss[0]) {
					case "3":
						aspettaIlTre = false;
						break;
					// 4:SIDE, then three pairs for this side's hand at indexes 2 to 7, then table
					// pairs from index 8; SIDE names who leads, so CLIENT means this peer leads
					// when it is the client.
					case "4":
						iniziaIlPeer = ss[1].equals("CLIENT");
						mano = new Carta[] { carta(ss, 2), carta(ss, 4), carta(ss, 6) };
						banco = new ArrayList<>();
						for (int i = 8; i < ss.length; i += 2)
							banco.add(carta(ss, i));
						mosse = 0;
						nuovaMano();
						break;
					// 5:num:seme:slot, then one num:seme pair per card taken; length 4 means no
					// capture, so the played card stays on the table.
					case "5":
						Carta giocata = carta(ss, 1);
						if (ss.length == 4)
							banco.add(giocata);
						for (int i = 4; i < ss.length; i += 2)
							banco.remove(trova(Integer.parseInt(ss[i]), ss[i + 1]));
						mossaFatta();
						break;
					// 6 with three pairs: this side's next hand.
					case "6":
						mano = new Carta[] { carta(ss, 1), carta(ss, 3), carta(ss, 5) };
						nuovaMano();
						break;
				}
			}
			// The leader moves at counts 0, 2 and 4: e.g. when the app leads and mosseMano is 1,
			// (1 % 2 == 0) is false, equal to iniziaIlPeer, so the peer plays.
			boolean tocca = mosseMano < 6 && (mosseMano % 2 == 0) == iniziaIlPeer && !aspettaIlTre;
			if (tocca && appAspetta)
				gioca();
		}

		private void nuovaMano() {
			mosseMano = 0;
			// the client releases the server that leads; the server that leads waits for it
			if (!server && !iniziaIlPeer)
				invia("3:");
			// A server that leads must not play before the client's "3:".
			aspettaIlTre = server && iniziaIlPeer;
		}

		private void gioca() {
			int slot = 0;
			// A free slot exists whenever passo lets the peer play, since it has made fewer than
			// three moves this hand.
			while (mano[slot] == null)
				slot++;
			Carta c = mano[slot];
			mano[slot] = null;
			// The card goes on the table, then comes back off with the cards of the first capture
			// found, if there is one, and the line lists those cards.
			banco.add(c);
			String riga = "5:" + c.num + ":" + c.seme + ":" + slot;
			ArrayList<PresaScopaLiscia> prese = TavoloScopaLiscia.trovaPossibiliPrese(c, banco);
			if (!prese.isEmpty()) {
				banco.remove(c);
				for (Carta presa : prese.get(0).cartePrese) {
					banco.remove(presa);
					riga += ":" + presa.num + ":" + presa.seme;
				}
			}
			invia(riga);
			mossaFatta();
		}

		private void mossaFatta() {
			mosseMano++;
			mosse++;
			// the server deals when a hand is over and the deck is not
			if (server && mosseMano == 6 && !mazzo.isEmpty()) {
				String riga = "6";
				for (int i = 0; i < 3; i++) {
					mano[i] = mazzo.remove(0);
					Carta altra = mazzo.remove(0);
					riga += ":" + altra.num + ":" + altra.seme;
				}
				invia(riga);
				nuovaMano();
				// the next idle handles the move and the new hand together
				long limite = System.currentTimeMillis() + LIMITE;
				// Spins, one millisecond at a time, until the app's handler holds message 6, so
				// the move and the new hand sit in the queue for the same idle.
				while (!app.controllerTavolo.mHandler.hasMessages(6)) {
					assertTrue("the new hand never came", System.currentTimeMillis() < limite);
					LockSupport.parkNanos(1000000);
				}
			}
		}

		/** As the server: shuffles, deals and sends the first hand (4). */
		void iniziaPartita(boolean iniziaIlServer) {
			mazzo = new ArrayList<>();
			// Ten cards for each suit in R.array.semi.
			for (String seme : app.res.getStringArray(R.array.semi))
				for (int n = 1; n <= 10; n++)
					mazzo.add(new Carta(n, seme, null));
			// a fixed deal, whose last card leaves the table empty
			Collections.shuffle(mazzo, new Random(16));
			iniziaIlPeer = iniziaIlServer;
			String riga = "4:" + (iniziaIlServer ? "SERVER" : "CLIENT");
			banco = new ArrayList<>();
			// The first six cards alternate between peer and app, the next four go to the table.
			for (int i = 0; i < 3; i++) {
				mano[i] = mazzo.remove(0);
				Carta altra = mazzo.remove(0);
				riga += ":" + altra.num + ":" + altra.seme;
			}
			for (int i = 0; i < 4; i++) {
				banco.add(mazzo.remove(0));
				riga += ":" + banco.get(i).num + ":" + banco.get(i).seme;
			}
			mosse = 0;
			invia(riga);
			nuovaMano();
		}

		private Carta carta(String[] ss, int i) {
			// The card is made from the number at i and the suit at i + 1.
			return new Carta(Integer.parseInt(ss[i]), ss[i + 1], null);
		}

		private Carta trova(int num, String seme) {
			for (Carta c : banco)
				if (c.num == num && c.seme.equals(seme))
					return c;
			// The test fails as soon as the app reports taking a card the peer does not have on
			// its table, which keeps the two tables in step.
			throw new AssertionError("not on the table: " + num + " " + seme);
		}
	}
}

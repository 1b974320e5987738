/*
 * Tests the Internet screen, ManageWebActivity, under Robolectric against a ServerStandIn
 * listening on a local port, while other players are simulated by plain HTTP requests to its
 * scripts. Each test seeds the server through accedi and altroDispositivo, builds the activity,
 * then polls with attendi, which idles the main looper while background work reaches the server,
 * before checking views, list adapters, dialogs and WebView URLs. The setup stores the server URL
 * and the local player's name in preferences before any activity is built, and io holds this
 * device's id so server records can refer to the local player.
 */
package it.ixlera.android.scopa.web;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import it.ixlera.android.scopa.GlobalParam;
import it.ixlera.android.scopa.R;
import it.ixlera.android.scopa.ScopaApplication;
import it.ixlera.android.scopa.ShowDialogComeAndroid;
import it.ixlera.android.scopa.server.ServerStandIn;

/**
 * The Internet screen (web_list) against the game server stand-in, started here on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShowDialogComeAndroid.class)
public class WebScreensTest {

	/** A network check that answers late off the main thread, as on a slow device. */
	@Implements(ConnectivityManager.class)
	public static class ShadowConnettivitaLenta extends ShadowConnectivityManager {
		/**
		 * Sleeps 1.5 s only when called off the main looper, so main-thread callers get the
		 * network answer at once while background checks lag behind it.
		 */
		@Implementation
		@Override
		protected NetworkInfo getActiveNetworkInfo() {
			try {
				// On a plain worker thread myLooper() is null, which also differs from the main
				// looper, so such threads sleep too.
				if (Looper.myLooper() != Looper.getMainLooper()) Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			// Returns whatever the shadow state holds, so networks set by a test are still seen,
			// only later.
			return super.getActiveNetworkInfo();
		}
	}

	private ServerStandIn server;
	private ScopaApplication app;
	private String io;

	@Before
	public void avviaServer() throws Exception {
		// Port 0 lets the system pick a free port, which is why every URL is built from
		// getBaseUrl() rather than a fixed address.
		server = new ServerStandIn(0);
		server.start();
		app = ScopaApplication.getInstance();
		// commit() writes synchronously, so the server URL and name are in place before the
		// activity is built in the test.
		app.prefs.edit().putString("PREF_SERVER", server.getBaseUrl()).putString("PREF_NOME_G1", "Mario").commit();
		// The id this device reports to the server; tests pass it wherever another device must
		// name the local player.
		io = new WebServerConnection(app).MY_ANDROID_ID;
	}

	@After
	public void fermaServer() {
		// Stopped after every test so each test starts with a fresh server and an empty set of
		// players.
		server.stop();
	}

	@Test // with WebServerConnection's own network check answering late, as on a slow device
	@Config(shadows = { ShowDialogComeAndroid.class, ShadowConnettivitaLenta.class })
	public void apertura() throws Exception {
		// These two seeded values are checked at the end of the test, after the screen has loaded
		// them from the server.
		server.setGlobalParam("int", "GBL_INT_DELAY_NEXT_LOGIN", "12000");
		server.setAdsConfig(303, 0.25f);
		server.inviaMessaggio(io, "Benvenuto", "Ciao Mario");
		accedi("luigi", "Luigi", "it");
		accedi("anna", "Anna", "es");
		// A finished game with io on the server side scoring 11 to 4; with the 6 to 6 game below
		// this gives the asserted 2 games, 1 win and 1 draw.
		altroDispositivo("_android_fine.php", "android_id_server", io, "android_id_client", "luigi", "punti_g1", "11", "punti_g2", "4");
		altroDispositivo("_android_fine.php", "android_id_server", "anna", "android_id_client", io, "punti_g1", "6", "punti_g2", "6");
		// A game started with no matching end, matching the single game asserted in tvNumPartite.
		altroDispositivo("_android_inizio.php", "android_id_server", "anna", "android_id_client", "luigi", "ip_client", "127.0.0.1");

		ManageWebActivity a = Robolectric.buildActivity(ManageWebActivity.class).setup().get();
		TextView nome = a.findViewById(R.id.tvMyName);
		// tvMyPti is filled only after the server answers, so it is awaited before the other
		// fields are read directly.
		attendi(() -> testo(a, R.id.tvMyPti).equals("4"));
		assertEquals("Mario", nome.getText().toString());
		// Index 2 of getCompoundDrawables() is the right-hand drawable, where the presence icon
		// sits.
		assertEquals(android.R.drawable.presence_online, idDi(nome.getCompoundDrawables()[2]));
		assertEquals("1.", testo(a, R.id.tvMyRanking));
		assertEquals("2 1 1 0 0", testo(a, R.id.tvNumPartiteMie) + " " + testo(a, R.id.tvMyVittorie) + " "
				+ testo(a, R.id.tvMyPareggi) + " " + testo(a, R.id.tvMySconfitte) + " " + testo(a, R.id.tvMyInterruzioni));
		attendi(() -> testo(a, R.id.tvNumDisponibili).equals("3"));
		assertEquals("1", testo(a, R.id.tvNumPartite));

		attendi(() -> GlobalParam.getInstance().getInt("GBL_INT_DELAY_NEXT_LOGIN") == 12000);
		attendi(() -> app.adsConfig.hashAdsPercentage.get(303) == 0.25f);

		View icona = a.findViewById(R.id.imgMyMessaggi);
		// The messages icon shows only after the message sent above has been fetched, so it is
		// awaited.
		attendi(() -> icona.getVisibility() == View.VISIBLE);
		icona.performClick();
		shadowOf(getMainLooper()).idle();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Benvenuto", shadowOf(dialogo).getTitle().toString());
		assertEquals("Ciao Mario", shadowOf(dialogo).getMessage().toString());
		// Dismissing the message with the negative button is expected to hide the icon again.
		dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(View.GONE, icona.getVisibility());
	}

	@Test
	public void avversariOnlineEAggiorna() throws Exception {
		accedi("luigi", "Luigi", "it");
		// The code "xx" is expected to fall back to the noflag drawable on Anna's row.
		accedi("anna", "Anna", "xx");
		accedi("piero", "Piero", "it");
		// Piero logs out right after logging in, so the list awaited below holds only Luigi and
		// Anna.
		altroDispositivo("_android_logout.php", "android_id", "piero");
		// Luigi beats Anna 11 to 7, giving the asserted rankings 1 and 2 and the stats 1/0/0/0 and
		// 0/1/0/0.
		altroDispositivo("_android_fine.php", "android_id_server", "luigi", "android_id_client", "anna", "punti_g1", "11", "punti_g2", "7");
		altroDispositivo("_android_post_avatar.php", "android_id", "luigi", "avatar_type", "1", "avatar_id", "it.ixlera.avatar_1_001");

		ManageWebActivity a = Robolectric.buildActivity(ManageWebActivity.class).setup().get();
		ListView lista = a.findViewById(R.id.listGiocatoriWeb);
		attendi(() -> lista.getAdapter().getCount() == 2);
		// A null convertView makes the adapter build a fresh row for the item at that position.
		View riga = lista.getAdapter().getView(0, null, lista);
		assertEquals("Luigi tel-Luigi 1. 3 (1/0/0/0)", testo(riga, R.id.tvName) + " " + testo(riga, R.id.tvBTName) + " "
				+ testo(riga, R.id.tvRanking) + " " + testo(riga, R.id.tvPti) + " " + testo(riga, R.id.tvStat));
		assertEquals(R.drawable.it, idDi(((ImageView) riga.findViewById(R.id.imgCountry)).getDrawable()));
		assertEquals(View.GONE, riga.findViewById(R.id.imgPresence).getVisibility());
		riga = lista.getAdapter().getView(1, null, lista);
		assertEquals("Anna 2. 0 (0/1/0/0)", testo(riga, R.id.tvName) + " " + testo(riga, R.id.tvRanking) + " "
				+ testo(riga, R.id.tvPti) + " " + testo(riga, R.id.tvStat));
		assertEquals(R.drawable.noflag, idDi(((ImageView) riga.findViewById(R.id.imgCountry)).getDrawable()));

		// Piero returns and Anna leaves, so after the refresh the count is still 2 but the second
		// entry must be Piero.
		accedi("piero", "Piero", "it");
		altroDispositivo("_android_logout.php", "android_id", "anna");
		a.findViewById(R.id.imgRefreshAvversari).performClick();
		attendi(() -> lista.getAdapter().getCount() == 2 && ((RemoteWebPlayer) lista.getAdapter().getItem(1)).nome.equals("Piero"));
		assertEquals("Luigi", ((RemoteWebPlayer) lista.getAdapter().getItem(0)).nome);
	}

	@Test
	public void amici() throws Exception {
		accedi("luigi", "Luigi", "it");
		altroDispositivo("_android_fine.php", "android_id_server", "luigi", "android_id_client", io, "punti_g1", "11", "punti_g2", "3");
		// Only id and name are set, so the friends row shows placeholders until a refresh fetches
		// the server data.
		RemoteWebPlayer avversario = new RemoteWebPlayer(null);
		avversario.mRemoteAndroidId = "luigi";
		avversario.nome = "Luigi";
		// The database is opened around the insert and closed again, so the activity starts with
		// the friend already stored.
		app.db.open();
		app.db.insertAmico(avversario); // as GestoreTavolo does at the end of an Internet game
		app.db.close();

		ManageWebActivity a = Robolectric.buildActivity(ManageWebActivity.class).setup().get();
		// Switches the screen to the friends page.
		a.findViewById(R.id.layoutNext2).performClick();
		ListView lista = a.findViewById(R.id.listAmiciWeb);
		attendi(() -> lista.getAdapter().getCount() == 1);
		assertEquals("1", testo(a, R.id.tvNumAmici));
		View riga = lista.getAdapter().getView(0, null, lista);
		assertEquals("Luigi --. (-/-/-/-)", testo(riga, R.id.tvNameAmico) + " " + testo(riga, R.id.tvRankingAmico) + " " + testo(riga, R.id.tvStatAmico));

		a.findViewById(R.id.imgRefreshAmici).performClick();
		// The ranking becomes 1 only once the refresh has fetched Luigi's data, so it signals that
		// the refresh finished.
		attendi(() -> ((RemoteWebPlayer) lista.getAdapter().getItem(0)).mRemoteRankingInt == 1);
		riga = lista.getAdapter().getView(0, null, lista);
		assertEquals("Luigi tel-Luigi 1. 3 ( 1 / 0 / 0 / 0 )", testo(riga, R.id.tvNameAmico) + " " + testo(riga, R.id.tvBTNameAmico) + " "
				+ testo(riga, R.id.tvRankingAmico) + " " + testo(riga, R.id.tvPtiAmico) + " " + testo(riga, R.id.tvStatAmico));
		assertEquals(android.R.drawable.presence_online, idDi(((TextView) riga.findViewById(R.id.tvNameAmico)).getCompoundDrawables()[2]));
		assertEquals(R.drawable.it, idDi(((ImageView) riga.findViewById(R.id.imgCountryAmico)).getDrawable()));

		riga.findViewById(R.id.layoutAmico).performClick();
		shadowOf(getMainLooper()).idle();
		AlertDialog messaggio = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Luigi", shadowOf(messaggio).getTitle().toString());
		((EditText) messaggio.findViewById(1111)).setText("Rivincita?");
		messaggio.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Delivery is checked from Luigi's side by reading his inbox from the server, polled
		// because the send runs in the background.
		attendi(() -> consegnato("luigi").contains("<messaggio>Rivincita?</messaggio>"));
		assertTrue(consegnato("luigi").contains("<mittente>" + io + "</mittente>"));

		riga.findViewById(R.id.imgRemoveAmico).performClick();
		shadowOf(getMainLooper()).idle();
		// Confirms the removal in the dialog that the remove icon opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attendi(() -> lista.getAdapter().getCount() == 0);
		// With the list empty the tvElencoAmici text is expected to show.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvElencoAmici).getVisibility());
	}

	@Test
	public void classificaAPagine() throws Exception {
		// 25 other players plus the local one give the 26 asserted in tvNumGiocatoriTot.
		for (int i = 1; i <= 25; i++)
			accedi("g" + i, "Giocatore " + i, "it");
		ManageWebActivity a = Robolectric.buildActivity(ManageWebActivity.class).setup().get();
		attendi(() -> testo(a, R.id.tvMyPti).equals("0"));
		WebView classifica = a.findViewById(R.id.wvClassifica);
		String pagina = server.getBaseUrl() + "scopaliscia/_android_classifica.php?android_id=" + io;

		// Opens the ranking page, which loads the first page: offset 0, 20 rows.
		a.findViewById(R.id.layoutPrevious2).performClick();
		assertEquals(pagina + "&limit1=0&limit2=20", shadowOf(classifica).getLastLoadedUrl());
		attendi(() -> testo(a, R.id.tvNumGiocatoriTot).equals("26"));
		// Fetches the same page directly; splitting on "<tr>" yields one piece more than the
		// number of rows, hence the minus one.
		assertEquals(20, richiesta(shadowOf(classifica).getLastLoadedUrl()).split("<tr>").length - 1);

		a.findViewById(R.id.imgClassificaNext).performClick();
		assertEquals(pagina + "&limit1=20&limit2=20", shadowOf(classifica).getLastLoadedUrl());
		// Mario, with 0 points, is expected on the second page.
		assertTrue(richiesta(shadowOf(classifica).getLastLoadedUrl()).contains("Mario"));
		// Offsets 20 to 39 already cover all 26 players, so another Next keeps the same URL.
		a.findViewById(R.id.imgClassificaNext).performClick();
		assertEquals(pagina + "&limit1=20&limit2=20", shadowOf(classifica).getLastLoadedUrl());
		a.findViewById(R.id.imgClassificaPrevious).performClick();
		assertEquals(pagina + "&limit1=0&limit2=20", shadowOf(classifica).getLastLoadedUrl());
		a.findViewById(R.id.imgClassificaNext).performClick();
		// Home goes back to offset 0 from any page.
		a.findViewById(R.id.imgClassificaHome).performClick();
		assertEquals(pagina + "&limit1=0&limit2=20", shadowOf(classifica).getLastLoadedUrl());
	}

	@Test
	public void treAiuti() throws Exception {
		ManageWebActivity a = Robolectric.buildActivity(ManageWebActivity.class).setup().get();
		assertTrue(aiuto(a).startsWith("These are the players online now."));
		a.findViewById(R.id.layoutPrevious2).performClick();
		assertTrue(aiuto(a).startsWith("This page shows the ranking"));
		a.findViewById(R.id.layoutNext2).performClick();
		assertTrue(aiuto(a).startsWith("These are your friends:"));
	}

	@Test
	public void connettivita() throws Exception {
		ManageWebActivity a = Robolectric.buildActivity(ManageWebActivity.class).setup().get();
		TextView nome = a.findViewById(R.id.tvMyName);
		// Waits until the screen shows online before the network is taken away.
		attendi(() -> idDi(nome.getCompoundDrawables()[2]) == android.R.drawable.presence_online);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		shadowOf(cm).setActiveNetworkInfo(null);
		// A null active network plus a broadcast flagged with EXTRA_NO_CONNECTIVITY stands for
		// losing the connection.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(getMainLooper()).idle();
		assertEquals(android.R.drawable.presence_offline, idDi(nome.getCompoundDrawables()[2]));
		assertEquals(0xFF999999, ((ColorDrawable) a.findViewById(R.id.tvNo).getBackground()).getColor());
		// The server side is polled, as the offline state reaches it over the network.
		attendi(() -> altroDispositivo("_android_get_data_amico.php?android_id=" + io).contains("<stato>offline</stato>"));

		// A connected wifi network, registered both by type and as the active network, so either
		// lookup finds it.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// idleFor also runs main-thread tasks posted with a delay of up to 2 s, which idle() alone
		// would leave queued.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		attendi(() -> idDi(nome.getCompoundDrawables()[2]) == android.R.drawable.presence_online);
		assertEquals(Color.BLUE, ((ColorDrawable) a.findViewById(R.id.tvSi).getBackground()).getColor());
		assertEquals(R.drawable.device_access_network_wifi, shadowOf(((ImageView) a.findViewById(R.id.imgConnection)).getDrawable()).getCreatedFromResId());
		assertTrue(altroDispositivo("_android_get_data_amico.php?android_id=" + io).contains("<stato>online</stato>"));
	}

	// --- helpers ---

	private static String testo(ManageWebActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int idDi(Drawable d) {
		// A missing drawable maps to 0, so comparisons fail on the assertion instead of throwing.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/** Idles the main looper while the background tasks talk to the server, up to 30 s. */
	private static void attendi(BooleanSupplier condizione) throws InterruptedException {
		// Up to 600 rounds of 50 ms, about 30 s; the condition is checked before each round, so a
		// true condition costs no wait.
		for (int i = 0; i < 600 && !condizione.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Evaluated once more so that a timeout fails the test instead of returning quietly.
		assertTrue(condizione.getAsBoolean());
	}

	/** Opens the help of the page shown and closes it, giving its text. */
	private static String aiuto(ManageWebActivity a) {
		a.findViewById(R.id.layoutHelp).performClick();
		shadowOf(getMainLooper()).idle();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialogo.isShowing());
		// The help dialog's view is expected to be a TextView holding the help text.
		String testo = ((TextView) shadowOf(dialogo).getView()).getText().toString();
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		return testo;
	}

	/** The messages that another player's device reads. */
	private String consegnato(String androidId) {
		// Passes last_msg as 0, so the reply depends only on the server's stored messages for that
		// id.
		return altroDispositivo("_android_get_msg.php?android_id=" + androidId + "&last_msg=0");
	}

	/** Another player's device logging in. */
	private void accedi(String androidId, String nome, String paese) {
		// bt_name is "tel-" plus the name, which is why rows show "tel-Luigi".
		altroDispositivo("_android_login.php", "android_id", androidId, "nome_giocatore", nome, "bt_name", "tel-" + nome,
				"country_code", paese, "connection_type", "1");
	}

	/** A request of another device to the stand-in. */
	private String altroDispositivo(String script, String... coppie) {
		// All scripts live under the scopaliscia/ path of the server.
		return richiesta(server.getBaseUrl() + "scopaliscia/" + script, coppie);
	}

	/** A form POST when coppie are given, else a GET. */
	static String richiesta(String url, String... coppie) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (coppie.length > 0) {
				StringBuilder form = new StringBuilder();
				// coppie alternate name and value; values are URL-encoded but names are not, and
				// an odd count throws inside the try and is wrapped below.
				for (int i = 0; i < coppie.length; i += 2)
					form.append(i > 0 ? "&" : "").append(coppie[i]).append('=').append(URLEncoder.encode(coppie[i + 1], "UTF-8"));
				// setDoOutput makes HttpURLConnection send the request as a POST.
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			// getInputStream throws on an error status, so a failing script surfaces as the
			// exception below.
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// Wrapped unchecked so the helpers can be called inside BooleanSupplier lambdas, which
			// cannot throw checked exceptions.
			throw new RuntimeException(e);
		}
	}
}

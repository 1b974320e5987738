package it.ixlera.android.scopa.vsandroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import it.ixlera.android.scopa.R;
import it.ixlera.android.scopa.ScopaApplication;
import it.ixlera.android.scopa.ShowDialogComeAndroid;
import it.ixlera.android.scopa.Tavolo;
import it.ixlera.android.scopa.TavoloGraficoActivity;
import it.ixlera.android.scopa.server.ServerStandIn;
import it.ixlera.android.scopa.web.WebServerConnection;

/**
 * The vs-Android screen against the game server stand-in, started here on 127.0.0.1: the result
 * posted after each game, the per-level totals and the ranking page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShowDialogComeAndroid.class)
public class VsAndroidServerTest {

	private static final int[] CARTE = { R.id.cGiocatore1, R.id.cGiocatore2, R.id.cGiocatore3 };

	private ServerStandIn server;
	private ScopaApplication app;
	private String io;
	private String totali;

	@Before
	public void avviaServer() throws Exception {
		server = new ServerStandIn(0);
		server.start();
		app = ScopaApplication.getInstance();
		app.prefs.edit().putString("PREF_SERVER", server.getBaseUrl()).putString("PREF_NOME_G1", "Mario").commit();
		app.tempoDiRagionamentoGiocata = 0;
		app.tempoDiVerifica = 0;
		// animations an earlier test left running would never get another frame, and stall this one
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		io = new WebServerConnection(app).MY_ANDROID_ID;
		totali = server.getBaseUrl() + "scopaliscia/_vs_android_get_stat_totali.php";
	}

	@After
	public void fermaServer() {
		server.stop();
	}

	@Test
	public void partitaFinitaPostataEClassifica() throws Exception {
		ManageVsAndroidActivity v = Robolectric.buildActivity(ManageVsAndroidActivity.class).setup().get();
		TavoloGraficoActivity t = gioca(v, giocate -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.tvDurata) != null;
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(v).receiveResult(t.getIntent(), Activity.RESULT_OK, null);
		attendi(() -> leggi(totali).contains("<p_medium>1</p_medium>")); // the post runs on its own thread

		v.findViewById(R.id.layoutPrevious2).performClick();
		attendi(() -> testo(v, R.id.tvPartiteMedium).equals("1"));
		assertEquals("1 0 0 0 0", testo(v, R.id.tvGiocatoriMedium) + " " + testo(v, R.id.tvPartiteEasy) + " "
				+ testo(v, R.id.tvGiocatoriEasy) + " " + testo(v, R.id.tvPartiteDifficult) + " " + testo(v, R.id.tvGiocatoriDifficult));
		String url = shadowOf((WebView) v.findViewById(R.id.wvClassifica)).getLastLoadedUrl();
		assertEquals(server.getBaseUrl() + "scopaliscia/_vs_android_classifica.php?android_id=" + io + "&avversario=1", url);
		int punti = 3 * app.prefs.getInt("MY_MEDIUM_VITTORIE", 0) + app.prefs.getInt("MY_MEDIUM_PAREGGI", 0);
		assertTrue(leggi(url).contains("<td>Mario</td><td>us</td><td>" + punti + "</td>"));
		assertEquals("" + app.prefs.getInt("MY_MEDIUM_VITTORIE", 0), testo(v, R.id.tvVitt1));
	}

	@Test
	public void partitaInterrottaPostata() throws Exception {
		ManageVsAndroidActivity v = Robolectric.buildActivity(ManageVsAndroidActivity.class).setup().get();
		TavoloGraficoActivity t = gioca(v, giocate -> giocate == 4);
		t.onBackPressed(); // a card of the second deal is played: leaving now is an interruption
		shadowOf(v).receiveResult(t.getIntent(), Activity.RESULT_CANCELED, null);
		attendi(() -> leggi(totali).contains("<p_medium>1</p_medium>"));
		v.findViewById(R.id.layoutPrevious2).performClick();
		attendi(() -> testo(v, R.id.tvPartiteMedium).equals("1"));
		assertEquals("1", testo(v, R.id.tvGiocatoriMedium));
	}

	/** Plays from the screen: the player's cards are tapped in turn until fine, given the cards played, says so. */
	private TavoloGraficoActivity gioca(ManageVsAndroidActivity v, IntPredicate fine) throws InterruptedException {
		v.findViewById(R.id.tvPlay).performClick();
		Intent partita = shadowOf(v).getNextStartedActivityForResult().intent;
		TavoloGraficoActivity t = Robolectric.buildActivity(TavoloGraficoActivity.class, partita).setup().get();
		Tavolo tavolo = app.tavolo;
		int giocate = 0;
		for (int i = 0; i < 2000 && !fine.test(giocate); i++) {
			for (int carta : CARTE)
				if (tavolo.isAbilitato(tavolo.giocatore)) {
					t.findViewById(carta).performClick();
					giocate += tavolo.isAbilitato(tavolo.giocatore) ? 0 : 1;
				}
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(10);
		}
		assertTrue(fine.test(giocate));
		return t;
	}

	private static String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Idles the main looper while the background tasks talk to the server, up to 30 s. */
	private static void attendi(BooleanSupplier condizione) throws InterruptedException {
		for (int i = 0; i < 600 && !condizione.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condizione.getAsBoolean());
	}

	private static String leggi(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

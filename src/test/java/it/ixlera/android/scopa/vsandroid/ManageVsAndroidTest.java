/*
 * Exercises the vs-Android screen alone, without playing. It covers the level choice saved to
 * preferences and highlighted again on a new screen, and the fallback content of the ranking page
 * and the statistics when there is no network. It also covers how the ad shares set per level
 * choose what opens after a hard game. apri builds a fresh screen each time; the table Play asks
 * for is never built, and its result is delivered with receiveResult.
 */
package it.ixlera.android.scopa.vsandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.ixlera.android.scopa.AppSponsorActivity;
import it.ixlera.android.scopa.R;
import it.ixlera.android.scopa.ScopaApplication;
import it.ixlera.android.scopa.ads.AdsConfig;

@RunWith(RobolectricTestRunner.class)
public class ManageVsAndroidTest {

	/**
	 * The same application object the screens use, so its preferences and adsConfig can be set and
	 * read here.
	 */
	private final ScopaApplication app = ScopaApplication.getInstance();

	private ManageVsAndroidActivity apri() {
		return Robolectric.buildActivity(ManageVsAndroidActivity.class).setup().get();
	}

	private int sfondo(ManageVsAndroidActivity a, int riga) {
		// The cast fails if a row's background is not a ColorDrawable.
		return ((ColorDrawable) a.findViewById(riga).getBackground()).getColor();
	}

	@Test
	public void ilLivelloToccatoVieneSalvatoEEvidenziato() {
		int evidenziato = app.getResources().getColor(R.color.vsandroid_highlight);
		ManageVsAndroidActivity a = apri();
		a.findViewById(R.id.linearAvv0).performClick();
		// The easy row stores its name, Facile, in PREF_TIPO_AVVERSARIO.
		assertEquals("Facile", app.prefs.getString("PREF_TIPO_AVVERSARIO", null));
		assertEquals(evidenziato, sfondo(a, R.id.linearAvv0));
		assertTrue(((RadioButton) a.findViewById(R.id.radioAvv0)).isChecked());

		// the screen opened again shows the saved level
		assertEquals(evidenziato, sfondo(apri(), R.id.linearAvv0));
	}

	@Test
	public void senzaReteNeServerLaClassificaEIConteggiMostranoIlRipiego() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network for the whole test.
		shadowOf(cm).setActiveNetworkInfo(null);
		ManageVsAndroidActivity a = apri();
		String nonDisponibile = app.getString(R.string.web_ranking_not_available);
		WebView classifica = a.findViewById(R.id.wvClassifica);
		// the indicator marks "no"
		assertEquals(0xFF999999, ((ColorDrawable) a.findViewById(R.id.tvNo).getBackground()).getColor());

		// from the play page back to the ranking page
		a.findViewById(R.id.layoutPrevious2).performClick();
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.viewFlipper)).getDisplayedChild());
		// The ranking view was loaded with local markup holding the not-available string instead
		// of a page from the server.
		assertTrue(shadowOf(classifica).getLastLoadData().data.contains(nonDisponibile));
		TextView partite = a.findViewById(R.id.tvPartiteEasy);
		// the request fails in the background, then its result reaches the screen
		long limite = System.currentTimeMillis() + 60000;
		// The counts read EMPTY_STAT until the failed request's result is posted back; both real
		// and looper time advance each turn, for up to 60 s.
		while (partite.getText().toString().equals(ManageVsAndroidActivity.EMPTY_STAT) && System.currentTimeMillis() < limite) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// After the failure the counts read 0, not EMPTY_STAT.
		assertEquals("0", partite.getText().toString());
		assertEquals("0", ((TextView) a.findViewById(R.id.tvGiocatoriDifficult)).getText().toString());
	}

	@Test
	public void dopoUnaPartitaDifficileValgonoLeQuoteDelDifficile() {
		// the server's shares: the hard level's end always opens the sponsor page, the medium's never
		app.adsConfig.hashAdsPercentage.put(AdsConfig.FINE_MED_SPONSOR, 0f);
		app.adsConfig.hashAdsPercentage.put(AdsConfig.FINE_DIF_INTERST, 0f);
		app.adsConfig.hashAdsPercentage.put(AdsConfig.FINE_DIF_SPONSOR, 1f);
		ManageVsAndroidActivity a = apri();
		a.findViewById(R.id.linearAvv2).performClick();
		a.findViewById(R.id.tvPlay).performClick();
		Intent tavolo = shadowOf(a).getNextStartedActivityForResult().intent;
		// A finished game on linearAvv2, the hard row: with its sponsor share at 1 the sponsor
		// page must open.
		shadowOf(a).receiveResult(tavolo, Activity.RESULT_OK, null);
		assertEquals(AppSponsorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}

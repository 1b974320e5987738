/*
 * Exercises the info, donation and sponsor screens under Robolectric. Clicks are checked through
 * the intents the activity shadow records. Idling the main looper delivers the billing client's
 * callbacks. A local HTTP server, whose address is written into the server preference, captures
 * the post the app sends after a purchase. Timed behaviour on the sponsor screen is driven by
 * advancing the paused looper's clock.
 */
package it.ixlera.android.scopa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import it.ixlera.android.scopa.web.WebServerConnection;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoDonationTest {

	@Test
	public void infoApreMarketMailSponsorEDonazione() {
		// setup() takes the activity through create, start and resume, so its click listeners are
		// attached before any click.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

		info.findViewById(R.id.tableRowMarket).performClick();
		// getNextStartedActivity removes the intent it returns, so each click is checked right
		// after it and later calls see only later intents.
		Intent market = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=it.ixlera.android.scopa.scopaliscia", market.getDataString());

		info.findViewById(R.id.imgAppSponsor).performClick();
		assertEquals("https://example.org/", shadowOf(info).getNextStartedActivity().getDataString());

		info.findViewById(R.id.imgCuore).performClick();
		assertEquals(DonationActivity.class.getName(),
				shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		// no mail app on this device: a toast instead of a crash
		shadowOf(info.getApplication()).checkActivities(true);
		// With checkActivities on, starting an intent that no activity resolves throws; the test
		// expects the activity to handle that with a toast and to record no started intent.
		info.findViewById(R.id.tableRowMail).performClick();
		assertNull(shadowOf(info).getNextStartedActivity());
		assertEquals("Email not supported.", ShadowToast.getTextOfLatestToast());

		// with a mail app the mail starts, addressed and with the app's name as subject
		shadowOf(info.getApplication()).checkActivities(false);
		// With the check off again, the same mail intent is recorded whether or not any activity
		// resolves it.
		info.findViewById(R.id.tableRowMail).performClick();
		Intent mail = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("support@cardgame.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Only the subject's prefix, the app name followed by an opening parenthesis, is fixed
		// here; the rest is not checked.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(info.getString(R.string.app_name) + " ("));
	}

	@Test
	public void donazioneSenzaProdottiSiChiudeColNoGrazie() {
		DonationActivity d = Robolectric.buildActivity(DonationActivity.class).setup().get();
		// The billing answers are posted to the main looper, so they have arrived only after this
		// idle, before the avatar layout is inspected.
		shadowOf(Looper.getMainLooper()).idle();

		// the store answers unpaid: no avatar offered
		assertEquals(View.INVISIBLE, d.findViewById(R.id.avatarLayout).getVisibility());
		// A ready client with an empty product list means the store connected and offered nothing.
		assertTrue(ScopaApplication.getInstance().billingClient.isReady());
		assertTrue(ScopaApplication.getInstance().product1List.isEmpty());
		assertFalse(d.isFinishing());

		d.findViewById(R.id.tvNoGrazie).performClick();
		assertTrue(d.isFinishing());
	}

	@Test
	public void acquistoConsumatoERegistratoSulServer() throws Exception {
		// Collects one entry per request the server receives; add throws once four entries sit
		// unpolled.
		BlockingQueue<String> ricevute = new ArrayBlockingQueue<>(4);
		// Port 0 lets the system choose a free port, read back from getAddress() when the
		// preference is built; a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", scambio -> {
			try (InputStream in = scambio.getRequestBody()) {
				// Each entry is the request path, a question mark, then the URL-decoded body, so
				// the posted parameters can be matched as one query string.
				ricevute.add(scambio.getRequestURI().getPath() + "?"
						+ URLDecoder.decode(new String(in.readAllBytes(), "ISO-8859-1"), "ISO-8859-1"));
			}
			byte[] ok = "OK".getBytes();
			scambio.sendResponseHeaders(200, ok.length);
			scambio.getResponseBody().write(ok);
			// Closing the exchange completes the response, so the app's request does not wait for
			// more data.
			scambio.close();
		});
		server.start();
		// the game server, here on this machine
		ScopaApplication.getInstance().prefs.edit()
				.putString("PREF_SERVER", "http://127.0.0.1:" + server.getAddress().getPort() + "/android/").commit();
		// The server preference is committed before the activity is built, so the connection it
		// creates targets the local server; the finally block stops the server even when an
		// assertion fails.
		try {
			DonationActivity d = Robolectric.buildActivity(DonationActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();

			// The reported purchase only reaches the activity once the looper is idled again,
			// after which the activity must be finishing.
			BillingClient.reportTestPurchase(
					new Purchase("avatar_2_007", "GPA.0001", "token-1", Purchase.PurchaseState.PURCHASED));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(d.isFinishing());

			// The post is sent off the main thread, so the test blocks for up to thirty seconds
			// waiting for it.
			String post = ricevute.poll(30, TimeUnit.SECONDS);
			assertTrue(post, post.contains("/_android_post_avatar.php?"));
			assertTrue(post, post.contains("avatar_type=2&avatar_id=avatar_2_007&purchase_token=token-1&order_id=GPA.0001"));
			// The expected android id is read by reflection from the activity's private mWSC
			// connection, so it matches whatever value that connection uses.
			assertTrue(post, post.contains("android_id=" + ((WebServerConnection) ReflectionHelpers.getField(d, "mWSC")).MY_ANDROID_ID));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sponsorChiusuraDopoUnSecondoELinkAlMarket() {
		AppSponsorActivity s = Robolectric.buildActivity(AppSponsorActivity.class).setup().get();
		assertEquals("A card game to try", ((TextView) s.findViewById(R.id.txtSponsor01)).getText().toString());
		assertEquals("Example Cards", ((TextView) s.findViewById(R.id.tvAppSponsor)).getText().toString());

		View tvClose = s.findViewById(R.id.tvClose);
		assertFalse(tvClose.isEnabled());
		// The close control starts disabled; advancing the looper clock by WAITING_TIME runs the
		// delayed step that enables it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSponsorActivity.WAITING_TIME));
		assertTrue(tvClose.isEnabled());

		s.findViewById(R.id.layoutAppSponsor).performClick();
		Intent url = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals("https://example.org/", url.getDataString());

		tvClose.performClick();
		assertTrue(s.isFinishing());

		// A second instance is needed for the other close control, since the first activity is
		// already finishing.
		AppSponsorActivity s2 = Robolectric.buildActivity(AppSponsorActivity.class).setup().get();
		s2.findViewById(R.id.imgClose).performClick();
		assertTrue(s2.isFinishing());
	}
}

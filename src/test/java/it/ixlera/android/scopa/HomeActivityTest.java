/*
 * Drives the home screen under Robolectric: each menu item is clicked on a freshly built
 * HomeActivity, and the intent that click started is checked against the screen it should open.
 * The game mode the click leaves in the shared ScopaApplication is checked too. The mode is read
 * right after the click that set it, because the next click can overwrite it on the same
 * application object.
 */
package it.ixlera.android.scopa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.ixlera.android.scopa.vsandroid.ManageVsAndroidActivity;
import it.ixlera.android.scopa.web.ManageWebActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * Building and setting up a new activity per call means a click never sees state left by an
	 * earlier click; the shadow returns the next started intent, or null if the click started
	 * nothing.
	 */
	private Intent apri(int voce) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(voce).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void ogniVoceApreLaSuaSchermataColModo() {
		ScopaApplication app = ScopaApplication.getInstance();
		assertEquals(ManageVsAndroidActivity.class.getName(), apri(R.id.tvVsAndroid).getComponent().getClassName());

		Intent vs1 = apri(R.id.tvVs1);
		assertEquals(TavoloGraficoActivity.class.getName(), vs1.getComponent().getClassName());
		assertEquals(ScopaApplication.GIOCA_VS_1, app.tipoPartita);
		// Besides opening the table screen, the vs-1 item leaves a table and its controller on the
		// application.
		assertNotNull(app.tavolo);
		assertNotNull(app.controllerTavolo);

		assertEquals(ManageBTActivity.class.getName(), apri(R.id.tvVsBT).getComponent().getClassName());
		assertEquals(ScopaApplication.GIOCA_VS_BLUETOOTH, app.tipoPartita);
		assertEquals(ManageWebActivity.class.getName(), apri(R.id.tvVsWeb).getComponent().getClassName());
		assertEquals(ScopaApplication.GIOCA_VS_INTERNET, app.tipoPartita);
		assertEquals(StatisticheActivity.class.getName(), apri(R.id.tvStatistiche).getComponent().getClassName());
		assertEquals(InfoActivity.class.getName(), apri(R.id.tvInfo).getComponent().getClassName());
		assertEquals(PreferenzeActivity.class.getName(), apri(R.id.tvPreferenze).getComponent().getClassName());
	}
}

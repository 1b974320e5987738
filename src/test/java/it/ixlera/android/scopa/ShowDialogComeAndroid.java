/*
 * Registered through @Config on a test class, this shadow routes Activity.showDialog to the
 * framework's own method through a reflector marked @Direct, so ShadowActivity's version is
 * skipped.
 */
package it.ixlera.android.scopa;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android builds a managed dialog's views before onPrepareDialog, and prepares it at every showing,
 * as the end dialog expects; Robolectric's own showDialog prepares it first, and only once, so the
 * framework's method runs instead.
 */
@Implements(Activity.class)
public class ShowDialogComeAndroid extends ShadowActivity {
	/**
	 * The real activity this shadow is attached to, injected by Robolectric.
	 */
	@RealObject Activity attivita;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// @Direct calls the framework's showDialog itself rather than the shadowed method, which
		// would otherwise land back in this one.
		return reflector(ActivityVera.class, attivita).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityVera {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}

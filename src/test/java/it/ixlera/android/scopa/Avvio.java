/*
 * Launches the home screen inside Robolectric, lets the main looper run everything posted during
 * start-up, then walks the view tree. Every shown TextView's text is printed depth first, and the
 * whole window is drawn into a bitmap and written as a PNG.
 */
package it.ixlera.android.scopa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as it runs here (README): Robolectric is the host that launches HomeActivity;
 * this prints the texts of the screen and saves a picture of it in target/home.png.
 * Run with: mvn -B -q test -Dtest=Avvio
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio {

	@Test
	public void avvia() throws Exception {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Work posted while the activity starts runs only when the looper is idled, so the texts
		// and sizes read below are the finished ones.
		shadowOf(Looper.getMainLooper()).idle();
		View root = home.getWindow().getDecorView();
		stampa(root);
		// The size is the decor view's after layout; a width or height of zero would make
		// createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// try-with-resources closes the stream even if compress fails; the target directory must
		// already exist.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/home.png");
	}

	private void stampa(View v) {
		// isShown is false when the view or any ancestor is hidden, so only texts on screen are
		// printed; children are visited in their order within each group.
		if (v instanceof TextView && v.isShown())
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				stampa(((ViewGroup) v).getChildAt(i));
	}
}

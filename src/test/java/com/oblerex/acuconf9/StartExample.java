/*
 * Starts a ConferenceServer on loopback, builds CoverActivity with Robolectric, types the server's
 * host:port into the server field, then draws the window's decor view into a bitmap and saves it
 * as a PNG; the server stops in the finally block even when rendering fails.
 */
package com.oblerex.acuconf9;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.oblerex.acuconf9.stubs.ConferenceServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: the stand-in server on loopback and the cover screen under Robolectric, with
 * the server's address typed in; the window is written to target/cover.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and GetAddress reports the port actually bound.
		ConferenceServer server = new ConferenceServer(0);
		server.Start();
		try {
			CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
			((EditText) cover.findViewById(R.id.server_edit)).setText(server.GetAddress());
			View window = cover.getWindow().getDecorView();
			// The size comes from the decor view after setup has laid it out, and native graphics
			// mode makes the draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(new File("target", "cover.png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("cover screen written to target/cover.png; server at " + server.GetAddress());
		} finally {
			server.Stop();
		}
	}
}

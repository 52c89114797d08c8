/*
 * Tests the promo dialog that ShakeActivity shows and the zmasowany screen against a local HTTP
 * server. Before each test, a picture and a playMarket folder go into a temporary folder,
 * PromoServer serves that folder, and the JVM proxy properties route promo.example URLs to it.
 * Each case writes promo text with serve, which also sets the zmasowany flag in zmasowanySett back
 * to "0". It then opens a screen, waits for its fetch threads with awaitPromo, and checks the
 * dialog, the picture and any started intents. The promo text is a list of key#value pairs
 * separated by "|".
 */
package shake.to.charge.battery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import promo.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {
	/**
	 * The text ends with "pakiet#", so each test appends a package name; using this app's own
	 * package makes the promo stay hidden.
	 */
	private static final String PROMO = "czy#1|obrazek#http://promo.example/pic.png|link#http://promo.example/app|pakiet#";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private PromoServer server;

	@Before
	public void startServer() throws IOException {
		// A 24 by 24 picture, served beside the promo text.
		Files.copy(new File("src/main/res/drawable/close.png").toPath(), new File(folder.getRoot(), "pic.png").toPath());
		// serve writes playMarket/zmasowany.txt, and Files.write fails if this folder does not
		// exist.
		folder.newFolder("playMarket");
		server = new PromoServer(folder.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() {
		// Clearing the proxy keeps later tests from being routed to a server that has stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	@Test
	public void shakeScreenShowsPromoDialogOnce() throws Exception {
		serve(PROMO + "other.app");
		Dialog dialog = showAd();
		assertTrue(dialog.isShowing());
		ImageView picture = (ImageView) dialog.findViewById(R.id.picview);
		// 24 is the width of the copied close.png, so a 24-pixel bitmap shows the picture was
		// downloaded and decoded.
		assertEquals(24, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		picture.performClick();
		assertFalse(dialog.isShowing());
		// The link is started through the application context, so it is read from the
		// application's shadow and not the activity's.
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://promo.example/app", link.getDataString());

		// No new dialog appears, because the flag now marks the promo as shown, so getLatestDialog
		// returns the earlier one again.
		assertSame(dialog, showAd()); // shown once a run

		promoFlag().edit().putString("zmasowany", "0").commit();
		dialog = showAd();
		assertTrue(dialog.isShowing());
		// button1 closes the dialog without opening the link.
		dialog.findViewById(R.id.button1).performClick();
		assertFalse(dialog.isShowing());

		serve("czy#1|obrazek#http://promo.example/pic.png|url#http://promo.example/app|pakiet#other.app");
		// With the key url in place of link, the picture gets no click listener, so performClick
		// returns false.
		assertFalse(showAd().findViewById(R.id.picview).performClick()); // no link, nothing to open
	}

	@Test
	public void noDialogWhenPromoIsOffOrForThisAppOrMissingOrOffline() throws Exception {
		serve("czy#0|obrazek#http://promo.example/pic.png|link#http://promo.example/app|pakiet#other.app");
		assertNull(showAd());
		serve(PROMO + "shake.to.charge.battery");
		assertNull(showAd());
		promoFlag().edit().putString("zmasowany", "0").commit();
		// With the file gone the server answers 404, and no dialog may appear.
		new File(folder.getRoot(), "playMarket/zmasowany.txt").delete();
		assertNull(showAd());
		serve(PROMO + "other.app");
		Context context = RuntimeEnvironment.getApplication();
		// A null active network counts as offline, so no fetch happens and no dialog appears.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(showAd());
	}

	@Test
	public void promoScreenShowsPictureAndLink() throws Exception {
		serve(PROMO + "other.app");
		zmasowany screen = Robolectric.buildActivity(zmasowany.class).setup().get();
		awaitPromo();
		assertFalse(screen.isFinishing());
		ImageView picture = (ImageView) screen.findViewById(R.id.picview);
		assertEquals(24, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		picture.performClick();
		assertEquals("http://promo.example/app", shadowOf(screen).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.button1).performClick();
		assertTrue(screen.isFinishing());

		serve("czy#1|obrazek#http://promo.example/pic.png|url#http://promo.example/app|pakiet#other.app");
		screen = Robolectric.buildActivity(zmasowany.class).setup().get();
		awaitPromo();
		assertFalse(screen.findViewById(R.id.picview).performClick()); // no link, nothing to open

		serve(PROMO + "shake.to.charge.battery");
		screen = Robolectric.buildActivity(zmasowany.class).setup().get();
		awaitPromo();
		// When the package is this app's own, the promo screen closes itself.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void screensAnswerWhileThePromoTextLoads() throws Exception {
		// A loopback socket that never answers: every proxied request is held for a second and
		// then dropped. Closing the socket in the finally block makes accept throw, which ends the
		// thread.
		final ServerSocket slow = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
		new Thread() {
			public void run() {
				try {
					for (;;) { // each request waits a second, then gets no answer
						Socket request = slow.accept();
						Thread.sleep(1000);
						request.close();
					}
				} catch (Exception closed) {
				}
			}
		}.start();
		try {
			assertFalse(Robolectric.buildActivity(zmasowany.class).setup().get().isFinishing());
			promoFlag().edit().putString("zmasowany", "0").commit();
			Robolectric.buildActivity(ShakeActivity.class).setup();
			long start = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // runs ShowAd
			// Under 1000 ms shows the main thread did not wait on the one-second request.
			assertTrue(System.currentTimeMillis() - start < 1000);
		} finally {
			slow.close();
		}
	}

	/** Serves the promo text and clears the flag that it was shown this run. */
	private void serve(String text) throws IOException {
		promoFlag().edit().putString("zmasowany", "0").commit();
		Files.write(new File(folder.getRoot(), "playMarket/zmasowany.txt").toPath(), text.getBytes());
	}

	private static android.content.SharedPreferences promoFlag() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("zmasowanySett", Activity.MODE_PRIVATE);
	}

	/** Opens a shake screen, lets its ShowAd run, and returns the newest dialog shown, if any. */
	private static Dialog showAd() throws InterruptedException {
		Robolectric.buildActivity(ShakeActivity.class).setup();
		// Moves the main looper on by 100 ms so the ShowAd task posted by the shake screen runs
		// and starts its fetch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		awaitPromo();
		// The result is the last dialog shown at any point in this test, so it is null only if
		// none has appeared yet.
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for the threads that fetch the promo, then runs what they handed to the screen. */
	private static void awaitPromo() throws InterruptedException {
		// Fetch threads are found as anonymous Thread subclasses declared in a method of
		// zmasowany, or in a method of a class nested in ShakeActivity. Other threads have no
		// enclosing method and are skipped. The join has no timeout, so a fetch that hangs also
		// hangs the test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			Method start = thread.getClass().getEnclosingMethod();
			if (start != null && (start.getDeclaringClass() == zmasowany.class
					|| start.getDeclaringClass().getEnclosingClass() == ShakeActivity.class)) {
				thread.join();
			}
		}
		// The fetch threads hand their results to the main looper, and idling it applies them to
		// the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

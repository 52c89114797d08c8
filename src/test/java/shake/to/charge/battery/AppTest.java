/*
 * Robolectric tests that start the launcher screen, send a boot broadcast, log through Debug and
 * drive GoBack. Each checks what Robolectric's shadows captured: the next started activity, the
 * log entries or the stored preferences.
 */
package shake.to.charge.battery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import torromex.FeedbackLib.GoBack;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void launcherShowsShakeButtonThatOpensShakeScreen() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launch intent is resolved from the manifest, so this fails if MainActivity is no
		// longer the launcher activity.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Button shake = (Button) main.findViewById(R.id.bShake);
		assertEquals("Shake", shake.getText().toString());
		shake.performClick();
		// performClick only records the start, and getNextStartedActivity removes that record and
		// returns it.
		assertEquals(ShakeActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bootBroadcastLoadsAdNotification() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcast delivery is queued on the main looper, so idling it runs the receiver before
		// the log is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The AdController under stubs logs exactly this line, so this passes only if the receiver
		// builds it with this app id and calls loadNotification.
		assertTrue(logged("AdController", "loadNotification for YOUR_AD_APP_ID"));
	}

	@Test
	public void debugLogsAtDebugLevel() {
		Debug.LOGD("tag", "message");
		// get(0) holds because Robolectric clears logs between tests, so this is the only entry
		// for the tag.
		assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("tag").get(0).type);
	}

	@Test
	public void goBackControls() {
		Bundle extras = new Bundle();
		extras.putString("url", "app.id");
		extras.putString("urlpro", "app.id.pro");
		extras.putString("prefs", "SomePrefs");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoBack.class).putExtras(extras);

		GoBack goBack = Robolectric.buildActivity(GoBack.class, intent).setup().get();
		goBack.findViewById(torromex.FeedbackLib.R.id.rate_imageView).performClick();
		// Each started intent is removed once it is read, so the next check sees the pro intent
		// rather than this one.
		assertEquals("market://details?id=app.id", shadowOf(goBack).getNextStartedActivity().getDataString());
		goBack.findViewById(torromex.FeedbackLib.R.id.getpro_imageView).performClick();
		assertEquals("market://details?id=app.id.pro", shadowOf(goBack).getNextStartedActivity().getDataString());
		assertFalse(goBack.isFinishing());
		goBack.findViewById(torromex.FeedbackLib.R.id.later_imageView).performClick();
		assertTrue(goBack.isFinishing());

		// A fresh screen is built, because the first one is already finishing.
		goBack = Robolectric.buildActivity(GoBack.class, intent).setup().get();
		goBack.findViewById(torromex.FeedbackLib.R.id.donotshow_imageView).performClick();
		assertTrue(goBack.isFinishing());
		// The default of 0 shows that the click stored the 1 and that it was not already there.
		assertEquals(1, goBack.getSharedPreferences("SomePrefs", Activity.MODE_PRIVATE).getInt("show", 0));
	}

	/**
	 * Scans every entry logged under the tag; a tag with no entries gives false.
	 */
	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}
}

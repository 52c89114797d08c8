/*
 * Robolectric tests of ShakeActivity. The first feeds fake accelerometer events through
 * ShadowSensorManager, watches the progress bars, picture and animation, and checks that the
 * screen's threads end when it is destroyed. The second presses back and checks the exit call, the
 * promo flag and the GoBack intent, with and without show=1.
 */
package shake.to.charge.battery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.security.Permission;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import torromex.FeedbackLib.GoBack;

@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest {

	@Test
	public void tiltingFillsBarsAndPlaysAnimationUntilShakingStops() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before setup so that the screen finds an accelerometer when it
		// registers its listener.
		sensors.addSensor(accelerometer);
		// A snapshot of the running threads, so the screen's own new threads can be told apart
		// later.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<ShakeActivity> controller = Robolectric.buildActivity(ShakeActivity.class).setup();
		controller.pause().resume(); // as when a dialog comes and goes
		ShakeActivity activity = controller.get();
		ProgressBar shaking = (ProgressBar) activity.findViewById(R.id.shaking);
		ProgressBar battery = (ProgressBar) activity.findViewById(R.id.battery);
		View picture = activity.findViewById(R.id.imageView1);
		AnimationDrawable animation = (AnimationDrawable) activity.findViewById(R.id.imageView2).getBackground();
		assertEquals(ShakeSettings.shakeMax, shaking.getMax());
		assertEquals(ShakeSettings.batteryMax, battery.getMax());

		for (int i = 1; i <= 4; i++) {
			// x alternates -5, 5, -5, 5, and each event counts as one shake.
			float side = i % 2 == 0 ? 5 : -5; // to one side, then the other
			sensors.sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] { side, 5, 0 }).build());
			// Events are delivered on this thread, so after event i the bar reads exactly
			// i*shakeIncFactor; after 4 events that is 4*shakeIncFactor.
			assertEquals(i * ShakeSettings.shakeIncFactor, shaking.getProgress());
		}
		// Runs the UI changes that shaking posted: the picture is hidden and the animation is
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, picture.getVisibility());
		assertTrue(animation.isRunning());

		// Polls up to 50 times with 100 ms pauses (about 5 s) until the battery bar rises and the
		// picture is shown again.
		for (int i = 0; i < 50 && (battery.getProgress() == 0 || picture.getVisibility() != View.VISIBLE); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(battery.getProgress() > 0);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertFalse(animation.isRunning());
		// Decay has pulled the shake bar below its peak of four events.
		assertTrue(shaking.getProgress() < 4 * ShakeSettings.shakeIncFactor);

		controller.pause().stop().destroy();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getClass().getEnclosingClass() == ShakeActivity.class) {
				// Each of the screen's threads gets up to 2 s to end after destroy.
				thread.join(2000);
				assertFalse(thread.isAlive()); // the decay and battery threads end with the screen
			}
		}
	}

	@Test
	public void backResetsPromoFlagAndOpensGoBackUnlessTurnedOff() {
		ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
		// The flag is set to "1" so the test can see back reset it to "0".
		activity.getSharedPreferences("zmasowanySett", Activity.MODE_PRIVATE).edit().putString("zmasowany", "1").commit();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// This manager allows every permission but turns System.exit into a SecurityException
		// carrying the status, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("no exit");
		} catch (SecurityException e) {
			// Back calls System.exit with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The flag reset and the GoBack start are checked after the exit attempt, so both must
		// happen before exit is called.
		assertEquals("0", activity.getSharedPreferences("zmasowanySett", Activity.MODE_PRIVATE).getString("zmasowany", ""));
		Intent goBack = shadowOf(activity).getNextStartedActivity();
		assertEquals(GoBack.class.getName(), goBack.getComponent().getClassName());
		assertEquals("shake.to.charge.battery", goBack.getStringExtra("url"));
		// urlpro is this app's package with "pro" appended.
		assertEquals("shake.to.charge.batterypro", goBack.getStringExtra("urlpro"));
		assertEquals(ShakeActivity.PREFS_NAME, goBack.getStringExtra("prefs"));

		activity.getSharedPreferences("zmasowanySett", Activity.MODE_PRIVATE).edit().putString("zmasowany", "1").commit();
		// show=1 is what GoBack's do-not-show button stores. No security manager is set now, so
		// reaching exit here would end the JVM.
		activity.getSharedPreferences(ShakeActivity.PREFS_NAME, Activity.MODE_PRIVATE).edit().putInt("show", 1).commit();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// With show=1, back leaves the flag at "1" and starts no activity.
		assertEquals("1", activity.getSharedPreferences("zmasowanySett", Activity.MODE_PRIVATE).getString("zmasowany", ""));
	}
}

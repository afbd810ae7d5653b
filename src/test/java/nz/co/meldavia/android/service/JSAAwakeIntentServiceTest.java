package nz.co.meldavia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JSAAwakeIntentServiceTest {

	/** The toolkit's caller supplies the service; this one logs its running time every second. */
	public static class Service extends JSAAwakeIntentService {
		public Service() {
			super("test", "test lock", 1, 1000);
		}

		@Override
		protected void onHandleIntent(Intent intent) {
		}
	}

	private static int runningLogLines() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			count += item.msg.startsWith("service running for") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void startCommandsHoldTheWakeLockAndOneTickerUntilDestroyed() {
		ServiceController<Service> controller = Robolectric.buildService(Service.class).create();
		controller.startCommand(0, 1).startCommand(0, 2);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals(3, runningLogLines());

		controller.destroy();
		assertFalse(lock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(3, runningLogLines());
	}
}

/*
 * Exercises two service bases under Robolectric's ServiceController: a wake-lock service that logs
 * how long it has been running, and a multi-threaded service that handles queued intents.
 * QuickService's static list and latch are shared with the test, which holds the first intent back
 * until both start commands are queued. The tests check queue order, the calling thread's
 * priority, the wake lock and the count of running-time log lines.
 */
package nz.co.meldavia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

	/** Records the intents it handles; the first waits for the test's signal. */
	public static class QuickService extends JSAMultiThreadedService {
		/**
		 * Static because the controller builds the instance, so the test reads handled actions
		 * through the class; copy-on-write because the handler thread adds while the test reads.
		 */
		static final List<String> sHandled = new CopyOnWriteArrayList<String>();
		static final CountDownLatch sFirstMayEnd = new CountDownLatch(1);

		public QuickService(ThreadType threadType) {
			super("quick", 1, threadType, 0);
		}

		public QuickService() {
			this(ThreadType.HANDLER_THREAD);
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			try {
				// Every intent waits on the latch for at most five seconds; after countDown the
				// wait returns at once.
				sFirstMayEnd.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			sHandled.add(intent.getAction());
		}
	}

	public static class PlainThreadService extends QuickService {
		public PlainThreadService() {
			super(ThreadType.THREAD);
		}
	}

	@Test
	public void withNoIdleTimeAQueuedIntentStillRunsAndPlainThreadsLeaveTheCallersPriority() throws Exception {
		ServiceController<QuickService> controller = Robolectric.buildService(QuickService.class).create();
		// Both intents are queued before the latch opens, so the first is still blocked when the
		// second arrives and the list order shows the queue order.
		controller.withIntent(new Intent("first")).startCommand(0, 1).withIntent(new Intent("second")).startCommand(0, 2);
		QuickService.sFirstMayEnd.countDown();
		// Polls for up to five seconds, since handling runs off the test thread.
		long end = System.currentTimeMillis() + 5000;
		while (QuickService.sHandled.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList("first", "second"), QuickService.sHandled);

		Robolectric.buildService(PlainThreadService.class).create().startCommand(0, 1);
		// Starting the plain-thread variant leaves the test thread's priority at 0, the default.
		assertEquals(0, Process.getThreadPriority(Process.myTid()));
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
		// The latest wake lock is the one taken by the service's start commands.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		// 3.5 seconds of fake time gives ticks at 1, 2 and 3 seconds: three lines despite two
		// start commands, so only one ticker runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals(3, runningLogLines());

		controller.destroy();
		assertFalse(lock.isHeld());
		// After destroy the lock is released, and three more seconds add no lines, so the ticker
		// has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(3, runningLogLines());
	}
}

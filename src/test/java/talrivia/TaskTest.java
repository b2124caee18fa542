/*
 * Drives one Task through its lifecycle and checks states, the event order each listener hears,
 * and elapsed and remaining times. Recorder logs events and opens a latch on the first pause and
 * resume; Loop is a task that runs until told to finish or stop; Gated holds its thread before the
 * first pause point, so a test can pause, resume or stop while a pause is requested but not yet
 * taken. Tests on another thread wait on latches or join rather than sleeping.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class TaskTest {

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/** Records each event it hears, and lets a test wait for the paused, resumed and stopped ones. */
	static class Recorder extends TaskAdapter {
		/**
		 * Events are added on the task thread and read on the test thread.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		/**
		 * Count 1: only the first paused or resumed event opens these.
		 */
		final CountDownLatch paused = new CountDownLatch(1);
		final CountDownLatch resumed = new CountDownLatch(1);

		@Override
		public void onTaskStarted() {
			events.add("started");
		}

		@Override
		public void onTaskPausing() {
			events.add("pausing");
		}

		@Override
		public void onTaskPaused() {
			events.add("paused");
			paused.countDown();
		}

		@Override
		public void onTaskResuming() {
			events.add("resuming");
		}

		@Override
		public void onTaskResumed() {
			events.add("resumed");
			resumed.countDown();
		}

		@Override
		public void onTaskStopping() {
			events.add("stopping");
		}

		@Override
		public void onTaskStopped() {
			events.add("stopped");
		}
	}

	/** Loops about once a millisecond, as the javadoc of run() asks, until told to finish or stop. */
	static class Loop extends Task {
		volatile boolean finish;
		/**
		 * Only the task thread writes it; volatile lets the test thread see each new value.
		 */
		volatile int steps;

		@Override
		protected void run() {
			while (!finish && !shouldStop()) {
				tryPause();
				steps++;
				sleep(1);
			}
		}
	}

	/** A Loop whose thread reaches its first tryPause() only once the gate opens. */
	static class Gated extends Loop {
		final CountDownLatch gate = new CountDownLatch(1);

		@Override
		protected void run() {
			await(gate);
			// A pause requested while the thread waited at the gate is taken here, before any step
			// runs.
			tryPause();
			super.run();
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Wrapped so helpers can run inside run(), which declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	static void await(CountDownLatch latch) {
		try {
			// 10 s is below the 20 s rule, so a missed event fails with this message instead of a
			// timeout.
			assertTrue("event not heard in time", latch.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void startRunsTheBodyOnTheCallersThread() {
		final Thread[] ranOn = new Thread[1];
		Task task = new Task() {
			@Override
			protected void run() {
				ranOn[0] = Thread.currentThread();
			}
		};
		Recorder recorder = new Recorder();
		task.addTaskListener(recorder);
		task.start();
		assertSame(Thread.currentThread(), ranOn[0]);
		// No stopping event, as nothing called stop; run simply returned.
		assertEquals(Arrays.asList("started", "stopped"), recorder.events);
		assertEquals(Task.State.STOPPED, task.getState());
	}

	@Test
	public void startOnNewThreadRunsTheBodyOnTheReturnedThread() throws InterruptedException {
		final Thread[] ranOn = new Thread[1];
		Task task = new Task() {
			@Override
			protected void run() {
				ranOn[0] = Thread.currentThread();
			}
		};
		Thread thread = task.startOnNewThread();
		thread.join();
		assertSame(thread, ranOn[0]);
		assertEquals(Task.State.STOPPED, task.getState());

		Loop loop = new Loop();
		thread = loop.startOnNewThreadAndWait();
		// startOnNewThreadAndWait returns only once the task is already running.
		assertEquals(Task.State.RUNNING, loop.getState());
		loop.finish = true;
		thread.join();
	}

	@Test
	public void pauseTakesEffectAtTryPauseAndResumeRunsOnToTheEnd() throws InterruptedException {
		Loop loop = new Loop();
		Recorder recorder = new Recorder();
		loop.addTaskListener(recorder);
		Thread thread = loop.startOnNewThreadAndWait();
		loop.pause(false);
		await(recorder.paused);
		assertEquals(Task.State.PAUSED, loop.getState());
		int steps = loop.steps;
		sleep(20);
		// Unchanged over 20 ms, so the thread is held at tryPause.
		assertEquals(steps, loop.steps);
		loop.resume();
		await(recorder.resumed);
		loop.finish = true;
		thread.join();
		assertEquals(Task.State.STOPPED, loop.getState());
		assertTrue(loop.steps > steps);

		Loop notStarted = new Loop();
		notStarted.addTaskListener(recorder = new Recorder());
		// On a task that never started, pause does nothing, fires no event and does not block.
		notStarted.pause(true);
		assertEquals(Task.State.NOT_STARTED, notStarted.getState());
		assertTrue(recorder.events.isEmpty());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void pauseTrueAndTheWaitingMethodsReturnOnceTheStateIsReached() throws InterruptedException {
		Loop loop = new Loop();
		Thread thread = loop.startOnNewThreadAndWait();
		loop.pause(true);
		assertEquals(Task.State.PAUSED, loop.getState());
		loop.resume();
		loop.finish = true;
		thread.join();
		assertEquals(Task.State.STOPPED, loop.getState());

		loop = new Loop();
		loop.startOnNewThreadAndWait();
		loop.pauseAndWait();
		assertEquals(Task.State.PAUSED, loop.getState());
		loop.resume();
		// After resume, stopAndWait must still stop the loop and return once the state is STOPPED.
		loop.stopAndWait();
		assertEquals(Task.State.STOPPED, loop.getState());
	}

	@Test
	public void stopEndsRunEarly() throws InterruptedException {
		Loop loop = new Loop();
		Recorder recorder = new Recorder();
		loop.addTaskListener(recorder);
		Thread thread = loop.startOnNewThreadAndWait();
		loop.stop();
		thread.join();
		assertEquals(Task.State.STOPPED, loop.getState());
		assertEquals(Arrays.asList("started", "stopping", "stopped"), recorder.events);
	}

	@Test
	public void stopEndsAPausedOrPausingTask() throws InterruptedException {
		Loop loop = new Loop();
		Recorder recorder = new Recorder();
		loop.addTaskListener(recorder);
		Thread thread = loop.startOnNewThreadAndWait();
		loop.pause(true);
		loop.stop();
		thread.join();
		assertEquals(Task.State.STOPPED, loop.getState());
		// Pausing and paused precede stopping, so the pause was fully taken before stop ended it.
		assertEquals(Arrays.asList("started", "pausing", "paused", "stopping", "stopped"), recorder.events);

		Gated gated = new Gated();
		thread = gated.startOnNewThreadAndWait();
		// Pause is requested and then stop while the thread waits at the gate; once released, it
		// must end rather than stay paused.
		gated.pause(false);
		gated.stop();
		gated.gate.countDown();
		thread.join();
		assertEquals(Task.State.STOPPED, gated.getState());
	}

	@Test
	public void resumeBeforeTheThreadHasPausedCancelsThePause() throws InterruptedException {
		Gated gated = new Gated();
		Recorder recorder = new Recorder();
		gated.addTaskListener(recorder);
		Thread thread = gated.startOnNewThreadAndWait();
		gated.pause(false);
		gated.resume();
		// Resume while still pausing returns to RUNNING; the events show resuming and resumed but
		// no paused.
		assertEquals(Task.State.RUNNING, gated.getState());
		gated.gate.countDown();
		gated.stop();
		thread.join();
		assertEquals(Arrays.asList("started", "pausing", "resuming", "resumed", "stopping", "stopped"), recorder.events);

		// Resumed after tryPause() has read the flag, before pauseThread() takes its lock.
		final CountDownLatch flagRead = new CountDownLatch(1), resumed = new CountDownLatch(1);
		// Holds the thread between tryPause reading the pause flag and pauseThread taking its
		// lock, so resume lands in that window; the thread must then not park.
		Loop racing = new Loop() {
			@Override
			protected void pauseThread() {
				flagRead.countDown();
				await(resumed);
				super.pauseThread();
			}
		};
		thread = racing.startOnNewThreadAndWait();
		racing.pause(false);
		await(flagRead);
		racing.resume();
		resumed.countDown();
		racing.finish = true;
		// A bounded join, so a thread wrongly left paused fails the assertion instead of hanging.
		thread.join(10000);
		assertFalse("the thread paused after resume()", thread.isAlive());
	}

	@Test
	public void everyListenerHearsEachEventOnceAndInOrder() throws InterruptedException {
		Loop loop = new Loop();
		Recorder twice = new Recorder(), other = new Recorder(), removed = new Recorder();
		loop.addTaskListener(twice);
		// Added twice, yet expected to hear each event only once.
		loop.addTaskListener(twice);
		loop.addTaskListener(other);
		loop.addTaskListener(removed);
		// True because the listener was registered; it then hears nothing.
		assertTrue(loop.removeTaskListener(removed));
		Thread thread = loop.startOnNewThreadAndWait();
		loop.pause(false);
		await(twice.paused);
		loop.resume();
		await(twice.resumed);
		loop.stop();
		thread.join();
		List<String> all = Arrays.asList("started", "pausing", "paused", "resuming", "resumed", "stopping", "stopped");
		assertEquals(all, twice.events);
		assertEquals(all, other.events);
		assertTrue(removed.events.isEmpty());
	}

	@Test
	public void elapsedTimeLeavesOutPausesAndEstimateFollowsProgress() throws InterruptedException {
		Loop loop = new Loop();
		Recorder recorder = new Recorder();
		loop.addTaskListener(recorder);
		Thread thread = loop.startOnNewThreadAndWait();
		// -1 before any progress has been set.
		assertEquals(-1, loop.getEstimatedTimeRemaining());
		loop.pause(false);
		await(recorder.paused);
		long paused = loop.getElapsedTime();
		loop.setProgress(0.25f);
		// Remaining is elapsed × (1 − p) / p; at p = 0.25 that is three times elapsed, say 40 ms
		// gives 120 ms, within 3 ms for rounding.
		assertEquals(3 * paused, loop.getEstimatedTimeRemaining(), 3);
		sleep(500);
		// Time paused is not counted: 500 ms of pause moves elapsed by at most 1 ms.
		assertEquals(paused, loop.getElapsedTime(), 1);
		loop.resume();
		await(recorder.resumed);
		assertTrue(loop.getElapsedTime() < paused + 500);
		loop.stop();
		thread.join();
		long stopped = loop.getElapsedTime();
		sleep(20);
		// Elapsed time is frozen after the stop, and nothing remains.
		assertEquals(stopped, loop.getElapsedTime());
		assertEquals(0, loop.getEstimatedTimeRemaining());
	}
}

/*
 * Checks that sub-tasks of a MultithreadedTask run at the same time, that the parent's progress is
 * the mean of theirs, that pause and resume reach sub-tasks still running, and that stop ends
 * paused or pausing sub-tasks. Three tests share the Looping fixture and wait on its latches
 * before acting, so a sub-task is known to be running or ended. The 20 s rule turns a hang into a
 * failure.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class MultithreadedTaskTest {

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/** One sub-task that ends at once and two that loop until told to finish or stop. */
	static class Looping extends MultithreadedTask {
		final CountDownLatch oneEnded = new CountDownLatch(1);
		/**
		 * Counts down once per looping sub-task, so awaiting it means both are inside their loops.
		 */
		final CountDownLatch twoStarted = new CountDownLatch(2);
		volatile boolean finish;

		@Override
		protected void run() {
			SubTask quick = new SubTask() {
				@Override
				protected void run() {
				}
			};
			quick.addTaskListener(new TaskAdapter() {
				@Override
				public void onTaskStopped() {
					oneEnded.countDown();
				}
			});
			addTask(quick);
			for (int i = 0; i < 2; i++) {
				addTask(new SubTask() {
					@Override
					protected void run() {
						twoStarted.countDown();
						// Ends when the test sets finish or on stop; tryPause makes each pass a
						// pause point.
						while (!finish && !shouldStop()) {
							tryPause();
							TaskTest.sleep(1);
						}
					}
				});
			}
			executeTasks();
		}
	}

	@Test
	public void subTasksRunTogetherAndProgressIsTheirMean() {
		final CountDownLatch bothStarted = new CountDownLatch(2);
		final boolean[] met = new boolean[2];
		final float[] progress = { 0.2f, 0.8f };
		MultithreadedTask task = new MultithreadedTask() {
			@Override
			protected void run() {
				for (int i = 0; i < 2; i++) {
					final int index = i;
					addTask(new SubTask() {
						@Override
						protected void run() {
							bothStarted.countDown();
							try {
								// True only if the other sub-task also counts down within 10 s,
								// which cannot happen if sub-tasks run one after another.
								met[index] = bothStarted.await(10, TimeUnit.SECONDS);
							} catch (InterruptedException e) {
								return;
							}
							setProgress(progress[index]);
						}
					});
				}
				executeTasks();
			}
		};
		// start runs on this thread, so it returns only after both sub-tasks have finished.
		task.start();
		assertTrue(met[0] && met[1]);
		for (Task subTask : task.getTasks())
			assertEquals(Task.State.STOPPED, subTask.getState());
		// The mean of 0.2 and 0.8 is 0.5.
		assertEquals(0.5f, task.getProgress(), 1e-6f);
	}

	@Test
	public void pauseAndResumeReachEverySubTaskThatHasNotEnded() throws InterruptedException {
		Looping task = new Looping();
		TaskTest.Recorder recorder = new TaskTest.Recorder();
		task.addTaskListener(recorder);
		Thread thread = task.startOnNewThreadAndWait();
		TaskTest.await(task.twoStarted);
		// Waits for the quick sub-task to stop, so the pause below meets only the two loops.
		TaskTest.await(task.oneEnded);
		task.pause(true);
		assertEquals(Task.State.PAUSED, task.getState());
		// Index 0 is the quick sub-task, already stopped, so only indexes 1 and 2 are expected to
		// be paused.
		for (Task subTask : task.getTasks().subList(1, 3))
			assertEquals(Task.State.PAUSED, subTask.getState());
		task.resume();
		TaskTest.await(recorder.resumed);
		assertEquals(Task.State.RUNNING, task.getState());
		// Lets both loops end normally so the parent reaches STOPPED without a stop call.
		task.finish = true;
		thread.join();
		assertEquals(Task.State.STOPPED, task.getState());
	}

	@Test
	public void stopOnAPausedTaskEndsEverySubTaskEarly() throws InterruptedException {
		Looping task = new Looping();
		Thread thread = task.startOnNewThreadAndWait();
		TaskTest.await(task.twoStarted);
		task.pause(true);
		task.stop();
		thread.join();
		assertEquals(Task.State.STOPPED, task.getState());
		for (Task subTask : task.getTasks())
			assertEquals(Task.State.STOPPED, subTask.getState());
	}

	@Test
	public void stopWhilePausingIsNotUndoneByTheEndOfThePause() throws InterruptedException {
		final Looping task = new Looping();
		TaskTest.Recorder recorder = new TaskTest.Recorder();
		task.addTaskListener(recorder);
		task.addTaskListener(new TaskAdapter() {
			@Override
			public void onTaskPausing() {
				// Stops from inside the pausing event; the task must still end stopped and never
				// report paused.
				task.stop();
			}
		});
		Thread thread = task.startOnNewThreadAndWait();
		TaskTest.await(task.twoStarted);
		task.pause(true);
		thread.join();
		assertEquals(Task.State.STOPPED, task.getState());
		assertFalse(recorder.events.contains("paused"));
	}
}

/*
 * Counts the primes below args[0] by cutting the range into args[1] contiguous slices, each a
 * sub-task that trial-divides its numbers and adds primes to one shared counter. The main thread
 * starts the task on its own thread, pauses it after 100 ms to print state, progress and timing,
 * then resumes and joins before printing the total, while a listener prints each lifecycle event.
 */
import java.util.concurrent.atomic.AtomicInteger;

import talrivia.MultithreadedTask;
import talrivia.TaskAdapter;

/**
 * Counts the primes below a number with one sub-task for each slice of the range, pausing once
 * on the way. After the build: java -cp target/classes example/CountPrimes.java 2000000 4
 */
public class CountPrimes {

	public static void main(String[] args) throws InterruptedException {
		final int limit = Integer.parseInt(args[0]);
		final int slices = Integer.parseInt(args[1]);
		// Atomic because every sub-task increments it from its own thread.
		final AtomicInteger count = new AtomicInteger();
		MultithreadedTask task = new MultithreadedTask() {
			@Override
			protected void run() {
				for (int i = 0; i < slices; i++) {
					// Computed in long so limit * i cannot overflow; with limit 2000000 and 4
					// slices, slice 3 covers 1500000 up to 2000000, and each slice ends where the
					// next begins.
					final int from = (int) ((long) limit * i / slices);
					final int to = (int) ((long) limit * (i + 1) / slices);
					addTask(new SubTask() {
						@Override
						protected void run() {
							for (int n = from; n < to && !shouldStop(); n++) {
								tryPause();
								if (isPrime(n))
									count.incrementAndGet();
								// An empty slice never enters the loop, so to - from is never zero
								// on this line.
								setProgress((float) (n + 1 - from) / (to - from));
							}
						}
					});
				}
				executeTasks();
			}
		};
		task.addTaskListener(new TaskAdapter() {
			@Override
			public void onTaskStarted() {
				System.out.println("started");
			}

			@Override
			public void onTaskPausing() {
				System.out.println("pausing");
			}

			@Override
			public void onTaskPaused() {
				System.out.println("paused");
			}

			@Override
			public void onTaskResuming() {
				System.out.println("resuming");
			}

			@Override
			public void onTaskResumed() {
				System.out.println("resumed");
			}

			@Override
			public void onTaskStopping() {
				System.out.println("stopping");
			}

			@Override
			public void onTaskStopped() {
				System.out.println("stopped");
			}
		});
		Thread thread = task.startOnNewThreadAndWait();
		Thread.sleep(100);
		task.pause(true);
		System.out.printf("%s: progress %.2f, elapsed %d ms, about %d ms left%n", task.getState(),
				task.getProgress(), task.getElapsedTime(), task.getEstimatedTimeRemaining());
		task.resume();
		thread.join();
		System.out.println(count + " primes below " + limit);
	}

	static boolean isPrime(int n) {
		if (n < 2)
			return false;
		// The long product keeps d * d from overflowing when n is near Integer.MAX_VALUE.
		for (int d = 2; (long) d * d <= n; d++)
			if (n % d == 0)
				return false;
		return true;
	}
}

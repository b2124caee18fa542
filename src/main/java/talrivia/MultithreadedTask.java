/*
 * Runs a list of sub-tasks, each on its own thread, and passes pause, resume and stop on to all of
 * them. Subclasses register sub-tasks with addTask and call executeTasks from run, which blocks
 * until every sub-task thread has ended. Each lifecycle call first sets this task's own state,
 * then attaches a one-shot listener to each sub-task and waits on a local lock until all of them
 * reach the target state. Progress is the mean of the sub-tasks' progress.
 */
package talrivia;

import java.util.ArrayList;
import java.util.List;

public abstract class MultithreadedTask extends Task {

	private final List<Task> tasks = new ArrayList<Task>();

	protected final void executeTasks() {
		List<Thread> threads = new ArrayList<Thread>();
		// All threads are started before any is joined, so the sub-tasks run in parallel.
		for (Task task : tasks)
			threads.add(task.startOnNewThread());
		try {
			for (Thread thread : threads)
				thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void pause(boolean wait) {
		if (getState() == State.PAUSING || getState() == State.PAUSED || getState() == State.STOPPING
				|| getState() == State.STOPPED)
			return;
		dispatchPausing();
		final Object PAUSE_LOCK = new Object();
		for (final Task task : tasks) {
			// The listener is added before task.pause is called, so a sub-task that pauses at once
			// still sends its notify; the listener removes itself after the first paused or
			// stopped event.
			task.addTaskListener(new TaskAdapter() {
				@Override
				public void onTaskPaused() {
					synchronized (PAUSE_LOCK) {
						PAUSE_LOCK.notify();
					}
					task.removeTaskListener(this);
				}

				@Override
				public void onTaskStopped() {
					synchronized (PAUSE_LOCK) {
						PAUSE_LOCK.notify();
					}
					task.removeTaskListener(this);
				}

			});
			task.pause(false);
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized (PAUSE_LOCK) {
					boolean paused = true;
					// Each sub-task is checked under the lock before waiting, and listeners notify
					// under the same lock, so no wakeup is lost. Example: with A PAUSED and B
					// RUNNING, paused is false and the thread waits; when B pauses, its listener
					// notifies and both pass.
					while (true) {
						for (Task task : tasks) {
							// With no sub-tasks the loop body never runs, paused stays true and
							// the wait ends at once.
							paused = task.getState() == State.PAUSED || task.getState() == State.STOPPED;
							if (!paused)
								break;
						}
						if (paused)
							break;
						try {
							PAUSE_LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// A stop, or the end of the task, may have come first: paused would undo it.
				if (getState() == State.PAUSING)
					dispatchPaused();
			}
		};
		// With wait true the caller's thread does the waiting; otherwise pause returns at once.
		if (wait) {
			runnable.run();
		} else {
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	@Override
	public void resume() {
		if (getState() == State.PAUSING || getState() == State.RESUMING || getState() == State.RUNNING
				|| getState() == State.STOPPING || getState() == State.STOPPED)
			return;
		dispatchResuming();
		final Object RESUME_LOCK = new Object();
		for (final Task task : tasks) {
			task.addTaskListener(new TaskAdapter() {
				@Override
				public void onTaskResumed() {
					synchronized (RESUME_LOCK) {
						RESUME_LOCK.notify();
					}
					task.removeTaskListener(this);
				}

				// A sub-task stopped while paused ends without a resumed event.
				@Override
				public void onTaskStopped() {
					synchronized (RESUME_LOCK) {
						RESUME_LOCK.notify();
					}
					task.removeTaskListener(this);
				}

			});
			task.resume();
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (RESUME_LOCK) {
					boolean resumed = true;
					while (true) {
						for (Task task : tasks) {
							// As in pause(), a sub-task that has ended or is being stopped cannot
							// hold up the wait.
							State taskState = task.getState();
							resumed = taskState == State.RUNNING || taskState == State.STOPPING
									|| taskState == State.STOPPED;
							if (!resumed)
								break;
						}
						if (resumed)
							break;
						try {
							RESUME_LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// A stop, or the end of the task, may have come first: resumed would undo it.
				if (getState() == State.RESUMING)
					dispatchResumed();
			}
		});
		thread.start();
	}

	@Override
	public void stop() {
		if (getState() == State.STOPPING || getState() == State.STOPPED)
			return;
		// resume() sets RESUMING, which dispatchStopping then replaces with STOPPING, so resume's
		// waiting thread finds the state is no longer RESUMING and sends no resumed event.
		if (getState() == State.PAUSED) {
			resume();
		}
		dispatchStopping();
		final Object STOP_LOCK = new Object();
		for (final Task task : tasks) {
			task.addTaskListener(new TaskAdapter() {

				@Override
				public void onTaskStopped() {
					synchronized (STOP_LOCK) {
						STOP_LOCK.notify();
					}
					task.removeTaskListener(this);
				}

			});
			task.stop();
		}
		// This thread dispatches nothing; this task reaches STOPPED only through start() once run
		// returns.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (STOP_LOCK) {
					boolean stopped = true;
					while (true) {
						for (Task task : tasks) {
							stopped = task.getState() == State.STOPPED;
							if (!stopped)
								break;
						}
						if (stopped)
							break;
						try {
							STOP_LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		thread.start();
	}

	protected final List<Task> getTasks() {
		return tasks;
	}

	protected void addTask(SubTask task) {
		tasks.add(task);
	}

	protected abstract class SubTask extends Task {
	}

	@Override
	public long getEstimatedTimeRemaining() {
		// Make sure the progress is updated before we return.
		setProgress(getProgress());
		return super.getEstimatedTimeRemaining();
	}

	@Override
	public float getProgress() {
		return getCombinedProgress();
	}

	protected float getCombinedProgress() {
		float totalProgress = 0;
		final int taskCount = tasks.size();
		for (int i = 0; i < taskCount; ++i) {
			totalProgress += tasks.get(i).getProgress();
		}
		// Float division, so an empty task list yields NaN rather than an exception.
		return (totalProgress / taskCount);
	}

}

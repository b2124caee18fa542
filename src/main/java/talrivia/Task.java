package talrivia;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A task class for managing background tasks (asynchronous task execution)
 * easily without having to worry about the lifecycle
 * (starting/pausing/resuming/stopping) of the task itself. Allows for easy
 * uniform asynchronous execution with minimal code through extending this
 * class.
 */
public abstract class Task {

	// Fields ///////////////////////////////////////////////////////////////////

	/** The unique ID for this task. */
	private final UUID id = UUID.randomUUID();

	/**
	 * Dispatch iterates over a snapshot, so a listener may remove itself from inside its own
	 * callback.
	 */
	private final CopyOnWriteArrayList<TaskListener> taskListeners = new CopyOnWriteArrayList<TaskListener>();

	/**
	 * Volatile because the task thread writes the state while other threads read it without
	 * locking.
	 */
	private volatile State state = State.NOT_STARTED;

	private float progress = 0.0f;

	// Timing variables
	private long startTime, lastPauseTime, totalPauseTime, endTime;

	/** Lock used to control pausing and resuming the thread. */
	private final Object LIFECYCLE_LOCK = new Object();
	/** Lock used to synchronize dispatching of task listener events. */
	protected final Object LISTENER_LOCK = new Object();

	/** <code>true</code> when the thread should pause itself when possible. */
	protected volatile boolean requestPause = false;
	/** <code>true</code> when the thread should stop itself in a safe manner. */
	protected volatile boolean requestStop = false;

	// Methods //////////////////////////////////////////////////////////////////

	/**
	 * Pauses the current thread and waits for a resume (notify) command.
	 */
	protected void pauseThread() {
		// Paused is dispatched while holding the lock that resume() needs for its notify. The
		// notify therefore cannot arrive before wait() begins.
		synchronized (LIFECYCLE_LOCK) {
			// Checked again under the lock: a resume() or stop() since tryPause() read the flag
			// has cleared it, and the thread goes on without pausing.
			if (!requestPause) {
				return;
			}
			try {
				dispatchPaused();
				LIFECYCLE_LOCK.wait();
				dispatchResumed();
			} catch (InterruptedException e) {
				// An interrupt ends the pause without dispatching resumed, so the state stays
				// PAUSED; the flag is restored so run() can see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Attempts to pause the current thread, if possible. If a paused state has
	 * been requested then the thread will attempt to pause.
	 */
	protected void tryPause() {
		// This is the only place a pause request takes effect, so run() must call it regularly.
		if (requestPause) {
			pauseThread();
		}
	}

	/**
	 * True if a stop request has been sent to the thread. In such a situation the
	 * inner run() method should finish its work and return.
	 */
	protected boolean shouldStop() {
		return requestStop;
	}

	// Starting and stopping ////////////////////////////////////////////////////

	/**
	 * Starts the thread on the current thread and executes the task.
	 */
	public void start() {
		// Runs on the caller's thread. Stopped is dispatched whenever run() returns, whether it
		// finished or obeyed shouldStop(); an exception from run() skips it.
		dispatchStarted();
		run();
		dispatchStopped();
	}

	/**
	 * Starts the thread on a newly created thread and executes the task within
	 * that.
	 * 
	 * @return The newly created thread executing the task itself.
	 */
	public Thread startOnNewThread() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Starts the thread on a newly created thread and waits for the new thread to
	 * actually begin execution before returning. This is useful for stopping the
	 * race-condition (in some cases) where the thread may not have started
	 * executing when the method is returning instead of starting. While not
	 * essentially a bad thing, this method allows the user of this task to wait
	 * until the thread is running.
	 * <p>
	 * e.g.
	 * <code>Task task = new Task() {... someMethod() {...}}; task.startOnNewThreadAndWait(); task.someMethod();</code>
	 * <p>
	 * 
	 * @return The newly created thread executing the task itself.
	 */
	public Thread startOnNewThreadAndWait() {
		final Object LOCK = new Object();
		// The listener is registered before the thread starts, so the started event cannot be
		// missed.
		addTaskListener(new TaskAdapter() {
			@Override
			public void onTaskStarted() {
				synchronized (LOCK) {
					LOCK.notify();
				}
				removeTaskListener(this);
			}
		});
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
		thread.start();
		synchronized (LOCK) {
			try {
				// Checked under the lock the listener notifies on, so a start that already
				// happened is not waited for.
				if (getState() == State.NOT_STARTED) {
					LOCK.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		return thread;
	}

	/**
	 * Pauses the task/thread. The thread isn't guaranteed to be paused until the
	 * inner run method calls tryPause().
	 * 
	 * @param wait
	 *            True to wait until the task has actually paused, false to return
	 *            immediately.
	 */
	public void pause(boolean wait) {
		// A repeated request while PAUSING sets the flag again but does not dispatch the pausing
		// event twice.
		if (state == State.NOT_STARTED || state == State.PAUSED || state == State.STOPPING
				|| state == State.STOPPED) {
			return;
		}
		// The event goes first, so the thread cannot pause before the state reads PAUSING.
		if (state != State.PAUSING) {
			dispatchPausing();
		}
		requestPause = true;
		if (wait) {
			waitFor(State.PAUSED);
		}
	}

	/**
	 * @deprecated Use {@link #pause(boolean)} with <code>true</code>.
	 */
	@Deprecated
	public void pauseAndWait() {
		pause(true);
	}

	/**
	 * Waits until the task reaches the given state, or has stopped. The listener is added before
	 * the state is checked, so the event cannot be missed, and removed afterwards.
	 */
	private void waitFor(State target) {
		final Object LOCK = new Object();
		TaskListener taskListener = new TaskAdapter() {
			@Override
			public void onTaskPaused() {
				synchronized (LOCK) {
					LOCK.notify();
				}
			}

			@Override
			public void onTaskStopped() {
				synchronized (LOCK) {
					LOCK.notify();
				}
			}
		};
		addTaskListener(taskListener);
		synchronized (LOCK) {
			try {
				while (getState() != target && getState() != State.STOPPED) {
					LOCK.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		removeTaskListener(taskListener);
	}

	/**
	 * Resumes the task/thread. The thread isn't guaranteed to have stopped pausing
	 * until the inner run method calls tryPause() and instead of pausing, returns
	 * back to task execution.
	 */
	public void resume() {
		// Also accepted while PAUSING: clearing the flag before the thread pauses cancels the
		// pause, and the task is running again at once.
		if (state == State.NOT_STARTED || state == State.RUNNING || state == State.STOPPING
				|| state == State.STOPPED) {
			return;
		}
		// Make sure the thread is resumed when the thread is in a waiting state.
		synchronized (LIFECYCLE_LOCK) {
			boolean cancelled = state == State.PAUSING;
			requestPause = false;
			if (state != State.RESUMING) {
				dispatchResuming();
			}
			// Wakes the thread waiting in pauseThread. If nothing is waiting yet, the cleared flag
			// keeps tryPause() from pausing.
			LIFECYCLE_LOCK.notify();
			if (cancelled) {
				state = State.RUNNING;
				sendOnTaskResumed();
			}
		}
	}

	/**
	 * Stops the task/thread. The thread isn't guaranteed to have stopped until the
	 * inner run method checks shouldStop() and returns.
	 */
	public void stop() {
		// Sets a flag that run() must check with shouldStop(). Under the lock of pauseThread, a
		// paused thread is woken and a pausing one does not pause, so both see the flag.
		if (state == State.NOT_STARTED || state == State.STOPPING || state == State.STOPPED) {
			return;
		}
		synchronized (LIFECYCLE_LOCK) {
			dispatchStopping();
			requestPause = false;
			requestStop = true;
			LIFECYCLE_LOCK.notify();
		}
	}

	/**
	 * Stops the task and waits until run() has returned.
	 */
	@Deprecated
	public void stopAndWait() {
		stop();
		waitFor(State.STOPPED);
	}

	/**
	 * Dispatches events that occur when the task starts.
	 */
	private void dispatchStarted() {
		startTime = System.currentTimeMillis();
		state = State.RUNNING;
		sendOnTaskStarted();
	}

	protected void dispatchPausing() {
		state = State.PAUSING;
		sendOnTaskPausing();
	}

	/**
	 * Dispatches events that occur when the task pauses.
	 */
	protected void dispatchPaused() {
		// The request is consumed here, so the next tryPause() does not pause again without a new
		// request.
		requestPause = false;
		lastPauseTime = System.currentTimeMillis();
		state = State.PAUSED;
		sendOnTaskPaused();
	}

	protected void dispatchResuming() {
		state = State.RESUMING;
		sendOnTaskResuming();
	}

	/**
	 * Dispatches events that occur when the task resumes.
	 */
	protected void dispatchResumed() {
		// A pause from 10000 ms to 12500 ms adds 2500 ms.
		totalPauseTime += System.currentTimeMillis() - lastPauseTime;
		// Woken by stop(): the pause is counted, but the task stays STOPPING.
		if (state == State.STOPPING) {
			return;
		}
		state = State.RUNNING;
		sendOnTaskResumed();
	}

	protected void dispatchStopping() {
		state = State.STOPPING;
		sendOnTaskStopping();
	}

	/**
	 * Dispatches events that occur when the task stops.
	 */
	private void dispatchStopped() {
		endTime = System.currentTimeMillis();
		state = State.STOPPED;
		sendOnTaskStopped();
	}

	// Task listeners ///////////////////////////////////////////////////////////

	/**
	 * Adds the given task listener to receive events from the task. If the listener
	 * has already been added then this method will not execute.
	 * 
	 * @param taskListener
	 *            The listener to add
	 */
	public void addTaskListener(TaskListener taskListener) {
		if (!taskListeners.contains(taskListener)) {
			taskListeners.add(taskListener);
		}
	}

	/**
	 * Removes the given task listener from receiving events from the task if the
	 * listener was previously added.
	 * 
	 * @param taskListener
	 *            The listener to remove
	 */
	public boolean removeTaskListener(TaskListener taskListener) {
		return taskListeners.remove(taskListener);
	}

	// Getters and setters //////////////////////////////////////////////////////

	/**
	 * Gets how long the task has been running, excluding paused time, in
	 * milliseconds.
	 * 
	 * @return How long the task has been running, in milliseconds
	 */
	public long getElapsedTime() {
		switch (state) {
		case NOT_STARTED:
			return 0;
		case PAUSED:
			// Excludes the pause in progress: this equals lastPauseTime - startTime -
			// totalPauseTime. For start 0, lastPause 5000 and total 1000, that is 4000.
			return System.currentTimeMillis() - startTime - (System.currentTimeMillis() - lastPauseTime)
					- totalPauseTime;
		case STOPPED:
			// Fixed once stopped, because endTime is no longer updated.
			return endTime - startTime - totalPauseTime;
		default:
			return System.currentTimeMillis() - startTime - totalPauseTime;
		}
	}

	/**
	 * Returns the current progress of the task.
	 */
	public float getProgress() {
		return progress;
	}

	/**
	 * Sets the task's current progress.
	 * 
	 * @param progress
	 *            The progress to set
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}

	/**
	 * Returns the current state of the task.
	 */
	public State getState() {
		return state;
	}

	protected long getTotalPauseTime() {
		return totalPauseTime;
	}

	// Other ////////////////////////////////////////////////////////////////////

	/**
	 * Returns the estimated time remaining for the task to complete, in
	 * milliseconds. If the task has stopped this method returns 0. If the current
	 * progress is 0 the time remaining can't be estimated and this method returns
	 * -1.
	 * 
	 * @return Estimated time remaining, in milliseconds. A value of 0 means the
	 *         task has stopped and a value of -1 means that the method was unable
	 *         to estimate the time remaining
	 */
	public long getEstimatedTimeRemaining() {
		if (state == State.STOPPED) {
			return 0;
		} else if (progress == 0.0f) {
			return -1;
		}
		// Assumes progress runs from 0 to 1. With 30000 ms elapsed and progress 0.25, the total
		// estimate is 120000 ms, leaving 90000 ms.
		return (long) ((((double) getElapsedTime()) / progress) * (1 - progress));
	}

	// Task listener dispatcher methods /////////////////////////////////////////

	/**
	 * Dispatches an event when the task starts executing.
	 */
	private void sendOnTaskStarted() {
		// Listeners run on whichever thread changes the state. The lock keeps events from
		// different threads from interleaving.
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskStarted();
			}
		}
	}

	/**
	 * Dispatches an event when the task has been requested to pause. At this event
	 * the task hasn't actually paused its thread.
	 */
	private void sendOnTaskPausing() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskPausing();
			}
		}
	}

	/**
	 * Dispatches an event when the task has paused running.
	 */
	private void sendOnTaskPaused() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskPaused();
			}
		}
	}

	/**
	 * Dispatches an event when the task has been requested to resume. At this event
	 * the task hasn't actually resumed its thread.
	 */
	private void sendOnTaskResuming() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskResuming();
			}
		}
	}

	/**
	 * Dispatches an event when the task has resumed running.
	 */
	private void sendOnTaskResumed() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskResumed();
			}
		}
	}

	private void sendOnTaskStopping() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskStopping();
			}
		}
	}

	private void sendOnTaskStopped() {
		synchronized (LISTENER_LOCK) {
			for (TaskListener taskListener : taskListeners) {
				taskListener.onTaskStopped();
			}
		}
	}

	// Abstract methods /////////////////////////////////////////////////////////

	/**
	 * The body of the task. You <b>MUST</b> call tryPause() during the execution
	 * of the task in order for pausing to work.
	 */
	protected abstract void run();

	// Accessor methods /////////////////////////////////////////////////////////

	/**
	 * Returns the unique, random task ID for this task.
	 */
	public UUID getId() {
		return id;
	}

	/**
	 * The state of the task's thread.
	 */
	public static enum State {
		/**
		 * Usual path: NOT_STARTED, RUNNING, then PAUSING, PAUSED, RESUMING and back to RUNNING any
		 * number of times, then STOPPING and STOPPED.
		 */
		NOT_STARTED, RUNNING, PAUSING, PAUSED, RESUMING, STOPPING, STOPPED
	}
}

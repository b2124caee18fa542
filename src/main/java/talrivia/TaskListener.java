package talrivia;

/**
 * Listens to events reported by the task/thread.
 */
public interface TaskListener {

	/**
	 * Invoked when the task has paused its thread.
	 */
	public void onTaskPaused();

	/**
	 * Invoked when a pause is requested, before the thread has paused.
	 */
	public void onTaskPausing();
	
	/**
	 * Invoked when the task has resumed its thread.
	 */
	public void onTaskResumed();

	public void onTaskResuming();
	
	/**
	 * Invoked when the task is starting its thread.
	 */
	public void onTaskStarted();

	/**
	 * Invoked when the task has stopped.
	 */
	public void onTaskStopped();
	
	/**
	 * Invoked when a stop is requested, before run() returns.
	 */
	public void onTaskStopping();
}

/*
 * Every callback is a no-op, so an anonymous subclass, as in the example and tests, overrides one
 * or a few events and ignores the rest.
 */
package talrivia;

/**
 * An empty implementation of {@link TaskListener}, so a listener overrides only the events it
 * needs.
 */
public abstract class TaskAdapter implements TaskListener {

	@Override
	public void onTaskPaused() {
	}

	@Override
	public void onTaskPausing() {
	}

	@Override
	public void onTaskResumed() {
	}

	@Override
	public void onTaskResuming() {
	}

	@Override
	public void onTaskStarted() {
	}

	@Override
	public void onTaskStopped() {
	}

	@Override
	public void onTaskStopping() {
	}
}

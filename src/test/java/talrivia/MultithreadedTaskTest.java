package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class MultithreadedTaskTest {

	@Rule
	public Timeout timeout = Timeout.seconds(20);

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
		task.start();
		assertTrue(met[0] && met[1]);
		for (Task subTask : task.getTasks())
			assertEquals(Task.State.STOPPED, subTask.getState());
		assertEquals(0.5f, task.getProgress(), 1e-6f);
	}
}

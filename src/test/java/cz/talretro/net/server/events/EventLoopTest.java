/*
 * Tests two edge cases of the event loop: pushing an event after close, and whether a failed event
 * leaves company keys on its pool thread.
 */
package cz.talretro.net.server.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cz.talretro.api.CurrentInstanceCompanyKeys;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventLoopTest {

	@Test
	void aClosedLoopDropsNewEventsAndReportsItsQueueAsClosed() {
		EventLoop loop = new EventLoop(new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()), null);
		assertEquals(0, loop.getQueueSize());
		loop.close();
		// Once the loop is closed, its queue size is reported as -1 instead of a count.
		assertEquals(-1, loop.getQueueSize());
		// no RejectedExecutionException reaches the watcher that pushes the event
		loop.pushEvent(new AsyncEvent(null, 1, EventReason.values()[0]), new EventContext("i", "c", "u", null));
	}

	@Test
	void anEventWhoseUserCannotBeSetUpLeavesNoCompanyKeysOnThePooledThread() throws Exception {
		// A pool of one thread with an unbounded FIFO queue, so the task submitted below runs on
		// the same thread, and only after the event's task.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
		EventLoop loop = new EventLoop(executor, null);
		loop.registerHandler((context, args, event) -> { });
		loop.pushEvent(new AsyncEvent(null, 1, EventReason.values()[0]), new EventContext("i", "c", "t4-nobody", Locale.ROOT));
		// the next task on the same thread runs for no company
		assertNull(executor.submit(CurrentInstanceCompanyKeys::getCompanyId).get());
		loop.close();
	}
}

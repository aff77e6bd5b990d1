/*
 * Builds one shared EventLoop on a single-thread executor with an unbounded queue, so submitted
 * work runs one task at a time in queue order. The static block registers DokladEet and the
 * container's HooksBridge while the class initializes, so any caller of get() sees both handlers
 * already registered.
 */
package cz.talretro.net.server.events;

import cz.talretro.api.AdminHelper;
import cz.talretro.net.server.events.handlers.DokladEet;
import cz.talretro.net.server.events.handlers.HooksBridge;
import cz.talretro.util.FlexiContainer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class MainEventLoop {
	private MainEventLoop() {
	}

	private static final EventLoop LOOP = new EventLoop(new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new EventLoopThreadFactory()), FlexiContainer.getMainComponent(AdminHelper.class));

	static {
		LOOP.registerHandler(new DokladEet());
		LOOP.registerHandler(FlexiContainer.getMainComponent(HooksBridge.class));
	}

	public static EventLoop get() {
		return LOOP;
	}

	static class EventLoopThreadFactory implements ThreadFactory {

		private final AtomicInteger threadNumber;

		public EventLoopThreadFactory() {
			threadNumber = new AtomicInteger(1);
		}

		@Override
		public Thread newThread(Runnable r) {
			// Numbering starts at 1 and goes up by one for each thread the executor asks for.
			return new Thread(r, "EventLoopPool-thread-" + threadNumber.getAndIncrement());
		}

	}
}

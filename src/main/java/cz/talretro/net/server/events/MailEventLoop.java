/*
 * Holds one shared EventLoop for mail events, built when the class is first initialized. It runs
 * on a fixed pool of two threads with an unbounded queue. The two mail handlers are registered in
 * order. AdminHelper must already be available from FlexiContainer at that point.
 */
package cz.talretro.net.server.events;

import cz.talretro.api.AdminHelper;
import cz.talretro.net.server.events.handlers.AktualMzdyMail;
import cz.talretro.net.server.events.handlers.DoklFakMail;
import cz.talretro.util.FlexiContainer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class MailEventLoop {

    private MailEventLoop() {
    }

    private static final EventLoop LOOP;

    static {

        final EventLoop loop = new EventLoop(new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new EventLoopThreadFactory()),
                FlexiContainer.getMainComponent(AdminHelper.class));

        loop.registerHandler(new DoklFakMail());
        loop.registerHandler(new AktualMzdyMail());

        LOOP = loop;
    }

    public static EventLoop get() {
        return LOOP;
    }

    static class EventLoopThreadFactory implements ThreadFactory {

        /**
         * Starts at 1, so threads are named MailLoopPool-thread-1, -2 and so on.
         */
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(r, "MailLoopPool-thread-" + this.threadNumber.getAndIncrement());
        }
    }
}

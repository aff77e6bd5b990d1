/*
 * Runs HookProcessor against a local HttpServer whose path picks the answer: "/ok" and "/big" give
 * 200, "/moved" gives a 301 with Location, "/moved-nowhere" a 301 without one, and any other path
 * the status it names. Each fireHook result is compared with the expected penalty set, and
 * redirects and 410 are expected as exceptions. The second test blocks the hook lookup with
 * semaphores to check that a retry arriving during a firing keeps its own scheduled task.
 */
package cz.talretro.net.server.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.api.changes.ChangeList;
import cz.talretro.api.changes.Hook;
import cz.talretro.api.changes.HookDataFormat;
import cz.talretro.api.changes.HookPenalty;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.net.server.exception.HookIsGoneException;
import cz.talretro.net.server.exception.HookRedirectedException;
import cz.talretro.net.server.services.NoCompaniesManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Firing a web hook: what the target answers decides the penalties (and so the delay of the next
 * firing), a permanent redirect moves the hook, 410 removes it.
 */
class HookProcessorTest {

	@Test
	void theTargetsAnswerDecidesThePenalties() throws Exception {
		NoCompaniesManager.register();
		// Synchronized, because the server's handler threads add to it while the test thread reads
		// it.
		List<String> received = Collections.synchronizedList(new ArrayList<>());
		HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		target.createContext("/", exchange -> {
			// Each request is recorded as its content type, secret key header and body, joined by
			// spaces.
			received.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("X-FB-Hook-SecKey")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/moved")) {
				if (path.equals("/moved")) {
					exchange.getResponseHeaders().add("Location", "http://127.0.0.1:1/new-hook");
				}
				exchange.sendResponseHeaders(301, -1);
			} else {
				int status = path.equals("/ok") || path.equals("/big") ? 200 : Integer.parseInt(path.substring(1));
				byte[] body = new byte[path.equals("/big") ? 2048 : 10];
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		target.start();
		HookProcessor processor = new HookProcessor();
		try {
			String base = "http://127.0.0.1:" + target.getAddress().getPort();
			assertEquals(EnumSet.noneOf(HookPenalty.class), fire(processor, base + "/ok"));
			// Only the "/ok" request has arrived so far: it carries the hook's key "t4-key" and
			// version 7 of the ChangeList, with no changes.
			assertEquals("[application/json t4-key {\"talretro\":{\"@globalVersion\":\"7\",\"changes\":[],\"next\":\"none\"}}]", received.toString());
			assertEquals(EnumSet.of(HookPenalty.SERVER_ERROR_RESPONSE), fire(processor, base + "/503"));
			assertEquals(EnumSet.of(HookPenalty.BAD_STATUS_CODE_IN_RESPONSE), fire(processor, base + "/404"));
			assertEquals(EnumSet.of(HookPenalty.RESPONSE_HAD_BIG_BODY), fire(processor, base + "/big"));
			// a redirect without a target is an error of the request
			assertEquals(EnumSet.of(HookPenalty.REQUEST_EXCEPTION), fire(processor, base + "/moved-nowhere"));
			// Port 0 picks a free port, which is closed again at once so nothing listens on it;
			// the refused connection counts as REQUEST_TIMED_OUT.
			int closedPort;
			try (ServerSocket socket = new ServerSocket(0)) {
				closedPort = socket.getLocalPort();
			}
			assertEquals(EnumSet.of(HookPenalty.REQUEST_TIMED_OUT), fire(processor, "http://127.0.0.1:" + closedPort + "/hook"));

			HookRedirectedException moved = assertThrows(HookRedirectedException.class, () -> fire(processor, base + "/moved"));
			assertEquals("http://127.0.0.1:1/new-hook", moved.getNewUrl());
			assertThrows(HookIsGoneException.class, () -> fire(processor, base + "/410"));
		} finally {
			// The client and the target server are shut down in finally, so a failing assertion
			// leaves neither of them running.
			processor.httpClient.close();
			target.stop(0);
		}
	}

	@Test
	void aRetryWhileTheHookFiresKeepsItsOwnTask() throws Exception {
		NoCompaniesManager.register();
		// the hook's lookup waits for the test; the hook is gone then, which ends a firing task
		Semaphore started = new Semaphore(0);
		Semaphore proceed = new Semaphore(0);
		// Every call on the proxy signals started, blocks until proceed is released, and returns
		// null.
		NoCompaniesManager.hooksHelper = (HooksHelper) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HooksHelper.class },
				(proxy, method, args) -> {
					started.release();
					proceed.acquire();
					return null;
				});
		HookProcessor processor = new HookProcessor();
		try {
			// The first retry starts a firing task that blocks inside the lookup.
			processor.retry("i", "c", 1);
			assertTrue(started.tryAcquire(10, TimeUnit.SECONDS));
			// A second retry for the same hook arrives while the first task is still firing.
			processor.retry("i", "c", 1);
			proceed.release();
			awaitNoFiring(processor);
			// the first task ended, the retry's task is still scheduled
			assertEquals(1, processor.getCurrentlyScheduledHooks().size());
			assertTrue(started.tryAcquire(10, TimeUnit.SECONDS));
			proceed.release();
			awaitNoFiring(processor);
		} finally {
			processor.stop();
			// The helper is a static field, so it is reset for the other tests.
			NoCompaniesManager.hooksHelper = null;
		}
	}

	/**
	 * Polls every 10 ms with no time limit, so a task that never ends makes the test hang.
	 */
	private static void awaitNoFiring(HookProcessor processor) throws InterruptedException {
		while (!processor.getCurrentlyFiringHooks().isEmpty()) {
			Thread.sleep(10);
		}
	}

	private static EnumSet<HookPenalty> fire(HookProcessor processor, String url) throws Exception {
		return processor.fireHook(new Hook(false, 1, url, HookDataFormat.JSON, 6, "t4-key"), new ChangeList(List.of(), 7, false));
	}
}

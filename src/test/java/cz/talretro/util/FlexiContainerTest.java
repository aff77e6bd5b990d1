package cz.talretro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.junit.jupiter.api.Test;

/**
 * The main container is shared by the JVM: the tests work in child containers, and what they add
 * to the main container are types of their own.
 */
class FlexiContainerTest {

	/** The lifecycle log, registered as an instance. */
	public static class Log {
		final List<String> lines = new ArrayList<>();
	}

	public static class Repository {
	}

	public static class Service {
		final Repository repository;
		final FlexiContainer container;

		public Service() {
			this(null, null);
		}

		public Service(Repository repository, FlexiContainer container) {
			this.repository = repository;
			this.container = container;
		}
	}

	public abstract static class Lifecycle {
		final Log log;

		Lifecycle(Log log) {
			this.log = log;
		}

		@PostConstruct
		private void baseStart() {
			log.lines.add("start base of " + getClass().getSimpleName());
		}
	}

	public static class First extends Lifecycle {
		public First(Log log) {
			super(log);
		}

		@PostConstruct
		public void start() {
			log.lines.add("start First");
		}

		@PreDestroy
		public void stop() {
			log.lines.add("stop First");
		}
	}

	public static class Second {
		final Log log;

		public Second(Log log, First first) {
			this.log = log;
		}

		@PostConstruct
		void start() {
			log.lines.add("start Second");
		}

		@PreDestroy
		void stop() {
			log.lines.add("stop Second");
		}
	}

	public static class Late extends Lifecycle {
		public Late(Log log) {
			super(log);
		}

		@PreDestroy
		void stop() {
			log.lines.add("stop Late");
		}
	}

	public static class Plain {
		public Plain(Log log) {
			log.lines.add("created Plain");
		}
	}

	@Test
	void componentsGetTheirCollaboratorsAndTheirContainerThroughTheGreediestConstructor() {
		Repository repository = new Repository();
		FlexiContainer child = FlexiContainer.getChildContainer(repository);

		Service service = child.createComponent(Service.class);
		assertSame(repository, service.repository);
		assertSame(child, service.container);
		// kept in the container: asked again, and from a child of it, it is the same instance
		assertSame(service, child.getComponent(Service.class));
		assertSame(service, child.createChild().getComponent(Service.class));
		// the parent does not see it
		assertNull(FlexiContainer.getMainComponentIfExists(Service.class));
	}

	@Test
	void postConstructRunsAtStartOrWhenAddedLaterAndPreDestroyInReverseAtDispose() {
		Log log = new Log();
		FlexiContainer container = FlexiContainer.getChildContainer(log);
		container.addComponent(Second.class).addComponent(First.class).addComponent(Plain.class);
		assertTrue(log.lines.isEmpty());

		container.start();
		// superclass first, the dependency before its user; a component without lifecycle waits for its first use
		assertEquals(List.of("start base of First", "start First", "start Second"), log.lines);

		container.addComponent(Late.class);
		assertEquals("start base of Late", log.lines.get(3));
		container.getComponent(Plain.class);
		assertEquals(5, log.lines.size());

		log.lines.clear();
		container.dispose();
		assertEquals(List.of("stop Late", "stop Second", "stop First"), log.lines);
	}

	@Test
	void childContainersSeeTheirParentsAndHoldTheirOwnInstances() {
		Log log = new Log();
		FlexiContainer parent = FlexiContainer.getChildContainer(log);
		parent.addComponent(Repository.class);
		FlexiContainer one = parent.createChild().addComponent(Service.class).addComponent(First.class);
		FlexiContainer two = parent.createChild().addComponent(Service.class);

		Service first = one.getComponent(Service.class);
		Service second = two.getComponent(Service.class);
		assertNotSame(first, second);
		assertSame(parent.getComponent(Repository.class), first.repository);
		assertSame(first.repository, second.repository);
		assertSame(one, first.container);
		assertNull(parent.getComponentIfExists(Service.class));

		// a registered child starts and is disposed with its parent; a removed one is not
		parent.removeChild(two);
		parent.start();
		assertEquals(List.of("start base of First", "start First"), log.lines);
		parent.dispose();
		assertEquals("stop First", log.lines.get(2));
	}

	/** Its start waits for another thread that looks a component up in the same container. */
	public static class WaitsForALookup {
		final FlexiContainer container;
		boolean lookedUp;

		public WaitsForALookup(FlexiContainer container) {
			this.container = container;
		}

		@PostConstruct
		void start() throws InterruptedException {
			Thread lookup = new Thread(() -> container.getComponent(Plain.class));
			lookup.start();
			lookup.join(5000);
			lookedUp = !lookup.isAlive();
		}
	}

	@Test
	void aStartingComponentDoesNotHoldUpLookupsFromOtherThreads() {
		// started with the container, and added to a started container
		FlexiContainer atStart = FlexiContainer.getChildContainer(new Log()).addComponent(Plain.class).addComponent(WaitsForALookup.class);
		atStart.start();
		assertTrue(atStart.getComponent(WaitsForALookup.class).lookedUp);

		FlexiContainer started = FlexiContainer.getChildContainer(new Log()).addComponent(Plain.class);
		started.start();
		started.addComponent(WaitsForALookup.class);
		assertTrue(started.getComponent(WaitsForALookup.class).lookedUp);
	}

	public interface Greeter {
		String greet(String name);
	}

	public static class CzechGreeter implements Greeter {
		@Override
		public String greet(String name) {
			if (name == null) {
				throw new IllegalArgumentException("no name");
			}
			return "Ahoj " + name;
		}
	}

	/** Needs Right, which needs it back: the cycle that getMainComponentLazy breaks. */
	public static class Left {
		final Right right;

		public Left(Right right) {
			this.right = right;
		}

		public Right getRight() {
			return right;
		}
	}

	public static class Right {
		final Left left = FlexiContainer.getMainComponentLazy(Left.class);
	}

	@Test
	void lazyComponentsAreLookedUpOnFirstUse() {
		// an interface: the proxy exists before the component is registered
		Greeter greeter = FlexiContainer.getMainComponentLazy(Greeter.class);
		FlexiContainer.addMainComponent(Greeter.class, CzechGreeter.class);
		assertEquals("Ahoj Jano", greeter.greet("Jano"));
		assertThrows(IllegalArgumentException.class, () -> greeter.greet(null));

		// a class, in a cycle of constructor dependencies
		FlexiContainer.addMainComponent(Left.class);
		FlexiContainer.addMainComponent(Right.class);
		Left left = FlexiContainer.getMainComponent(Left.class);
		assertSame(left.right, left.right.left.getRight());
	}

	public interface Missing {
		void use();
	}

	@Test
	void aMissingMainComponentIsReported() {
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> FlexiContainer.getMainComponent(Missing.class));
		assertTrue(e.getMessage().contains(Missing.class.getName()), e.getMessage());
		assertNull(FlexiContainer.getMainComponentIfExists(Missing.class));
		// a lazy one fails at its first use
		Missing lazy = FlexiContainer.getMainComponentLazy(Missing.class);
		assertThrows(IllegalStateException.class, lazy::use);
	}
}

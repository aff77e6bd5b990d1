/*
 * Builds MenuMethod for two users, each on its own single-thread executor, from proxies that
 * answer only the few methods the menu code calls here. It checks that the dashboard group lists
 * the first user's dashboard. It also checks that a delegating menu entry resolved for one request
 * keeps that request's user after it is resolved for the other request.
 */
package cz.talretro.net.server.freemarker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.DashboardDescriptor;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.freemarker.MenuMethod.MenuHolder;
import cz.talretro.net.server.freemarker.MenuMethod.RootMenu;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;

/**
 * The menu tree of company pages, built for each request: its dashboards are its own user's, and
 * so is every menu entry it gets.
 */
class MenuMethodTest {

	@Test
	void requestsOfTwoUsersEachSeeTheirOwnDashboardsAndMenus() throws Exception {
		ExecutorService annasRequests = Executors.newSingleThreadExecutor();
		ExecutorService petrsRequests = Executors.newSingleThreadExecutor();
		try {
			UserContext anna = user("Anna's board");
			UserContext petr = user("Petr's board");
			// Each MenuMethod is created on its own user's thread, and the first user's menu is
			// also executed on that thread below.
			MenuMethod annasMenu = annasRequests.submit(() -> new MenuMethod(anna, uriInfo(), Locale.ROOT)).get();
			MenuMethod petrsMenu = petrsRequests.submit(() -> new MenuMethod(petr, uriInfo(), Locale.ROOT)).get();

			// exec with no arguments returns a map, and its "allMenus" entry holds the root
			// groups.
			Collection<RootMenu> annasGroups = annasRequests.submit(() -> (Collection<RootMenu>) ((Map<?, ?>) annasMenu.exec(List.of())).get("allMenus")).get();
			RootMenu dashboards = annasGroups.stream().filter(group -> group.getGroupName().equals(MenuMethod.DASHBOARD)).findFirst().get();
			assertEquals("Anna's board", ((MenuMethod.DashboardMenuHolder) dashboards.getSubMenus().get(0)).getName());

			// the address book entry (a delegating menu) of two requests
			MenuHolder addressBook = annasGroups.stream().filter(group -> group.getGroupName().equals(MenuMethod.OBCH_PARTNERI)).findFirst().get()
					.getSubMenus().get(0);
			MenuMethod.Menu annasEntry = addressBook.getMenu(annasMenu);
			// Resolving the same entry for the second request must not change what the first
			// request's entry returns.
			addressBook.getMenu(petrsMenu);
			assertSame(anna, annasEntry.getUserContext());
		} finally {
			annasRequests.shutdown();
			petrsRequests.shutdown();
		}
	}

	private static UserContext user(String dashboardName) {
		// Dashboards answer getName and isStandard, and any other method returns 1.
		DashboardDescriptor dashboard = proxy(DashboardDescriptor.class, (method) -> method.equals("getName") ? dashboardName : method.equals("isStandard") ? false : 1);
		CompanyContext company = proxy(CompanyContext.class, (method) -> method.equals("getDashboards") ? List.of(dashboard) : null);
		return proxy(UserContext.class, (method) -> method.equals("getCompanyContext") ? company : null);
	}

	private static UriInfo uriInfo() {
		return proxy(UriInfo.class, (method) -> method.equals("getQueryParameters") ? new MultivaluedMapImpl() : null);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answers) {
		// equals, hashCode and toString use identity and the type name, so each proxy is a
		// distinct key in hash maps and sets; every other method is answered by its name alone.
		return (T) Proxy.newProxyInstance(MenuMethodTest.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
						: method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("toString") ? type.getSimpleName()
						: answers.apply(method.getName()));
	}
}

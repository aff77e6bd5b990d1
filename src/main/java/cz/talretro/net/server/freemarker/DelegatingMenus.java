/*
 * Factory of ready-made MenuMethod.DelegatingMenu variants built as anonymous subclasses. One
 * appends query parameters to the inherited link, and the other two add a project-type condition
 * on top of the inherited enabled flag.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.ProjectHelper;

import javax.ws.rs.core.UriBuilder;

/**
 * Předpřipravené {@link MenuMethod.DelegatingMenu}
 * 
 *
 */
public final class DelegatingMenus {
	private DelegatingMenus() {

	}

	/**
	 * Přidá query-param parametry
	 */
	public static MenuMethod.DelegatingMenu queryParams(final String... params) {
		// The params are read as name/value pairs, so ("a","1","b","2") appends ?a=1&b=2; an odd
		// count is rejected when the menu is created, so getLink never reads past the end of the
		// array.
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException(
					"Params must be even-length array");
		}

		return new MenuMethod.DelegatingMenu() {
			@Override
			public String getLink() {
				UriBuilder uriBuilder = UriBuilder.fromPath(super.getLink());

				for (int i = 0; i < params.length; i += 2) {
					uriBuilder.queryParam(params[i], params[i + 1]);
				}

				return uriBuilder.build().toString();
			}
		};
	}

	public static MenuMethod.DelegatingMenu onlyForDanovaEvidence() {
		return new MenuMethod.DelegatingMenu() {
			@Override
			public boolean getIsEnabled() {
				// The inherited check runs first, so the project helper is consulted only for
				// menus that are already enabled.
				if (!super.getIsEnabled()) {
					return false;
				}

				final ProjectHelper projectHelper = getUserContext()
						.getCompanyContext().getProjectHelper(getUserContext());
				return projectHelper.isDanEvid();
			}
		};
	}

	public static MenuMethod.DelegatingMenu onlyForUcetnictvi() {
		return new MenuMethod.DelegatingMenu() {
			@Override
			public boolean getIsEnabled() {
				if (!super.getIsEnabled()) {
					return false;
				}

				// Same order as above; the menu is enabled only when isPodvojUcto returns true for
				// the user's project.
				final ProjectHelper projectHelper = getUserContext()
						.getCompanyContext().getProjectHelper(getUserContext());
				return projectHelper.isPodvojUcto();
			}
		};
	}

}

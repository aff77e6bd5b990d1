/*
 * Runs CouchDB view queries over CouchUser documents through Ektorp. Each public method builds a
 * ViewQuery for the view named in its @View annotation and sends it through the db connector
 * inherited from the repository base class. The result is then either mapped to CouchUser
 * documents or read as a reduced count from the first row. Single-user lookups return null when
 * nothing matches and throw DbAccessException when several match. The admin lookup chains two
 * views, and the licence-management counts add the users stored without a type to the AUTOMATIC
 * ones.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.databind.JsonNode;

import cz.talretro.api.NamedUserType;
import cz.talretro.vo.OpaqueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.ektorp.ComplexKey;
import org.ektorp.CouchDbConnector;
import org.ektorp.DbAccessException;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;
import org.ektorp.support.Views;

public class CouchUserViews extends CouchDbRepositorySupport<CouchUser> {

	private static final String BY_ID = "by_id";

	// 1) count for instance, optionally only with manage all rights
	private static final String BY_INSTANCE_MANAGE_ALL = "by_instance_manage_all_v3"; // instanceName, manageAll
	// 2) find for instance and status
	private static final String BY_INSTANCE_DELETED_AND_SYSTEM_FLAGS = "by_instance_deleted_and_system_flags"; // instanceName, deleted, system
	// 2.1) count for instance, group, optionally only with manage all rights
	private static final String BY_INSTANCE_GROUP_MANAGE_ALL = "by_instance_group_manage_all_v3"; // instanceName, groupId, manageAll
	// 3) find users in the same company as given user
	private static final String BY_INSTANCE_USER_IN_SAME_COMPANY = "by_instance_user_in_same_company"; // instanceName, userId
	// 4) find user by SSO identifier
	private static final String BY_INSTANCE_AND_SSO_IDENTIFIER = "by_instance_and_sso_identifier_v3"; // instanceName, ssoIdentifier
	// 4.1) find user by email
	private static final String BY_INSTANCE_AND_EMAIL = "by_instance_and_email_v2"; // instanceName, login
	// 4.2) find user by reset token
	private static final String BY_INSTANCE_AND_RESET_TOKEN = "by_instance_and_reset_token"; // instanceName, resetToken
	// 4.3) find user by uuid
	private static final String BY_INSTANCE_AND_UUID = "by_instance_and_uuid";
	
	// 5) find admins for instance and company
	private static final String WITH_ADMIN_ACCESS_BY_INSTANCE_AND_COMPANY = "with_admin_access_by_instance_and_company"; //instanceName, companyId
	
	// count admin users by group and usertype
	private static final String BY_INSTANCE_USER_TYPE_MANAGE_ALL_LICENSE_MGMT = "by_instance_user_type_manage_all_license_mgmt";
	private static final String BY_INSTANCE_GROUP_USER_TYPE_MANAGE_ALL_LICENSE_MGMT = "by_instance_group_user_type_manage_all_license_mgmt";

	/**
	 * Keys are [instanceName, userType, group], and countByInstanceAndTypeForGroup reads the group
	 * back from the third position.
	 */
	private static final String USERS_COUNT_BY_INSTANCE_USER_TYPE_GROUP = "users_count_by_instance_user_type_group";

	/**
	 * Queried with [instanceName, userType name] keys, and also with null as the type to reach
	 * users stored without one.
	 */
	private static final String BY_INSTANCE_AND_USER_TYPE = "by_instance_and_user_type_v2";


	/**
	 * Binds this repository to the CouchUser document class on the given connector, which every
	 * query below then uses as db.
	 */
	public CouchUserViews(CouchDbConnector db) {
		super(CouchUser.class, db);
	}

	@View(name = BY_INSTANCE_MANAGE_ALL, file = "users_by_instance_manage_all.json")
	public long countByInstanceAndManageAll(String instanceName, boolean onlyManageAll) {
		ViewQuery query;
		// With onlyManageAll the exact key [instance, true] selects one reduced row. Otherwise the
		// range [instance] to [instance, {}] covers both flag values, because emptyObject collates
		// after any value, and the reduce folds them into one total.
		if (onlyManageAll) {
			query = createQuery(BY_INSTANCE_MANAGE_ALL)
					.key(ComplexKey.of(instanceName, true));
		} else {
			query = createQuery(BY_INSTANCE_MANAGE_ALL)
					.startKey(ComplexKey.of(instanceName))
					.endKey(ComplexKey.of(instanceName, ComplexKey.emptyObject()));
		}
		List<ViewResult.Row> rows = db.queryView(query).getRows();
		// A reduce over no matching rows yields no row, which is read as 0; asLong(0) also gives 0
		// when the value is not numeric.
		return rows.isEmpty() ? 0 : rows.get(0).getValueAsNode().asLong(0);
	}

	@View(name = BY_INSTANCE_DELETED_AND_SYSTEM_FLAGS, file = "users_by_instance_deleted_and_system_flags.json")
	public List<CouchUser> findByInstance(String instanceName, Boolean deleted, Boolean system) {
		final ViewQuery query = createQuery(BY_INSTANCE_DELETED_AND_SYSTEM_FLAGS)
				.includeDocs(true).reduce(false);
		// Both flags null spans the whole instance, and a deleted flag alone spans every system
		// value under that flag, again using emptyObject as the upper bound.
		if (system == null) {
			if (deleted == null) {
				query.startKey(ComplexKey.of(instanceName));
				query.endKey(ComplexKey.of(instanceName, ComplexKey.emptyObject(), ComplexKey.emptyObject()));
			} else {
				query.startKey(ComplexKey.of(instanceName, deleted));
				query.endKey(ComplexKey.of(instanceName, deleted, ComplexKey.emptyObject()));
			}
		} else {
			// Once system is set the query becomes an exact key, so a null deleted means false.
			// For example deleted=null, system=true matches only [instance, false, true] and never
			// returns deleted system users.
			query.startKey(ComplexKey.of(instanceName, nullAsFalse(deleted), system));
			query.endKey(ComplexKey.of(instanceName, nullAsFalse(deleted), system));
		}
		return db.queryView(query, CouchUser.class);
	}

	/**
	 * Turns a null flag into false so that it can serve as an exact key component.
	 */
	private Object nullAsFalse(Boolean key) {
		return key != null ? key : Boolean.FALSE;
	}

	private Object nullAsEmptyKey(Boolean key) {
		return key != null ? key : ComplexKey.emptyObject();
	}

	@View(name = BY_INSTANCE_GROUP_MANAGE_ALL, file = "users_by_instance_group_manage_all.json")
	public long countByInstanceAndGroupAndManageAll(String instanceName, String groupId, boolean onlyManageAll) {
		ViewQuery query;
		// Same scheme as countByInstanceAndManageAll, with the group id as the second key
		// component.
		if (onlyManageAll) {
			query = createQuery(BY_INSTANCE_GROUP_MANAGE_ALL)
					.key(ComplexKey.of(instanceName, groupId, true));
		} else {
			query = createQuery(BY_INSTANCE_GROUP_MANAGE_ALL)
					.startKey(ComplexKey.of(instanceName, groupId))
					.endKey(ComplexKey.of(instanceName, groupId, ComplexKey.emptyObject()));
		}
		List<ViewResult.Row> rows = db.queryView(query).getRows();
		return rows.isEmpty() ? 0 : rows.get(0).getValueAsNode().asLong(0);
	}

	@View(name = BY_INSTANCE_USER_IN_SAME_COMPANY, file = "users_by_instance_user_in_same_company.json")
	public List<CouchUser> findByInstanceAndUserInSameCompany(String instanceName, String userId, Boolean deleted, Boolean system) {
		// Only [instanceName, userId] is sent to the view. The deleted and system filters run in
		// memory below, where a null flag means no filter.
		ViewQuery query = createQuery(BY_INSTANCE_USER_IN_SAME_COMPANY).key(ComplexKey.of(instanceName, userId)).includeDocs(true);
		// filter for unique usernames.. only one user with such name..
		List<CouchUser> result = new ArrayList<>();
		Set<String> alreadyAdded = new HashSet<>();
		List<CouchUser> couchUsers = new ArrayList<>(db.queryView(query, CouchUser.class));
		for (CouchUser couchUser : couchUsers) {
			if (deleted != null && couchUser.isDeleted() != deleted) {
				continue;
			}
			if (system != null && couchUser.isSystemUser() != system) {
				continue;
			}
			// Set.add returns false for a name already seen, so only the first user in view order
			// is kept for each getJmeno value.
			if (!alreadyAdded.add(couchUser.getJmeno())) {
				continue;
			}
			result.add(couchUser);
		}
		return result;
	}

	@View(name = BY_INSTANCE_AND_SSO_IDENTIFIER, file = "users_by_instance_and_sso_identifier.json")
	public CouchUser findByInstanceAndSsoIdentifier(String instanceName, String ssoIdentifier) {
		ViewQuery query = createQuery(BY_INSTANCE_AND_SSO_IDENTIFIER).key(ComplexKey.of(instanceName, ssoIdentifier)).includeDocs(true);
		List<CouchUser> couchUsers = db.queryView(query, CouchUser.class);
		if (couchUsers.isEmpty()) {
			return null;
		}
		// Two users with the same SSO identifier in one instance are treated as a data error
		// instead of picking one of them.
		if (couchUsers.size() > 1) {
			throw new DbAccessException("Nonunique result while finding user by SSO identifier");
		}
		return couchUsers.get(0);
	}

	@View(name = BY_INSTANCE_AND_EMAIL, file = "users_by_instance_and_email.json")
	public List<CouchUser> findByInstanceAndEmail(String instanceName, String login) {
		ViewQuery query = createQuery(BY_INSTANCE_AND_EMAIL).key(ComplexKey.of(instanceName, login)).includeDocs(true);
		return db.queryView(query, CouchUser.class);
	}

	@View(name = BY_INSTANCE_AND_RESET_TOKEN, file = "users_by_instance_and_reset_token.json")
	public CouchUser findByInstanceAndResetToken(String instanceName, String resetToken) {
		ViewQuery query = createQuery(BY_INSTANCE_AND_RESET_TOKEN).key(ComplexKey.of(instanceName, resetToken)).includeDocs(true);
		List<CouchUser> couchUsers = db.queryView(query, CouchUser.class);
		Date now = new Date();
		// Only users whose getResetTokenValidTo lies after the current time are kept. Uniqueness
		// is checked after this filter, so an expired duplicate gives no exception and an
		// expired-only match gives null.
		List<CouchUser> couchUsersWithValidTokenOnly = couchUsers.stream().filter((u) -> now.before(u.getResetTokenValidTo())).collect(Collectors.toList());
		if (couchUsersWithValidTokenOnly.isEmpty()) {
			return null;
		}
		if (couchUsersWithValidTokenOnly.size() > 1) {
			throw new DbAccessException("Nonunique result while finding user by reset token");
		}
		return couchUsersWithValidTokenOnly.get(0);
	}
	@View(name = BY_INSTANCE_AND_UUID, file = "users_by_instance_and_uuid.json")
	public CouchUser findByInstanceAndUuid(String instanceName, String uuid) {
		ViewQuery query = createQuery(BY_INSTANCE_AND_UUID).key(ComplexKey.of(instanceName, uuid)).includeDocs(true);
		List<CouchUser> users = db.queryView(query, CouchUser.class);
		if (users.isEmpty()) {
			return null;
		}
		if (users.size() > 1) {
			throw new DbAccessException("Nonunique result while finding user by uuid");
		}
		return users.get(0);
	}	
	
	@Views({
		@View(name = BY_ID, file = "users_by_id.json"),
		@View(name = WITH_ADMIN_ACCESS_BY_INSTANCE_AND_COMPANY, file = "users_with_admin_access_by_instance_and_company.json")
	})
	public List<CouchUser> findWithAdminAccessByInstanceAndCompany(String instanceName, String companyId) {
		// First step: the row values of this view for [instanceName, companyId] are collected
		// below as the user ids for the second query.
		ViewQuery queryAdminIds = createQuery(WITH_ADMIN_ACCESS_BY_INSTANCE_AND_COMPANY).key(ComplexKey.of(instanceName, companyId)).cacheOk(true);
		ViewResult queryResult = db.queryView(queryAdminIds);
		List<String> adminIds = new ArrayList<>(queryResult.getSize());
		for (ViewResult.Row row : queryResult) {
			adminIds.add(row.getValue());
		}
		// Second step: the collected ids become keys into the BY_ID view, which is why both views
		// are declared on this method.
		ViewQuery queryAdminUsers = createQuery(BY_ID).keys(adminIds);
		return db.queryView(queryAdminUsers, CouchUser.class);
	}
	
	@View(name = BY_INSTANCE_AND_USER_TYPE, file = "users_by_instance_and_user_type.json")
	public List<CouchUser> findByInstanceAndUserType(String instanceName, NamedUserType namedUserType) {
		// intentionally find users with NULL userType as those with AUTOMATIC
		Collection<ComplexKey> queryKeys = new ArrayList<>(2);
		// AUTOMATIC or a null type sends both [instance, null] and [instance, "AUTOMATIC"] in one
		// multi-key request, so users without a stored type come back together with the AUTOMATIC
		// ones.
		if (namedUserType == null || namedUserType == NamedUserType.AUTOMATIC) {
			queryKeys.add(ComplexKey.of(instanceName, null));
			queryKeys.add(ComplexKey.of(instanceName, NamedUserType.AUTOMATIC.name()));
		} else {
			queryKeys.add(ComplexKey.of(instanceName, namedUserType.name()));
		}
		ViewQuery query = createQuery(BY_INSTANCE_AND_USER_TYPE).keys(queryKeys).includeDocs(true);
		return db.queryView(query, CouchUser.class);
	}

	/**
	 * Count users in instance for given userType that have both "manageAllDevices" & "licenseManagement" set to true.
	 * @param instanceName couchdb instance
	 * @param namedUserType for what user type to count
	 * @return number of such users
	 */
	@View(name = BY_INSTANCE_USER_TYPE_MANAGE_ALL_LICENSE_MGMT, file = "users_by_instance_user_type_manage_all_license_mgmt.json")
	public int countByInstanceAndManageAllAndLicenseMgmt(String instanceName, NamedUserType namedUserType) {
		// Two separate reduced queries are summed. For example, 2 users with no type plus 3
		// AUTOMATIC users gives 5.
		if (namedUserType == null || namedUserType == NamedUserType.AUTOMATIC) {
			return queryInstanceAdmins(instanceName, null) + queryInstanceAdmins(instanceName, NamedUserType.AUTOMATIC.name());
		} else {
			return queryInstanceAdmins(instanceName, namedUserType.name());
		}
	}

	/**
	 * Count users in instance for given userType for specific license group that have both "manageAllDevices" & "licenseManagement" set to true.
	 * Without a license group the whole instance is counted.
	 * @param instanceName couchdb instance
	 * @param licenseGroup couchdb license group
	 * @param namedUserType for what user type to count
	 * @return number of such users
	 */
	@View(name = BY_INSTANCE_GROUP_USER_TYPE_MANAGE_ALL_LICENSE_MGMT, file = "users_by_instance_group_user_type_manage_all_license_mgmt.json")
	public int countByInstanceGroupAndManageAllAndLicenseMgmt(String instanceName, String licenseGroup, NamedUserType namedUserType) {
		// A null licenseGroup falls back to the instance-wide count.
		if (licenseGroup != null) {
			if (namedUserType == null || namedUserType == NamedUserType.AUTOMATIC) {
				return queryGroupAdmins(instanceName, licenseGroup, null) + queryGroupAdmins(instanceName, licenseGroup, NamedUserType.AUTOMATIC.name());
			} else {
				return queryGroupAdmins(instanceName, licenseGroup, namedUserType.name());
			}
		} else {
			return countByInstanceAndManageAllAndLicenseMgmt(instanceName, namedUserType);
		}
	}

	private int queryInstanceAdmins(String instanceName, Object namedUserType) {
		// An exact key with reduce(true) returns at most one row holding the count. No row means
		// 0, and intValue also gives 0 for a non-numeric value.
		ViewQuery query = createQuery(BY_INSTANCE_USER_TYPE_MANAGE_ALL_LICENSE_MGMT).key(ComplexKey.of(instanceName, namedUserType)).reduce(true);
		List<ViewResult.Row> rows = db.queryView(query).getRows();
		return rows.isEmpty() ? 0 : rows.get(0).getValueAsNode().intValue();
	}

	private int queryGroupAdmins(String instanceName, String licenseGroup, Object namedUserType) {
		// Same as queryInstanceAdmins, with the licence group as the middle key component. A null
		// namedUserType matches users stored without a type.
		ViewQuery query = createQuery(BY_INSTANCE_GROUP_USER_TYPE_MANAGE_ALL_LICENSE_MGMT).key(ComplexKey.of(instanceName, licenseGroup, namedUserType)).reduce(true);
		List<ViewResult.Row> rows = db.queryView(query).getRows();
		return rows.isEmpty() ? 0 : rows.get(0).getValueAsNode().intValue();
	}

	@View(name = USERS_COUNT_BY_INSTANCE_USER_TYPE_GROUP, file = "users_count_by_instance_user_type_group.json")
	public Map<OpaqueId, Integer> countByInstanceAndTypeForGroup(String instanceName, NamedUserType namedUserType) {
		// group(true) returns one reduced row per distinct key between [instance, type] and
		// [instance, type, {}], so each group under that type gets its own count.
		ViewQuery query = createQuery(USERS_COUNT_BY_INSTANCE_USER_TYPE_GROUP)
				.reduce(true)
				.group(true)
				.startKey(ComplexKey.of(instanceName, namedUserType))
				.endKey(ComplexKey.of(instanceName, namedUserType, ComplexKey.emptyObject())); // open end

		Map<OpaqueId, Integer> result = new HashMap<>();
		final ViewResult viewResult = db.queryView(query);
		for (ViewResult.Row row : viewResult.getRows()) {
			JsonNode keyNode = row.getKeyAsNode();
            // The third key element is the group. A JSON null becomes OpaqueId(null), so users
            // without a group get their own map entry.
            JsonNode groupNode = keyNode.get(2);
			String group = groupNode.isNull() ? null : groupNode.asText();
			int count = row.getValueAsInt();
			result.put(new OpaqueId(group), count);
		}
		return result;
	}
}

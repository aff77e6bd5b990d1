package cz.talretro.net.server.cloud;

import cz.talretro.vo.OpaqueId;

/**
 * Gets both name and id of the changed group, so either lookup can be used.
 */
public interface GroupChangedListener {

	/**
	 * On group changed, you have to get new group via {@link Cloud#getGroupByName(String)} or
	 * {@link Cloud#getGroupById(OpaqueId)}, <strong>never</strong> use old cached value.
	 * 
	 * @param name name of changed group
	 * @param id id of changed group
	 */
	void onGroupChanged(String name, OpaqueId id);
}

/*
 * Callback applied to one item at a time; its boolean result is one of the constants,
 * CONTINUE_VISITING (true) or BREAK_VISITING (false).
 */
package cz.talretro.net.server.cloud;

import cz.talretro.service.WSBusinessException;

public interface Visitor<T> {

	public static final boolean CONTINUE_VISITING = true;
	public static final boolean BREAK_VISITING = false;

	boolean visit(T t) throws WSBusinessException;

}

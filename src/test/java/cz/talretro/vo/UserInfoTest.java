/*
 * Checks UserInfo.updateIfNotNull, which merges a partial change into an existing user. Values the
 * change leaves unset keep their old ones, and given values replace them. Unblocking a user also
 * clears the block reason.
 */
package cz.talretro.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cz.talretro.api.NamedUserType;

/**
 * UserInfo.updateIfNotNull: the merge of a partial change (batch and REST updates of a user).
 */
class UserInfoTest {

	@Test
	void updateTakesOnlyTheGivenValues() {
		UserInfo user = new UserInfo();
		user.setUsername("jana");
		user.setGivenName("Jana");
		user.setEmail("jana@example.com");
		user.setBlocked(true);
		user.setBlockedText("Dovolena");
		user.setUserType(NamedUserType.NORMAL);
		user.setDefaultRole("UCETNI");
		user.setCreateUser(true);
		user.setManageAll(true);

		UserInfo change = new UserInfo();
		change.setFamilyName("Nová");
		// manageAll false is taken, while createUser, never set here, stays true; the merge must
		// tell an unset right from a false one.
		change.setManageAll(false);
		user.updateIfNotNull(change);
		assertEquals("jana", user.getUsername());
		assertEquals("Jana", user.getGivenName());
		assertEquals("Nová", user.getFamilyName());
		assertEquals("jana@example.com", user.getEmail());
		assertTrue(user.isBlocked());
		assertEquals("Dovolena", user.getBlockedText());
		assertEquals(NamedUserType.NORMAL, user.getUserType());
		assertEquals("UCETNI", user.getDefaultRole());
		// of the rights, only the given one changes
		assertTrue(user.isCreateUser());
		assertFalse(user.isManageAll());

		// unblocking drops the reason, unless a new one comes with it
		UserInfo unblock = new UserInfo();
		unblock.setBlocked(false);
		// Only blocked is given, yet the old reason is cleared along with the block.
		user.updateIfNotNull(unblock);
		assertFalse(user.isBlocked());
		assertNull(user.getBlockedText());
		UserInfo block = new UserInfo();
		block.setBlocked(true);
		block.setBlockedText("Odchod");
		block.setUserType(NamedUserType.READ_ONLY);
		// A block with its own reason keeps that reason; the user type is replaced in the same
		// merge.
		user.updateIfNotNull(block);
		assertTrue(user.isBlocked());
		assertEquals("Odchod", user.getBlockedText());
		assertEquals(NamedUserType.READ_ONLY, user.getUserType());
	}
}

package cz.talretro.api;

import java.util.Collection;

/**
 * One group of sums of an evidence list.
 */
public interface SumaceGroup {

	String getId();

	/** @return type of the group, e.g. "bsp" for bank accounts and cash desks */
	String getType();

	Collection<SumaceHeader> getHeaders();

	Collection<SumaceValue> getValues();
}

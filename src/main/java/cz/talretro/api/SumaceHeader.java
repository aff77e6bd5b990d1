package cz.talretro.api;

import java.util.Map;

/**
 * Header (grouping criterion) of a group of sums.
 */
public interface SumaceHeader {

	String getId();

	String getType();

	String getMsg();

	/** @return whether {@link #getValue()} is a simple value */
	boolean isValueSimpleValue();

	Object getValue();

	/** @return whether the value is a record of another evidence ({@link #getValId()}, {@link #getValKod()}, {@link #getValNazev()}) */
	boolean isRelation();

	String getValId();

	String getValKod();

	String getValNazev();

	/** @return values of a composed header: property path to value */
	Map<String, String> getValues();

	String getValueFrom();

	String getValueTo();
}

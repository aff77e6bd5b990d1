package cz.talretro.api;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One sum of a group of sums.
 */
public interface SumaceValue {

	String getId();

	String getMsg();

	BigDecimal getValue();

	/** @return further fields of the sum: name to value */
	Map<String, String> getFields();

	String getMena();

	/** @return whether the currency is shown with the value */
	boolean isShowMena();

	SumaceGroupedValue getGroupedValue();
}

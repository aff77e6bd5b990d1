package cz.talretro.api;

import java.math.BigDecimal;

/**
 * Value of a grouped sum with optional income, outcome and balances.
 */
public interface SumaceGroupedValue {

	BigDecimal getValue();

	/** @return whether income, outcome or balances are known */
	boolean hasValues();

	BigDecimal getValueIncome();

	BigDecimal getValueOutcome();

	BigDecimal getInitialBalance();

	BigDecimal getFinalBalance();
}

/*
 * An untyped evidence that computes sums as collections of SumaceGroup. getSumace uses only the
 * list parameters, while getGroupedSumace also takes fields, grouping, ordering, period, an
 * expression and a balances flag. getCanSumace gives a boolean for the request args.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Collection;
import java.util.List;

/**
 * Evidence SumaceEvidence of the company engine.
 */
public interface SumaceEvidence extends Evidence<Object> {

	boolean getCanSumace(RequestArgs args);

	Collection<SumaceGroup> getGroupedSumace(RequestArgs args, ListParameters listParameters, List<String> fields, List<String> groupBy, List<String> orderBy, List<String> period, String expression, boolean includeBalances) throws WSBusinessException;

	Collection<SumaceGroup> getSumace(RequestArgs args, ListParameters listParameters) throws WSBusinessException;
}

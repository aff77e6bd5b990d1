/*
 * Evidence of parameters that adds one operation: filling requested parameter values, within a
 * request context, into the given wrapper.
 */
package cz.talretro.api.parametr;

import cz.talretro.api.Evidence;
import cz.talretro.api.RequestContext;
import cz.talretro.service.WSBusinessException;

/**
 * Evidence ParametrEvidence of the company engine.
 */
public interface ParametrEvidence extends Evidence<Object> {

	void fillValues(ParameterValueWrapper values, RequestContext requestContext) throws WSBusinessException;
}

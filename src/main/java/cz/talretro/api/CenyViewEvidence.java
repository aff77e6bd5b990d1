package cz.talretro.api;

import java.util.Calendar;

/**
 * Evidence CenyViewEvidence of the company engine.
 */
public interface CenyViewEvidence extends Evidence<Object> {

	void setCentre(String centre);

	void setCurrency(String currency);

	void setDate(Calendar date);
}

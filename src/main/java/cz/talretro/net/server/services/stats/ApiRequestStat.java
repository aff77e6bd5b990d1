/*
 * Plain JAXB value holding one day's API request count and summed duration for a named instance.
 * The no-argument constructor serves JAXB, and values are set only through the four-argument
 * constructor; the date is kept as the text the caller passed.
 */
package cz.talretro.net.server.services.stats;

import javax.xml.bind.annotation.XmlElement;

/**
 * API requests of an instance on one day: their count and total duration.
 */
public class ApiRequestStat {

	private String date;
	private String instanceName;
	private int count;
	private double duration;

	public ApiRequestStat() {
		// JAXB
	}

	public ApiRequestStat(String date, String instanceName, int count, double duration) {
		this.date = date;
		this.instanceName = instanceName;
		this.count = count;
		this.duration = duration;
	}

	@XmlElement
	public String getDate() {
		return date;
	}

	@XmlElement
	public String getInstanceName() {
		return instanceName;
	}

	@XmlElement
	public int getCount() {
		return count;
	}

	@XmlElement
	public double getDuration() {
		return duration;
	}
}

/*
 * Template method that returns the request duration string reported by the ServerThreadPoolMonitor
 * given at construction; it ignores its arguments.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class DurationMethod implements TemplateMethodModel {

	private final ServerThreadPoolMonitor poolMonitor;
	
	public DurationMethod(ServerThreadPoolMonitor serverThreadPoolMonitor) {
		this.poolMonitor = serverThreadPoolMonitor;
	}
	
	@Override
	public Object exec(List arguments) throws TemplateModelException {
		return poolMonitor.getRequestDurationAsString();
	}

}

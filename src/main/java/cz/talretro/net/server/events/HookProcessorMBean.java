/*
 * Read-only management view of the hook processor. It reports the companies currently being
 * notified and the hooks currently scheduled, plus the state and counters of two executors, one
 * fetching changes and one firing hooks. Under JMX standard MBean naming, each getter appears as
 * an attribute named without its get prefix.
 */
package cz.talretro.net.server.events;

import java.util.List;

public interface HookProcessorMBean {

    public List<String> getCurrentlyNotifyingCompanies();

    public List<String> getCurrentlyScheduledHooks();

    public String getFetchChangesExecutor_State();

    public int getFetchChangesExecutor_ThreadPoolSize();

    public int getFetchChangesExecutor_LargestThreadPoolSize();

    public int getFetchChangesExecutor_ActiveThreadCount();

    public long getFetchChangesExecutor_WaitingTaskCount();

    public long getFetchChangesExecutor_TotalSubmitedTaskCount();

    public long getFetchChangesExecutor_TotalCompletedTaskCount();

    public String getFireHooksExecutor_State();

    public int getFireHooksExecutor_ThreadPoolSize();

    public int getFireHooksExecutor_LargestThreadPoolSize();

    public int getFireHooksExecutor_ActiveThreadCount();

    public long getFireHooksExecutor_WaitingTaskCount();

    public long getFireHooksExecutor_TotalSubmitedTaskCount();

    public long getFireHooksExecutor_TotalCompletedTaskCount();
}

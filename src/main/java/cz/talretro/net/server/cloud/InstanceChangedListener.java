package cz.talretro.net.server.cloud;

/**
 * Only the id and a flag arrive; the instance data must be fetched again.
 */
public interface InstanceChangedListener {
    /**
     * On instance changed, you have to get new instance via {@link Cloud#getInstance(String)},
     * <strong>never</strong> use old cached value.
     * @param registered if the instance was registered
     */
	void onInstanceChanged(String instanceId, boolean registered);
}

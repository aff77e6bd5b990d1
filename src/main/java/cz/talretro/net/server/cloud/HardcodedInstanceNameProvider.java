/*
 * Instance name provider that always reports the name copied from the holder once, at
 * construction.
 */
package cz.talretro.net.server.cloud;

public class HardcodedInstanceNameProvider implements InstanceNameProvider {

    private String instanceId;

    public HardcodedInstanceNameProvider(HardcodedInstanceNameHolder instanceNameHolder) {
        this.instanceId = instanceNameHolder.getName();
    }

    @Override
    public String getCurrent() {
        return instanceId;
    }
}

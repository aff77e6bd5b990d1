/*
 * Supplies the current instance name; the shared DEFAULT provider returns "default" on every call.
 */
package cz.talretro.net.server.cloud;

public interface InstanceNameProvider {
    public static final String DEFAULT_INSTANCE_NAME = "default";

    InstanceNameProvider DEFAULT = new InstanceNameProvider() {
        @Override
        public String getCurrent() {
            return DEFAULT_INSTANCE_NAME;
        }
    };

    String getCurrent();
}

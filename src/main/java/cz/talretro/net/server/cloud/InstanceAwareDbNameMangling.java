/*
 * Prefixes database and role names with the current instance name and "$"; for example, instance
 * "acme" and database "sales" give "acme$sales". mangleDbName leaves alone names that already
 * carry the prefix, as well as "postgres" and "centralServer". mangleRoleName first strips any
 * prefix, then normalizes the name and hashes it if it is longer than the room left, then adds the
 * prefix. The instance name is fetched on every call, so the prefix follows whatever the provider
 * currently reports.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.net.server.database.AbstractDbNameMangling;

/**
 * Adds current instance name with {@link #INSTANCE_NAME_SEPARATOR} separator.
 */
public final class InstanceAwareDbNameMangling extends AbstractDbNameMangling {
    public static final String INSTANCE_NAME_SEPARATOR = "$";
    private static final int MAX_SUPPORTED_INSTANCE_NAME_LENGTH = 42;

    private final InstanceNameProvider nameProvider;

    /**
     * @param nameProvider provides the current instance name
     */
    public InstanceAwareDbNameMangling(InstanceNameProvider nameProvider) {
        this.nameProvider = nameProvider;
    }

    @Override
    public String mangleDbName(String name) {
        if(objectNameAlreadyMangled(name) || "postgres".equals(name)
                || "centralServer".equals(name)) {
            return name;
        }
        return limitDbObjectNameLength(mangleObjectName(name));
    }

    private String getInstanceName() {
        String instanceName = nameProvider.getCurrent();
        // With the PostgreSQL limit of 63, a 42-character instance name plus "$" leaves 20
        // characters for the object name.
        if (instanceName.length() > MAX_SUPPORTED_INSTANCE_NAME_LENGTH) {
            throw new IllegalStateException(String.format("Current instance name '%s' exceeded supported length (%d)",
                    instanceName, MAX_SUPPORTED_INSTANCE_NAME_LENGTH));
        }
        return instanceName;
    }

    @Override
    public String mangleRoleName(String name) {
        // Unmangling first keeps the operation idempotent: "acme$x" is reduced to "x" before the
        // prefix is added again.
        return mangleObjectName(
                hashRoleNameIfTooLong(normalizeRoleName(unmangle(name)), getAvailableObjectNameLength()));
    }

    @Override
    public String unmangle(String name) {
        return (objectNameAlreadyMangled(name)) ? name.substring(mangleObjectName("").length()) : name;
    }

    private String mangleObjectName(String name) {
        return getInstanceName() + INSTANCE_NAME_SEPARATOR + name;
    }

    private boolean objectNameAlreadyMangled(String name) {
        return name.startsWith(mangleObjectName(""));
    }

    @Override
    public int getAvailableObjectNameLength() {
        // 63 is the PostgreSQL identifier length limit
        return 63 - getInstanceName().length() -
                INSTANCE_NAME_SEPARATOR.length();
    }
}

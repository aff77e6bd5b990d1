/*
 * Immutable node of a tree of PropertyDescriptors: each node pairs an identifier with its
 * descriptors and its child nodes, and the children list is stored as given, not copied.
 */
package cz.talretro.net.server.services.data;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public final class PropertyDescriptorsTree {
    private final String identifier;
    private final PropertyDescriptors descriptors;
    private final List<PropertyDescriptorsTree> children;
    public PropertyDescriptorsTree(String identifier,
            PropertyDescriptors descriptors,
            List<PropertyDescriptorsTree> children) {
        this.identifier = identifier;
        this.descriptors = descriptors;
        this.children = children;
    }
    public String getIdentifier() {
        return identifier;
    }
    public PropertyDescriptors getDescriptors() {
        return descriptors;
    }
    public List<PropertyDescriptorsTree> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        // Children are excluded so that printing a node does not walk the whole subtree below it.
        return ReflectionToStringBuilder.toStringExclude(this, "children");
    }
}

/*
 * Decides for each watched resource whether it is accepted.
 */
package cz.talretro.util;

public interface WatchedResourceFilter<T extends WatchedResource<?>> {

    boolean accept(T resource);
}

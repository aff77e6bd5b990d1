/*
 * Lets a type say whether a license gates it and under which feature key.
 */
package cz.talretro.service;

public interface LicensableFeature {
    boolean isLicensableFeature();
    String getFeatureKey();
}

package com.ibm.esa.utils;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The product version: the core bundle's Bundle-Version and its Build-Id header (the build time).
 */
public final class Version {
    private final String version;
    private final String driverId;

    private Version(String version, String driverId) {
        this.version = version;
        this.driverId = driverId;
    }

    /** @throws IllegalStateException when the core bundle is not loaded by an OSGi framework */
    public static Version productVersion() {
        Bundle bundle = FrameworkUtil.getBundle(Version.class);
        if (bundle == null) {
            throw new IllegalStateException("com.ibm.esa.core is not running as a bundle");
        }
        return new Version(bundle.getHeaders().get("Bundle-Version"), bundle.getHeaders().get("Build-Id"));
    }

    public String getDriverId() {
        return driverId;
    }

    @Override
    public String toString() {
        return version;
    }
}

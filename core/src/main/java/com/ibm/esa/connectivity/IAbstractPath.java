package com.ibm.esa.connectivity;

import java.util.Dictionary;

/**
 * A connection path (direct, HTTP proxy or the Service and Support proxy) and its properties.
 */
public interface IAbstractPath {
    Dictionary getProperties();

    void setProperties(Dictionary properties);

    int startProxy();

    void stopProxy();

    int restartProxy();

    boolean testPath();
}

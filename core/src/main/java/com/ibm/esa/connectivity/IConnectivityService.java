package com.ibm.esa.connectivity;

import java.net.UnknownHostException;
import java.util.Dictionary;

/**
 * Reads and applies the connection paths by name.
 */
public interface IConnectivityService {
    IAbstractPath getPath(String pathName) throws UnknownHostException;

    void setPath(IAbstractPath path) throws UnknownHostException;

    void setPath(Dictionary properties) throws UnknownHostException;
}

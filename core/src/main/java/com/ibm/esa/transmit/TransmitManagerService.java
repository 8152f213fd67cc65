package com.ibm.esa.transmit;

/**
 * Transmits problems to the service provider and keeps their state.
 */
public interface TransmitManagerService {
    void deleteProblemEntry(String problemId);

    /** Refreshes the cached state of the problem from the service provider. */
    void retrieveProblemState(String problemId);

    /** @param system the system name, or null for the primary system */
    String retrieveEntityID(String system);
}

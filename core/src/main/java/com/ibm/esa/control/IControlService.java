package com.ibm.esa.control;

/**
 * Control of the agent daemon.
 */
public interface IControlService {
    /** @return true while the daemon is running */
    boolean isRunning();
}

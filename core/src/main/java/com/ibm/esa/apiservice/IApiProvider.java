package com.ibm.esa.apiservice;

import java.util.Dictionary;

/**
 * Runs the commands named in its api.supported.commands service property.
 */
public interface IApiProvider {
    Dictionary executeCommand(String command, Dictionary args, String locale) throws Exception;
}

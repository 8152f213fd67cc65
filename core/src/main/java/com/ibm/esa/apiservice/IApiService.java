package com.ibm.esa.apiservice;

import java.util.Dictionary;

/**
 * Runs a command on behalf of a caller.
 */
public interface IApiService {
    Dictionary execute(String command, Dictionary args, String locale) throws Exception;
}

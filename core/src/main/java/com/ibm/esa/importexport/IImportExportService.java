package com.ibm.esa.importexport;

import java.io.IOException;

/**
 * Exports and imports the configuration admin's configurations as XML.
 */
public interface IImportExportService {
    /** Writes every configuration to the given file. */
    void exportConfiguration(String file) throws IOException;

    /** Creates or updates the configurations held in the given XML; bad XML throws IOException. */
    void importConfiguration(byte[] xml) throws IOException;
}

package com.ibm.esa.audit;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.Instant;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Records audit entries (timestamp, key, text): one tab-separated line each, appended to
 * audit.log in the core bundle's data area while core is started, and written to the log.
 */
public final class AuditLogManager {
    public static final String FILE_NAME = "audit.log";

    private static final Log log = LogFactory.getLog(AuditLogManager.class);

    private AuditLogManager() {
    }

    public static void log(String key) {
        log(key, "");
    }

    public static void log(String key, String text) {
        record(key, text);
    }

    /** Records a failure: the key of what was attempted, the key of the reason, and the text. */
    public static void logECCException(String infoKey, String reasonKey, String text) {
        record(infoKey, reasonKey + "\t" + text);
    }

    private static synchronized void record(String key, String text) {
        String line = Instant.now() + "\t" + key + "\t" + (text == null ? "" : text).replace('\n', ' ');
        log.info("audit: " + line);
        File file = auditFile();
        if (file == null) {
            return;
        }
        try (Writer w = new FileWriter(file, true)) {
            w.write(line + System.lineSeparator());
        } catch (IOException e) {
            log.error("Cannot write the audit log " + file, e);
        }
    }

    private static File auditFile() {
        Bundle bundle = FrameworkUtil.getBundle(AuditLogManager.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        return context == null ? null : new File(Platform.getStateLocation(bundle).toFile(), FILE_NAME);
    }
}

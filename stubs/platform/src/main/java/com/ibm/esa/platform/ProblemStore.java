/*
 * Stand-in for the agent's problem reporting subsystem: the problem store behind IProblemReader
 * and TransmitManagerService. Problems and the entity id are kept in the bundle's data area.
 */
package com.ibm.esa.platform;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.problems.IProblemEntry;
import com.ibm.esa.problems.IProblemReader;
import com.ibm.esa.transmit.TransmitManagerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Each problem is a Hashtable under the keys ProblemLogEntry reads; problem.time stays a Long,
 * the other two times are Longs here and become texts in the caller's locale. A send attempt only
 * tests the primary connection path (the heartbeat): no problem report goes out, so the service
 * information stays unsent.
 */
class ProblemStore implements IProblemReader, TransmitManagerService {
    private static final Log log = LogFactory.getLog(ProblemStore.class);
    private final File problemFile;
    private final File entityFile;
    private final Runnable transmit;
    private LinkedHashMap<String, Hashtable<String, Object>> problems = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    ProblemStore(File problemFile, File entityFile, Runnable transmit) {
        this.problemFile = problemFile;
        this.entityFile = entityFile;
        this.transmit = transmit;
        if (problemFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(problemFile))) {
                problems = (LinkedHashMap<String, Hashtable<String, Object>>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                log.error("Cannot read the stored problems", e);
            }
        }
    }

    /** Records a test problem and makes a first send attempt. */
    synchronized void addTestProblem() {
        int last = 0;
        for (String id : problems.keySet()) {
            last = Math.max(last, Integer.parseInt(id));
        }
        String id = String.valueOf(last + 1);
        Long now = System.currentTimeMillis();
        Hashtable<String, Object> p = new Hashtable<>();
        p.put("problem.id", id);
        p.put("problem.time", now);
        p.put("problem.description", "Test problem");
        p.put("problem.reference", "TEST");
        p.put("problem.status", "Open");
        p.put("problem.service.info.sent", "No");
        p.put("problem.send.attempts", 0);
        p.put("problem.last.changed", now);
        problems.put(id, p);
        retrieveProblemState(id);
    }

    /** All problems; the callers pass no filter. */
    public synchronized IProblemEntry[] listProblems(String filter) {
        IProblemEntry[] entries = new IProblemEntry[problems.size()];
        int i = 0;
        for (Hashtable<String, Object> p : problems.values()) {
            Hashtable<String, Object> copy = new Hashtable<>(p);
            entries[i++] = locale -> localized(copy, locale);
        }
        return entries;
    }

    private static Dictionary localized(Hashtable<String, Object> p, String locale) {
        Hashtable<String, Object> result = new Hashtable<>(p);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                Locale.forLanguageTag(locale.replace('_', '-')));
        for (String key : new String[] {"problem.last.send.attempt", "problem.last.changed"}) {
            if (p.get(key) != null) {
                result.put(key, format.format(new Date((Long) p.get(key))));
            }
        }
        return result;
    }

    public synchronized void deleteProblemEntry(String problemId) {
        if (problems.remove(problemId) != null) {
            save();
        }
    }

    /** Makes a send attempt and records it and its outcome. */
    public synchronized void retrieveProblemState(String problemId) {
        Hashtable<String, Object> p = problems.get(problemId);
        if (p == null) {
            return;
        }
        Long now = System.currentTimeMillis();
        p.put("problem.send.attempts", (Integer) p.get("problem.send.attempts") + 1);
        p.put("problem.last.send.attempt", now);
        p.put("problem.last.changed", now);
        try {
            transmit.run();
            p.put("problem.status", "Checked");
            p.remove("problem.failure.reason");
        } catch (RuntimeException e) {
            p.put("problem.status", "Check failed");
            p.put("problem.failure.reason", String.valueOf(e.getMessage()));
        }
        save();
    }

    /** @return this installation's id, made once and kept in the data area (one system) */
    public synchronized String retrieveEntityID(String system) {
        try {
            if (!entityFile.exists()) {
                Files.write(entityFile.toPath(), UUID.randomUUID().toString().getBytes("UTF-8"));
            }
            return new String(Files.readAllBytes(entityFile.toPath()), "UTF-8").trim();
        } catch (IOException e) {
            log.error("Cannot keep the entity id", e);
            return "";
        }
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(problemFile))) {
            out.writeObject(problems);
        } catch (IOException e) {
            log.error("Cannot store the problems", e);
        }
    }
}

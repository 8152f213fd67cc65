/*
 * Tests the services behind the UI against one Agent that is started before all tests and closed
 * after them. The tests cover settings export and import, listing and deleting problems, the
 * entity id and problems surviving a restart, the operational test with the test server up and
 * down, and VerifySupport answering from a registered monitored system. The static helpers (admin,
 * logLevel, setLogLevel, problems, problemIds, transmitUtil) read the agent field, so WebTest
 * points that field at its own Agent to reuse them. start also points PolicyUpdateTest's agent at
 * the same instance, so its waitFor, policy and registered helpers act on this program.
 */
package com.ibm.esa.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;

/** The services the UI consumes: import/export of the settings, problems, operational tests. */
public class ServicesTest {

    static Agent agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = new Agent();
        // PolicyUpdateTest's helpers read their own agent field, so it must refer to this Agent
        // before any test here calls them.
        PolicyUpdateTest.agent = agent;
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
    }

    static Object admin() throws Exception {
        return agent.service("com.ibm.esa.config.IConfigurationAdmin");
    }

    static Object logLevel() throws Exception {
        return Agent.call(agent.load("com.ibm.esa.core", "com.ibm.esa.logging.LogManager"), "getLogLevel");
    }

    /**
     * Writes the level into the configuration named com.ibm.esa.logging through the configuration
     * admin. It then polls with waitFor until getLogLevel returns the new value, so the next step
     * sees the level in effect and not the previous one.
     */
    static void setLogLevel(int level) throws Exception {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("logging.level", Integer.valueOf(level));
        Agent.call(Agent.call(admin(), "getConfiguration", "com.ibm.esa.logging", null), "update", properties);
        PolicyUpdateTest.waitFor(() -> Integer.valueOf(level).equals(logLevel()));
    }

    @Test
    public void exportThenImportRestoresConfigurationsAndFactoryConfigurations() throws Exception {
        Object service = agent.service("com.ibm.esa.importexport.IImportExportService");
        // Level 4 and one factory policy are the state that gets exported. The policy points at
        // the policies-x folder, and the test waits until exactly one policy is registered.
        setLogLevel(4);
        File policies = PolicyUpdateTest.folder("policies-x");
        Object policy = PolicyUpdateTest.factoryConfiguration(
                PolicyUpdateTest.policy("policy.x", policies, Integer.valueOf(24)));
        PolicyUpdateTest.waitFor(() -> PolicyUpdateTest.registered().length == 1);

        // The export is written to a file in the agent's home, while importConfiguration is given
        // that file's bytes rather than its path.
        File exported = new File(agent.home, "settings.xml");
        Agent.call(service, "exportConfiguration", exported.getAbsolutePath());
        // Changing the level to 1 and deleting the policy after the export means the later checks
        // for level 4, one policy and the original folder prove the import restored them.
        setLogLevel(1);
        Agent.call(policy, "delete");
        PolicyUpdateTest.waitFor(() -> PolicyUpdateTest.registered().length == 0);

        Agent.call(service, "importConfiguration", Files.readAllBytes(exported.toPath()));
        PolicyUpdateTest.waitFor(() -> Integer.valueOf(4).equals(logLevel()));
        PolicyUpdateTest.waitFor(() -> PolicyUpdateTest.registered().length == 1);
        assertEquals(policies, Agent.call(PolicyUpdateTest.job(PolicyUpdateTest.registered()[0]), "getLocation"));

        // A truncated document must be refused with IOException; fail is reached only if the
        // import returns normally.
        try {
            Agent.call(service, "importConfiguration", "<configurations><configuration".getBytes(StandardCharsets.UTF_8));
            fail("bad XML imported");
        } catch (IOException expected) {
            // refused
        }
    }

    static Object[] problems() throws Exception {
        // The cast makes null a single String argument; a bare null passed where a varargs array
        // is expected would be taken as the array itself.
        return (Object[]) Agent.call(agent.service("com.ibm.esa.problems.IProblemReader"), "listProblems", (String) null);
    }

    static Class<?> transmitUtil() throws Exception {
        return agent.load("com.ibm.esa.ui", "com.ibm.esa.ui.util.TransmitUtil");
    }

    /**
     * Collects the problem.id from each problem's English properties dictionary. Because ids land
     * in a set, comparing the set before and after an action isolates exactly the entries that
     * action added or removed.
     */
    static java.util.Set<Object> problemIds() throws Exception {
        java.util.Set<Object> ids = new java.util.HashSet<>();
        for (Object entry : problems()) {
            ids.add(((Dictionary) Agent.call(entry, "getProperties", "en")).get("problem.id"));
        }
        return ids;
    }

    @Test
    public void aTestProblemIsListedAndDeleted() throws Exception {
        // Taking the ids first separates the new test problem from any left by earlier tests. The
        // difference must hold exactly one id, which is deleted by id, after which the listing
        // must equal the starting set again.
        java.util.Set<Object> before = problemIds();
        Agent.call(transmitUtil(), "sendProblemTest");
        java.util.Set<Object> added = problemIds();
        added.removeAll(before);
        assertEquals(1, added.size());
        Agent.call(agent.service("com.ibm.esa.transmit.TransmitManagerService"), "deleteProblemEntry", added.iterator().next());
        assertEquals(before, problemIds());
    }

    @Test
    public void theEntityIdAndTheProblemsOutliveARestart() throws Exception {
        // The entity id is read with an empty argument before and after the restart, and equality
        // shows it was kept; the problem id set must likewise come back unchanged.
        Object id = Agent.call(agent.service("com.ibm.esa.transmit.TransmitManagerService"), "retrieveEntityID", "");
        Agent.call(transmitUtil(), "sendProblemTest");
        java.util.Set<Object> problems = problemIds();
        agent.restart();
        assertEquals(id, Agent.call(agent.service("com.ibm.esa.transmit.TransmitManagerService"), "retrieveEntityID", ""));
        assertEquals(problems, problemIds());
    }

    @Test
    public void theOperationalTestReachesTheServerAndFailsWithItDown() throws Exception {
        // Each successful operational test must raise the test server's inventory count by exactly
        // one and leave a success entry in the agent's audit log.
        int reports = agent.server.getInventoryCount();
        Agent.call(transmitUtil(), "sendOperationalTest");
        assertEquals(reports + 1, agent.server.getInventoryCount());
        File audit = new File(agent.home, "var/esa/workspace/.metadata/.plugins/com.ibm.esa.core/audit.log");
        assertTrue(Files.readString(audit.toPath()).contains("ea_heartbeat_send_success"));
        // With the server stopped, the operational test must throw a RuntimeException. The finally
        // block restarts the server so later tests can still reach it.
        agent.stopServer();
        try {
            Agent.call(transmitUtil(), "sendOperationalTest");
            fail("operational test passed with the server down");
        } catch (RuntimeException expected) {
            // reported
        } finally {
            agent.startServer();
        }
    }

    /** VerifySupport answers from the services of the top-ranked monitored system. */
    @Test
    public void verifySupportAnswersFromTheMonitoredSystemsServices() throws Exception {
        Object verify = agent.load("com.ibm.esa.ui", "com.ibm.esa.ui.util.VerifySupport").getConstructor().newInstance();
        // With no monitored system registered yet, hardware is reported as unsupported.
        assertEquals(false, Agent.call(verify, "getHardwareSupported"));

        // The proxies must implement interfaces loaded by the core bundle's class loader, because
        // a same-named interface from another loader is a different type.
        ClassLoader core = agent.load("com.ibm.esa.core", "com.ibm.esa.monitor.IMonitoredSystem").getClassLoader();
        Class<?> inventory = core.loadClass("com.ibm.esa.monitor.IInventoryMonitoringService");
        Object hardware = Proxy.newProxyInstance(core, new Class<?>[] {inventory},
                (proxy, method, args) -> method.getName().equals("getName") ? "com.ibm.esa.HardwareInventory" : null);
        // Array.newInstance gives the array the runtime type IMonitoringService[] from the core
        // loader, which is what getServices is declared to return; a plain Object[] would not fit
        // that type.
        Object[] services = (Object[]) java.lang.reflect.Array.newInstance(core.loadClass("com.ibm.esa.monitor.IMonitoringService"), 1);
        services[0] = hardware;
        Class<?> system = core.loadClass("com.ibm.esa.monitor.IMonitoredSystem");
        Object monitored = Proxy.newProxyInstance(core, new Class<?>[] {system},
                (proxy, method, args) -> method.getName().equals("getServices") ? services : null);
        Hashtable<String, Object> properties = new Hashtable<>();
        // Ranking 100 places this system above others registered under the same interface, making
        // it the top-ranked one.
        properties.put(Constants.SERVICE_RANKING, Integer.valueOf(100));
        var registration = agent.launcher.bundle("com.ibm.esa.core").getBundleContext()
                .registerService(system.getName(), monitored, properties);
        try {
            // The only service offered is the hardware inventory, so hardware is supported and
            // performance management is not. Unregistering in finally keeps the fake system out of
            // later tests.
            assertEquals(true, Agent.call(verify, "getHardwareSupported"));
            assertEquals(false, Agent.call(verify, "getPerformMgmtSupported"));
        } finally {
            registration.unregister();
        }
    }
}

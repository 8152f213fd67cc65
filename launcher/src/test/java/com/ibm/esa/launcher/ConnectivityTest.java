/*
 * Exercises the program's connection paths and Service & Support proxy through the
 * IConnectivityService that the running program registers, with every call made reflectively
 * through Agent.call. One Agent serves the whole class, so stored paths and eccConnect.properties
 * carry over from test to test. Tests that turn the primary path into a proxy path set it back to
 * direct at the end, and tests that stop the server or proxy restart or stop it in finally. Paths
 * are described as Dictionaries of com.ibm.esa.ea keys. Results are checked in
 * eccConnect.properties, in the paths read back, and in the server's inventory count.
 */
package com.ibm.esa.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connection paths and the Service &amp; Support proxy, through the proxy bundle's IConnectivityService
 * as the started program registers it.
 */
public class ConnectivityTest {

    static final String PRIMARY = "com.ibm.esa.ea.PrimaryConnection";
    static final String SECONDARY = "com.ibm.esa.ea.SecondaryConnection";
    static final String SP = "com.ibm.esa.ea.ServiceProxy";
    /** A loopback address that is no interface address of this machine, so ProxyPath accepts it. */
    static final String PROXY_HOST = "127.0.0.2";

    /**
     * Shared by every test; created once before them and closed after the last.
     */
    static Agent agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = new Agent();
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
    }

    static Object connectivity() throws Exception {
        // Looked up anew on each use, so after agent.restart it returns the service of the newly
        // started program.
        return agent.service("com.ibm.esa.connectivity.IConnectivityService");
    }

    /**
     * Builds a path that is allowed and enabled, with both flags as the string true; callers add
     * the settings of the path type.
     */
    static Dictionary path(String name, String type) {
        Dictionary<String, Object> d = new Hashtable<>();
        d.put("com.ibm.esa.ea.abstract.path", name);
        d.put("com.ibm.esa.ea.ecc.type.of.path", type);
        d.put("com.ibm.esa.ea.ecc.path.allowed", "true");
        d.put("com.ibm.esa.ea.ecc.path.enabled", "true");
        return d;
    }

    /**
     * A primary path through an HTTP proxy at host and port, with the port put in as an Integer.
     */
    static Dictionary proxyPath(String host, int port) {
        Dictionary d = path(PRIMARY, "com.ibm.esa.ea.proxy");
        d.put("com.ibm.esa.ea.ecc.path.hostname", host);
        d.put("com.ibm.esa.ea.ecc.port", Integer.valueOf(port));
        return d;
    }

    static Dictionary properties(String name) throws Exception {
        // Looks up the named path and returns its properties Dictionary as the program holds it
        // now.
        return (Dictionary) Agent.call(Agent.call(connectivity(), "getPath", name), "getProperties");
    }

    /**
     * Binds port 0 to learn a free port and releases it at once, so a proxy under test can listen
     * there.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void directPathTestReachesTheServerAndFailsWithItDown() throws Exception {
        Agent.call(connectivity(), "setPath", path(PRIMARY, "com.ibm.esa.ea.direct.path"));
        Object primary = Agent.call(connectivity(), "getPath", PRIMARY);
        // Inventory count before the test, so the assertion below shows that testPath sent exactly
        // one report.
        int reports = agent.server.getInventoryCount();
        assertEquals(Boolean.TRUE, Agent.call(primary, "testPath"));
        assertEquals(reports + 1, agent.server.getInventoryCount());
        agent.stopServer();
        try {
            assertEquals(Boolean.FALSE, Agent.call(primary, "testPath"));
        } finally {
            // startServer reuses the port, so the stored ECC_SERVER_URL stays correct for the
            // tests that follow.
            agent.startServer();
        }
    }

    @Test
    public void proxyPathIsWrittenWithItsPasswordInTheSecureStoreAndRestored() throws Exception {
        Dictionary d = proxyPath(PROXY_HOST, 3128);
        d.put("com.ibm.esa.ea.ecc.auth.req", Boolean.TRUE);
        d.put("com.ibm.esa.ea.ecc.user.id", "agent");
        d.put("com.ibm.esa.ea.ecc.password", "s3cret");
        Agent.call(connectivity(), "setPath", d);

        Properties ecc = agent.ecc();
        assertEquals("ESA_PROXY", ecc.getProperty("ESA_PRIMARY"));
        assertEquals(PROXY_HOST, ecc.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_10"));
        assertEquals("PROXY_PWD_KEY_10", ecc.getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_PASSWORD_HANDLE_10"));
        // Only the handle PROXY_PWD_KEY_10 is written; the password itself appears nowhere in the
        // file.
        assertFalse(ecc.containsValue("s3cret"));

        // restoreState on the factory's instance re-reads the paths from storage, so the values
        // checked below are the ones read back.
        Agent.call(Agent.call(agent.load("com.ibm.esa.transmit.proxy",
                "com.ibm.esa.transmit.proxy.internal.ConnectivityPathManagerFactory"), "getInstance"), "restoreState");
        Dictionary back = properties(PRIMARY);
        assertEquals(PROXY_HOST, back.get("com.ibm.esa.ea.ecc.path.hostname"));
        // Compared as Objects, so the port must come back as the Integer 3128, not as a String.
        assertEquals(3128, back.get("com.ibm.esa.ea.ecc.port"));
        assertEquals("agent", back.get("com.ibm.esa.ea.ecc.user.id"));
        assertEquals("s3cret", back.get("com.ibm.esa.ea.ecc.password"));

        // the path read back and handed in again keeps the proxy
        Agent.call(connectivity(), "setPath", Agent.call(connectivity(), "getPath", PRIMARY));
        assertEquals("ESA_PROXY", agent.ecc().getProperty("ESA_PRIMARY"));
        assertEquals(PROXY_HOST, agent.ecc().getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_10"));

        // Back to direct: the proxy location key is removed, and later tests start from a direct
        // primary path.
        Agent.call(connectivity(), "setPath", path(PRIMARY, "com.ibm.esa.ea.direct.path"));
        assertEquals("ESA_DIRECT", agent.ecc().getProperty("ESA_PRIMARY"));
        assertNull(agent.ecc().getProperty("CUSTOMER_SUPPLIED_HTTP_PROXY_LOCATION_10"));
    }

    @Test
    public void pathConfigurationsReachTheServiceAndComeBackAfterARestart() throws Exception {
        Object admin = agent.service("com.ibm.esa.config.IConfigurationAdmin");
        // The configuration for the pid SECONDARY; with abstract.path removed below, the pid alone
        // names the path.
        Object configuration = Agent.call(admin, "getConfiguration", SECONDARY, null);
        Dictionary d = proxyPath("127.0.0.3", 8080);
        d.remove("com.ibm.esa.ea.abstract.path");
        Agent.call(configuration, "update", d);
        // Configuration updates arrive asynchronously, so this waits up to ten seconds for the
        // secondary path to be stored as a proxy path.
        PolicyUpdateTest.waitFor(() -> "ESA_PROXY".equals(agent.ecc().getProperty("ESA_SECONDARY")));

        agent.restart();
        // After the restart the secondary path comes back from storage with its host.
        assertEquals("127.0.0.3", properties(SECONDARY).get("com.ibm.esa.ea.ecc.path.hostname"));
        // with no configuration of its own, the primary path is direct
        assertEquals("com.ibm.esa.ea.direct.path", properties(PRIMARY).get("com.ibm.esa.ea.ecc.type.of.path"));

        // Deletes the configuration so that later tests and restarts sharing the agent see no
        // secondary proxy path.
        Agent.call(Agent.call(agent.service("com.ibm.esa.config.IConfigurationAdmin"),
                "getConfiguration", SECONDARY, null), "delete");
    }

    /** Turning the proxy off removes its settings (the port too); the program still starts. */
    @Test
    public void theProgramStartsAfterTheServiceProxySettingsAreRemoved() throws Exception {
        // Only the path name, with no allowed, enabled or port keys.
        Dictionary<String, Object> off = new Hashtable<>();
        off.put("com.ibm.esa.ea.abstract.path", SP);
        Agent.call(connectivity(), "setPath", off);
        assertNull(agent.ecc().getProperty("LOCAL_HTTP_PROXY_PORT"));
        agent.restart();
        // The primary path still works after restarting without proxy settings.
        assertEquals(Boolean.TRUE, Agent.call(Agent.call(connectivity(), "getPath", PRIMARY), "testPath"));
    }

    /** Restores the paths from eccConnect.properties without the key given. */
    static void restoreWithout(String key) throws Exception {
        Properties ecc = agent.ecc();
        ecc.remove(key);
        // Writes the file with the key removed, then has the factory's instance restore all paths
        // from it.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(agent.eccDir(), "eccConnect.properties"))) {
            ecc.store(out, null);
        }
        Agent.call(Agent.call(agent.load("com.ibm.esa.transmit.proxy",
                "com.ibm.esa.transmit.proxy.internal.ConnectivityPathManagerFactory"), "getInstance"), "restoreState");
    }

    @Test
    public void pathsAreRestoredWithoutAStoredPriority() throws Exception {
        Agent.call(connectivity(), "setPath", path(PRIMARY, "com.ibm.esa.ea.direct.path"));
        // With no priority stored for the direct path, the primary path must still come back as
        // direct.
        restoreWithout("DIRECT_LAN_CONNECT_PRIORITY");
        assertEquals("com.ibm.esa.ea.direct.path", properties(PRIMARY).get("com.ibm.esa.ea.ecc.type.of.path"));

        Agent.call(connectivity(), "setPath", proxyPath(PROXY_HOST, 3128));
        // The same for a proxy path, whose priority key carries the suffix _10 like its other
        // keys; the host must still come back.
        restoreWithout("CUSTOMER_SUPPLIED_HTTP_PROXY_PRIORITY_10");
        assertEquals(PROXY_HOST, properties(PRIMARY).get("com.ibm.esa.ea.ecc.path.hostname"));
        // Leaves the primary path direct for the other tests.
        Agent.call(connectivity(), "setPath", path(PRIMARY, "com.ibm.esa.ea.direct.path"));
    }

    @Test
    public void serviceProxySettingsWithoutAnAuthenticationFlagLeaveItOff() throws Exception {
        Dictionary sp = serviceProxy(freePort());
        // Settings of a disallowed proxy on all addresses, with no auth.req key at all.
        sp.put("com.ibm.esa.ea.ecc.path.allowed", "false");
        sp.put("com.ibm.esa.ea.ecc.proxy.all.ips", "true");
        sp.remove("com.ibm.esa.ea.ecc.auth.req");
        Agent.call(connectivity(), "setPath", sp);
        assertEquals("NO", agent.ecc().getProperty("LOCAL_HTTP_PROXY_AUTHENTICATION_REQUIRED"));
        // The same settings as an AbstractPath built from the bundle's own class. Agent.call picks
        // the setPath whose parameter type this object fits, so both forms are checked to leave
        // authentication off.
        Object path = agent.load("com.ibm.esa.transmit.proxy", "com.ibm.esa.transmit.proxy.internal.AbstractPath")
                .getConstructor(Dictionary.class).newInstance(sp);
        Agent.call(connectivity(), "setPath", path);
        assertEquals("NO", agent.ecc().getProperty("LOCAL_HTTP_PROXY_AUTHENTICATION_REQUIRED"));
    }

    @Test
    public void aProxyHostNamingThisMachineIsRefused() throws Exception {
        // Both the loopback address and the name localhost name this machine.
        for (String host : new String[] {"127.0.0.1", "localhost"}) {
            try {
                Agent.call(connectivity(), "setPath", proxyPath(host, 3128));
                // Reached only if setPath returns normally; a refusal surfaces as
                // UnknownHostException, unwrapped by Agent.call.
                fail(host + " accepted");
            } catch (UnknownHostException expected) {
                // refused
            }
        }
    }

    /**
     * Stops the proxy and waits for its monitoring thread to end: that thread clears the proxy's
     * flags when it notices the subprocess is gone, which would also clear those of a new start.
     */
    static void stopProxy(Object proxy) throws Exception {
        Agent.call(proxy, "stopProxy");
        // Polls by thread name for up to 40 seconds (400 tenths).
        PolicyUpdateTest.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("Service & Support Proxy Thread")), 400);
    }

    /** Settings of the Service &amp; Support proxy listening on PROXY_HOST:port. */
    static Dictionary serviceProxy(int port) {
        Dictionary<String, Object> sp = new Hashtable<>();
        sp.put("com.ibm.esa.ea.abstract.path", SP);
        sp.put("com.ibm.esa.ea.ecc.path.allowed", "true");
        sp.put("com.ibm.esa.ea.ecc.path.enabled", "true");
        sp.put("com.ibm.esa.ea.ecc.proxy.active", "true");
        // all.ips false with network.interface PROXY_HOST keeps the proxy on that one address, the
        // host later proxy paths point at; auth.req is the string false.
        sp.put("com.ibm.esa.ea.ecc.proxy.all.ips", "false");
        sp.put("com.ibm.esa.ea.ecc.proxy.network.interface", PROXY_HOST);
        sp.put("com.ibm.esa.ea.ecc.port", Integer.valueOf(port));
        sp.put("com.ibm.esa.ea.ecc.auth.req", "false");
        return sp;
    }

    @Test
    public void serviceProxyWithAuthenticationForwardsOnlyWithItsCredentials() throws Exception {
        int port = freePort();
        Dictionary sp = serviceProxy(port);
        sp.put("com.ibm.esa.ea.ecc.auth.req", "true");
        sp.put("com.ibm.esa.ea.ecc.user.id", "agent");
        sp.put("com.ibm.esa.ea.ecc.password", "pw1");
        Agent.call(connectivity(), "setPath", sp);
        Object proxy = Agent.call(connectivity(), "getPath", SP);
        // startProxy returning 0 is taken as a successful start.
        assertEquals(0, Agent.call(proxy, "startProxy"));
        try {
            Dictionary path = proxyPath(PROXY_HOST, port);
            // The proxy path's auth.req is a Boolean, unlike the string flag in the service proxy
            // settings.
            path.put("com.ibm.esa.ea.ecc.auth.req", Boolean.TRUE);
            path.put("com.ibm.esa.ea.ecc.user.id", "agent");
            path.put("com.ibm.esa.ea.ecc.password", "pw1");
            Agent.call(connectivity(), "setPath", path);
            // With the right credentials the test goes through the proxy to the server.
            assertEquals(Boolean.TRUE, Agent.call(Agent.call(connectivity(), "getPath", PRIMARY), "testPath"));
            path.put("com.ibm.esa.ea.ecc.password", "wrong");
            Agent.call(connectivity(), "setPath", path);
            // A wrong password makes the same test fail, so the proxy checks credentials.
            assertEquals(Boolean.FALSE, Agent.call(Agent.call(connectivity(), "getPath", PRIMARY), "testPath"));

            // authentication turned off as the proxy page does it: its configuration says to delete the credentials
            Hashtable<String, Object> delete = new Hashtable<>();
            delete.put("DELETE_CREDENTIALS", "true");
            Agent.call(Agent.call(agent.service("com.ibm.esa.config.IConfigurationAdmin"), "getConfiguration", SP, null),
                    "update", delete);
            // serviceProxy(port) carries auth.req false and no user or password.
            Agent.call(connectivity(), "setPath", serviceProxy(port));
            assertEquals("NO", agent.ecc().getProperty("LOCAL_HTTP_PROXY_AUTHENTICATION_REQUIRED"));
            // The stored user id is gone as well as the flag.
            assertNull(agent.ecc().getProperty("LOCAL_HTTP_PROXY_USERID_1"));
        } finally {
            // Stopping and waiting for the monitor thread keeps that thread from clearing the
            // flags of a proxy a later test starts; then the primary path goes back to direct.
            stopProxy(proxy);
            Agent.call(connectivity(), "setPath", path(PRIMARY, "com.ibm.esa.ea.direct.path"));
        }
    }

    /**
     * The Service &amp; Support proxy subprocess forwards the operational test of a proxy path;
     * once stopped, the same test fails.
     */
    @Test
    public void serviceProxyForwardsAProxyPathTestAcrossRestartsUntilStopped() throws Exception {
        int port = freePort();
        Dictionary sp = serviceProxy(port);
        Agent.call(connectivity(), "setPath", sp);
        Object proxy = Agent.call(connectivity(), "getPath", SP);
        assertEquals(0, Agent.call(proxy, "startProxy"));
        try {
            // The running proxy's port is stored as a string.
            assertEquals(Integer.toString(port), agent.ecc().getProperty("LOCAL_HTTP_PROXY_PORT"));
            Agent.call(connectivity(), "setPath", proxyPath(PROXY_HOST, port));
            Object primary = Agent.call(connectivity(), "getPath", PRIMARY);
            int reports = agent.server.getInventoryCount();
            assertEquals(Boolean.TRUE, Agent.call(primary, "testPath"));
            // One more inventory report, so the test passed through the proxy to the server.
            assertEquals(reports + 1, agent.server.getInventoryCount());

            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // TestDriver.run reports on System.out, so output goes to a buffer for the assertion;
            // the old stream is restored in finally even if run throws.
            System.setOut(new PrintStream(printed, true));
            try {
                Agent.call(agent.load("com.ibm.esa.transmit.proxy",
                        "com.ibm.esa.transmit.proxy.internal.TestDriver"), "run");
            } finally {
                System.setOut(out);
            }
            assertTrue(printed.toString(), printed.toString().contains("TestPath successful for Primary."));

            // restartProxy also returns 0, and the same path object passes its test again
            // afterwards.
            assertEquals(0, Agent.call(proxy, "restartProxy"));
            assertEquals(Boolean.TRUE, Agent.call(primary, "testPath"));

            // stored as allowed and enabled, the proxy starts again with the program
            agent.restart();
            // Looked up again from the restarted program's service.
            proxy = Agent.call(connectivity(), "getPath", SP);
            // The address the proxy listens on is kept across the restart.
            assertEquals(PROXY_HOST, agent.ecc().getProperty("LOCAL_HTTP_PROXY_IP_ADDRESS_1"));
            Agent.call(connectivity(), "setPath", proxyPath(PROXY_HOST, port));
            primary = Agent.call(connectivity(), "getPath", PRIMARY);
            assertEquals(Boolean.TRUE, Agent.call(primary, "testPath"));

            Agent.call(proxy, "stopProxy");
            // stopProxy here does not wait for the monitor thread, so half a second passes before
            // the test that must fail.
            Thread.sleep(500);
            assertEquals(Boolean.FALSE, Agent.call(primary, "testPath"));
        } finally {
            stopProxy(proxy);
            Agent.call(connectivity(), "setPath", path(PRIMARY, "com.ibm.esa.ea.direct.path"));
        }
    }
}

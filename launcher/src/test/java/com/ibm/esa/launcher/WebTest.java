/*
 * Drives the web UI over HTTP against one Agent started on a free port, using Web to keep a
 * session and submit forms the way a browser does. Effects are checked both in page text and in
 * the program's services, through static helpers of ServicesTest and PolicyUpdateTest. start
 * points both classes' agent fields at this Agent so those helpers act on the program under test.
 * The tests share state through this one running program, including the DisplayManager
 * configuration, the logging level, the problems and the proxy, and some of them restore what they
 * changed.
 */
package com.ibm.esa.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web UI as a user drives it over HTTP, against the started program. */
public class WebTest {

    static Agent agent;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = ConnectivityTest.freePort();
        // The Agent gets the free port so its web server listens where every Web instance here
        // connects.
        agent = new Agent(port);
        PolicyUpdateTest.agent = agent;
        ServicesTest.agent = agent;
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
    }

    @Test
    public void mainPageHidesTheLinksTheDisplayManagerHides() throws Exception {
        Web web = new Web(port);
        web.get("/");
        assertTrue(web.text(), web.text().contains("Status: Active"));
        assertTrue(web.text().contains("Trace level"));

        Hashtable<String, Object> display = new Hashtable<>();
        // Setting display.trace.level to false in the DisplayManager configuration must hide the
        // Trace level link while System properties stays. Deleting the configuration in finally
        // restores the default page for later tests.
        display.put("display.trace.level", Boolean.FALSE);
        Object configuration = Agent.call(ServicesTest.admin(), "getConfiguration", "com.ibm.esa.DisplayManager", null);
        Agent.call(configuration, "update", display);
        try {
            web.get("/");
            assertFalse(web.text().contains("Trace level"));
            assertTrue(web.text().contains("System properties"));
        } finally {
            Agent.call(configuration, "delete");
        }
    }

    @Test
    public void theSavedTraceLevelIsTheLoggingLevel() throws Exception {
        Web web = new Web(port);
        web.get("/trace.xhtml");
        // Saving 5 must become the level the logging manager reports, and the reloaded page must
        // mark option 5 as selected. The final save sets the level to 3 for later tests.
        web.submit("form1", "save", "level", "5");
        PolicyUpdateTest.waitFor(() -> Integer.valueOf(5).equals(ServicesTest.logLevel()));
        web.get("/trace.xhtml");
        assertTrue(web.page.contains("<option value=\"5\" selected=\"selected\">"));
        web.submit("form1", "save", "level", "3");
    }

    @Test
    public void exportedSettingsDownloadAndImportBack() throws Exception {
        Web web = new Web(port);
        web.get("/export.xhtml");
        // Export comes first, then download, whose response must be an attachment with the XML as
        // its body. That body is saved in the agent's home for the imports that follow.
        web.submit("form1", "export");
        web.submit("form1", "download");
        assertTrue(web.response.headers().firstValue("Content-Disposition").orElse("").contains("attachment"));
        assertTrue(web.page, web.page.contains("<configurations"));
        File settings = new File(agent.home, "downloaded.xml");
        Files.writeString(settings.toPath(), web.page);

        web.get("/import.xhtml");
        // The same file is imported once as a path on the server and once as an uploaded local
        // file. The form is multipart, so Web uploads the bytes at the localFile path.
        web.submit("form1", "import", "source", "remote", "remoteFile", settings.getAbsolutePath());
        assertTrue(web.text(), web.text().contains("The configuration was imported from"));

        web.get("/import.xhtml");
        web.submit("form1", "import", "source", "local", "localFile", settings.getAbsolutePath());
        assertTrue(web.text(), web.text().contains("The configuration was imported from"));

        web.get("/import.xhtml");
        // An empty server path, no local file, and a path that does not exist each produce their
        // own message. The second and third submits reuse the form on the page the previous submit
        // returned.
        web.submit("form1", "import", "source", "remote", "remoteFile", "");
        assertTrue(web.text(), web.text().contains("Enter the name of a file on the server to import."));
        web.submit("form1", "import", "source", "local");
        assertTrue(web.text(), web.text().contains("Select a local file to import."));
        web.submit("form1", "import", "source", "remote", "remoteFile", new File(agent.home, "missing.xml").getPath());
        assertTrue(web.text(), web.text().contains("could not be found"));
    }

    @Test
    public void problemPreferencesAreKeptAndAThousandTimesIsRefused() throws Exception {
        Web web = new Web(port);
        web.get("/problem.xhtml");
        // Retry type 1 with 7 retries is saved. A separate session then loads the page before this
        // session reloads it, and 7 must still be shown. 1000 is refused with the 0 to 999 range
        // message.
        web.submit("form1", "save", "retryType", "1", "numberOfTimes", "7");
        new Web(port).get("/problem.xhtml");
        web.get("/problem.xhtml");
        assertTrue(web.page, web.page.contains("value=\"7\""));
        web.submit("form1", "save", "retryType", "1", "numberOfTimes", "1000");
        assertTrue(web.text(), web.text().contains("Enter a number of retries from 0 to 999."));
    }

    @Test
    public void testProblemsAreListedShownAndDeleted() throws Exception {
        Web web = new Web(port);
        web.get("/problemInformation.xhtml");
        // Sending from form2 adds a test problem, which the reloaded list must show.
        web.submit("form2", "sendTest");
        web.get("/problemInformation.xhtml");
        assertTrue(web.text(), web.text().contains("Test problem"));

        // Action 3 is refused both with no row selected and with two rows selected. A second test
        // problem is sent first so that rows 0 and 1 both exist for the second case.
        web.submit("form1", "go", "action", "3");
        assertTrue(web.text(), web.text().contains("Select a problem first."));
        web.get("/problemInformation.xhtml");
        web.submit("form2", "sendTest");
        web.get("/problemInformation.xhtml");
        web.submit("form1", "go", "action", "3", "table1:0:selected", "true", "table1:1:selected", "true");
        assertTrue(web.text(), web.text().contains("Select exactly one problem for this action."));

        // The count is taken before deleting. Selecting only row 0 shows a test problem's details,
        // and delete must lower the count by exactly one.
        int before = ServicesTest.problems().length;
        web.get("/problemInformation.xhtml");
        web.submit("form1", "go", "action", "3", "table1:0:selected", "true");
        assertTrue(web.text(), web.text().contains("Test problem"));
        web.submit("form1", "delete");
        assertEquals(before - 1, ServicesTest.problems().length);
    }

    @Test
    public void theProxyPageSavesAPortAndStartsAndStopsTheProxy() throws Exception {
        // A second free port for the proxy; the local variable shadows the field, so the web port
        // is named WebTest.port.
        String port = Integer.toString(ConnectivityTest.freePort());
        Web web = new Web(WebTest.port);
        web.get("/servSuppProxy.xhtml");
        // the row of the loopback interface, so the proxy listens on this machine only
        java.util.regex.Matcher row = java.util.regex.Pattern.compile("table1:(\\d+):selected[^>]*>\\s*</td><td>\\s*127\\.0\\.0\\.1\\s*</td>").matcher(web.page);
        assertTrue(web.page, row.find());
        web.submit("form1", "save", "useThisSystem", "true", "interface", "1", "subview1:table1:" + row.group(1) + ":selected", "true",
                "idServerPort", port, "startProxy", "true");
        // The saved port must show up as LOCAL_HTTP_PROXY_PORT in the program's properties before
        // the page is expected to report the proxy as running.
        PolicyUpdateTest.waitFor(() -> port.equals(agent.ecc().getProperty("LOCAL_HTTP_PROXY_PORT")));
        web.get("/servSuppProxy.xhtml");
        assertTrue(web.text(), web.text().contains("Status: Running"));

        // Setting stopProxy and clearing startProxy with null must leave the proxy stopped.
        web.submit("form1", "save", "stopProxy", "true", "startProxy", null);
        web.get("/servSuppProxy.xhtml");
        assertTrue(web.text(), web.text().contains("Status: Stopped"));
    }

    @Test
    public void theProxyPageRefusesBadPortsUnmatchedPasswordsAndNoInterface() throws Exception {
        Web web = new Web(port);
        web.get("/servSuppProxy.xhtml");
        // A zero port and a non-numeric port must both produce the port message.
        for (String bad : new String[] {"0", "abc"}) {
            web.submit("form1", "save", "useThisSystem", "true", "interface", "0", "idServerPort", bad);
            assertTrue(bad + ": " + web.text(), web.text().contains("The port must"));
        }
        // Authentication is required, but the password and its verification differ.
        web.submit("form1", "save", "useThisSystem", "true", "interface", "0", "idServerPort", "5026",
                "requireHttpAuth", "true", "idUser", "agent", "idPassword", "one", "idVerify", "two");
        assertTrue(web.text(), web.text().contains("The password and its verification do not match."));
        // An ArrayList, so that a clearing pair can be appended for each row. A null
        // requireHttpAuth unchecks authentication. The loop stops at the first row index missing
        // from the page, so it expects rows numbered from 0 without gaps, and the result leaves no
        // interface selected.
        java.util.List<String> noRow = new java.util.ArrayList<>(java.util.Arrays.asList("useThisSystem", "true",
                "interface", "1", "idServerPort", "5026", "requireHttpAuth", null));
        for (int i = 0; web.page.contains("table1:" + i + ":selected"); i++) {
            noRow.add("subview1:table1:" + i + ":selected");
            noRow.add(null);
        }
        web.submit("form1", "save", noRow.toArray(new String[0]));
        assertTrue(web.text(), web.text().contains("Select at least one network interface."));
    }

    @Test
    public void systemPropertiesShowThisMachineAndTheProductVersion() throws Exception {
        Web web = new Web(port);
        web.get("/systemProperties.xhtml");
        // The page must show this machine's host name, the JVM's os.name value and the product
        // version string.
        assertTrue(web.text(), web.text().contains(InetAddress.getLocalHost().getHostName()));
        assertTrue(web.text().contains(System.getProperty("os.name")));
        assertTrue(web.text().contains("1.0.0"));
    }
}

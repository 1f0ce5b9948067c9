/*
 * Runs the full usage check end to end against TelenetServer, which starts once for the whole
 * class and serves every test. Before each test the preferences folder is emptied. Each test then
 * launches the app, types an account, presses save and polls the windows until the check thread
 * has finished. The server, the preferences folder on disk and the shared NSApplication icon are
 * shared by all tests, so the tests rely on that cleanup rather than on the order they run in.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The hourly check against the meter and proxy stand-ins, after the user saves the preferences.
public class CheckTest {

    @BeforeClass
    public static void startMeter() throws Exception {
        TelenetServer.start();
    }

    @AfterClass
    public static void stopMeter() throws Exception {
        // Stops both HTTP servers and closes the proxy socket, so ports 18080, 18443 and 8080 are
        // free once this class is done.
        TelenetServer.stop();
    }

    @Before
    public void emptyPreferences() {
        // Borrows TeleMeterTest's cleanup through a throwaway instance, so no prefs or log file
        // from an earlier test is left to be read or appended to.
        new TeleMeterTest().emptyPreferences();
    }

    /**
     * Returns as soon as save is pressed, without waiting for the check, so callers must await
     * what they expect; proxy is the check box state, 1 in the proxy test and 0 otherwise.
     */
    static TeleMeter saveAndCheck(String user, String password, int proxy) throws Exception {
        TeleMeter t = TeleMeterTest.launch().teleMeter;
        t.username.setStringValue(user);
        t.password.setStringValue(password);
        t.proxystate.setState(proxy);
        t.save(new NSButton());
        return t;
    }

    // alice in stubs/accounts.txt: 10240 MB, 1536 MB upstream, and these days, the last one today
    static void assertAliceShown(TeleMeter t) throws Exception {
        // Waits up to 30 s (600 polls of 50 ms) for the check thread to finish before reading any
        // title.
        TeleMeterTest.await(() -> t.updatetext.stringValue().equals("All Done"));
        // Both percentages follow from the server's integer arithmetic: 4700 MB down in total
        // gives 4700*100/10240 = 45, and 400 MB up over 10240*15/100 = 1536 gives 40000/1536 = 26.
        assertEquals("45%", t.Ditem.title());
        assertEquals("26%", t.Uitem.title());
        // The NSImage stub prints only the file name, so this compares just which icon file was
        // chosen.
        assertEquals("d2u1.tif", NSApplication.sharedApplication().applicationIconImage().toString());
        assertEquals("Account info: 10240 Mb (Total Volume) with maximum 1536 Mb upstream", t.accountinfo.title());
        assertTrue(t.lastcheck.title().startsWith("Last checked on: "));
        // Oldest first, like the server's histogram, which dates the five days from today minus 4
        // up to today; the index math below gives the same days, e.g. i = 0 is today minus 4.
        int[][] days = {{1200, 100}, {800, 60}, {950, 90}, {1100, 80}, {650, 70}};
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        LocalDate today = LocalDate.now();
        List<String> log = new ArrayList<String>();
        int down = 0;
        int up = 0;
        for (int i = 0; i < days.length; i++) {
            LocalDate day = today.minusDays(days.length - 1 - i);
            // the log keeps the current year's days
            if (day.getYear() == today.getYear()) {
                log.add(day.format(format) + " " + days[i][0] + " " + days[i][1]);
                down += days[i][0];
                up += days[i][1];
            }
        }
        assertEquals("Retreived data till " + today.format(format), t.lasttelenetupdate.title());
        assertEquals("Used volume: " + down + " Mb with " + up + " Mb upstream", t.spaceused.title());
        // With all five days counted this reads 10240 - 4700 = 5540 Mb and 1536 - 400 = 1136 Mb.
        assertEquals("Unused volume: " + (10240 - down) + " Mb with maximum " + (1536 - up) + " Mb upstream", t.spaceleft.title());
        // The whole file is compared, so extra lines, another order or another date format all
        // fail.
        assertEquals(log, Files.readAllLines(new File(TeleMeterTest.PREFERENCES, "net.giga-services.telemeter.log").toPath()));
    }

    @Test
    public void checkShowsUsage() throws Exception {
        assertAliceShown(saveAndCheck("alice", "secret", 0));
    }

    @Test
    public void checkThroughProxyShowsUsage() throws Exception {
        // Same expectations as the direct check; only the check box differs, so the tunnel must
        // carry the exchange unchanged.
        assertAliceShown(saveAndCheck("alice", "secret", 1));
    }

    // bob in stubs/accounts.txt, whose password holds the form's own characters
    @Test
    public void passwordWithFormCharactersLogsIn() throws Exception {
        // The server splits the form body on & and = and URL-decodes each value, so this login
        // only matches if the app escapes these characters before posting.
        TeleMeter t = saveAndCheck("bob", "hunter=2&+%", 0);
        TeleMeterTest.await(() -> "26%".equals(t.Ditem.title()));
    }

    @Test
    public void wrongPasswordShowsLoginError() throws Exception {
        TeleMeter t = saveAndCheck("alice", "wrong", 0);
        // A wrong password gets the login page back from the server, which is what should bring up
        // the login error window.
        TeleMeterTest.await(t.loginerr::isVisible);
    }
}

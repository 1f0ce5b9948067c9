/*
 * Tests launching, saving preferences, switching windows, the contact buttons and the log viewer,
 * with no server running. It also holds the helpers CheckTest reuses: launch wires the nib and
 * starts the app, emptyPreferences clears the preferences folder, printed captures console output
 * and await polls for a state a background thread sets. The stubbed Cocoa classes report what they
 * do by printing, so several tests compare the exact console text. Saved preferences are read from
 * a file of key=value lines in the preferences folder.
 */
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.foundation.NSNotification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The jobs as MainMenu wires them; user.home is target/home (pom.xml) and no meter stand-in runs here.
public class TeleMeterTest {
    static final File PREFERENCES = new File(System.getProperty("user.home"), "Library/Preferences");
    static final File PREFS = new File(PREFERENCES, "net.giga-services.telemeter.prefs");

    @Before
    public void emptyPreferences() {
        // mkdirs comes first because listFiles returns null for a missing folder; only files
        // directly in it are removed.
        PREFERENCES.mkdirs();
        for (File file : PREFERENCES.listFiles()) {
            file.delete();
        }
    }

    static MainMenu launch() throws Exception {
        MainMenu nib = MainMenu.load();
        // Calls the launch hook directly after wiring the outlets, so a launch with saved
        // preferences starts a check at once.
        nib.teleMeter.applicationDidFinishLaunching(new NSNotification());
        return nib;
    }

    // what an action prints on the console
    static String printed(Runnable action) {
        PrintStream screen = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once; anything other threads print
        // during the action is captured too.
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing action cannot leave System.out redirected for
            // later tests.
            System.setOut(screen);
        }
        return out.toString();
    }

    // waits for the check thread to get there
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checks again after the loop, so a condition still false after 30 s fails the test
        // instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void firstLaunchShowsPreferences() throws Exception {
        // The preferences folder was emptied, so with no saved file the first launch must ask for
        // an account.
        assertTrue(launch().teleMeter.preferences.isVisible());
    }

    @Test
    public void launchLoadsSavedPreferencesAndChecksAtOnce() throws Exception {
        // The "se=cret" value shows that loading splits each line only at its first '='.
        Files.write(PREFS.toPath(), Arrays.asList("uname=joe", "passwd=se=cret", "proxy=0"));
        TeleMeter t = launch().teleMeter;
        assertEquals("joe", t.username.stringValue());
        assertEquals("se=cret", t.password.stringValue());
        assertEquals(0, t.proxystate.state());
        assertFalse(t.preferences.isVisible());
        // with nothing listening, the check shows the proxy error window
        await(t.proxyerr::isVisible);
    }

    @Test
    public void saveKeepsWhatWasTyped() throws Exception {
        TeleMeter t = launch().teleMeter;
        t.password.setStringValue("pw");
        t.proxystate.setState(0);
        t.save(new NSButton());
        // The username was never typed, so its line is stored as an empty value; the keys come in
        // the order uname, passwd, proxy.
        assertEquals(Arrays.asList("uname=", "passwd=pw", "proxy=0"), Files.readAllLines(PREFS.toPath()));
        assertTrue(t.update.isVisible());
        assertFalse(t.preferences.isVisible());
        // Reading the file back through dataStore checks that save and load agree on the format,
        // including the empty username.
        dataStore saved = new dataStore();
        saved.loadData();
        assertEquals("", saved.getData("uname"));
        assertEquals("pw", saved.getData("passwd"));
        assertEquals("0", saved.getData("proxy"));
    }

    @Test
    public void gotoPrefsShowsPreferencesAndClosesErrors() throws Exception {
        TeleMeter t = launch().teleMeter;
        // Closes the preferences window first, so that seeing it again proves gotoPrefs showed it.
        t.preferences.performClose(null);
        t.loginerr.orderFrontRegardless();
        t.proxyerr.orderFrontRegardless();
        t.gotoPrefs(new NSButton());
        assertTrue(t.preferences.isVisible());
        assertFalse(t.loginerr.isVisible());
        assertFalse(t.proxyerr.isVisible());
    }

    @Test
    public void contactButtonsOpenTheirAddress() throws Exception {
        // Only loads the nib and never launches, so nothing the launch prints ends up in the
        // captured text.
        TeleMeter t = MainMenu.load().teleMeter;
        assertEquals("open URL: mailto:dev2@vendor.example\n", printed(() -> t.openURL(t.emailjan)));
        assertEquals("open URL: mailto:dev3@mail.example\n", printed(() -> t.openURL(t.emailjef)));
        assertEquals("open URL: http://www.author-two.example\n", printed(() -> t.openURL(t.webjan)));
        // A button that is none of the contact outlets still opens an address.
        assertEquals("open URL: mailto:info@vendor.example\n", printed(() -> t.openURL(new NSButton())));
    }

    @Test
    public void logViewerShowsTheLogFile() throws Exception {
        // The blank middle line must be skipped; the expected rows show a date with spaces kept as
        // one cell, with the last two fields as the volumes.
        Files.write(new File(PREFERENCES, "net.giga-services.telemeter.log").toPath(), Arrays.asList("01/12/2026 1200 100", "", "2 dec 2026 800 60"));
        logViewer viewer = MainMenu.load().logViewer;
        assertEquals("table: 2 rows\nrow 1:  01/12/2026  1200  100\nrow 2:  2 dec 2026  800  60\nwindow shown: Log\n", printed(() -> viewer.setTable(new NSButton())));
        // Column 0 asked for with an identifier the nib does not use gets the bad identifier text,
        // not a cell value.
        assertEquals("Bad identifier (could be mislabeled in IB)", viewer.tableData.tableViewObjectValueForLocation(viewer.myTableView, new NSTableColumn("Date"), 0));
        // Row 2 is past the two rows read, so the data source answers with its exception text.
        assertEquals("Exception (could be unlabeled identifier in IB)", viewer.tableData.tableViewObjectValueForLocation(viewer.myTableView, new NSTableColumn("Column 1"), 2));
    }
}

// Stands in for MainMenu.nib and NSApplicationMain: creates the nib's TeleMeter and logViewer, connects
// their outlets, starts the program and delivers the user's typing and clicks, read from standard
// input one action a line.
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Builds the nib's objects by hand, fills each outlet directly or, for the contact buttons,
 * through reflection on TeleMeter's fields, then sends the launch notification before turning each
 * input line into a field edit or an action call.
 */
public class MainMenu {

    // the contact tab's buttons, each bound to openURL:
    static final String[] CONTACTS = {"emailjoeri", "emailjef", "emailjan", "emailvandooren", "webjoeri", "webjan", "webjef", "webvandooren", "webgigaservices"};

    TeleMeter teleMeter = new TeleMeter();
    logViewer logViewer = new logViewer();

    // the nib's objects with their outlets connected
    static MainMenu load() throws ReflectiveOperationException {
        MainMenu nib = new MainMenu();
        TeleMeter t = nib.teleMeter;
        t.username = new NSTextField();
        t.password = new NSTextField();
        t.proxystate = new NSButton();
        for (String name : CONTACTS) {
            TeleMeter.class.getDeclaredField(name).set(t, new NSButton());
        }
        t.preferences = window("Preferences");
        t.loginerr = window("Login error");
        t.proxyerr = window("Proxy error");
        t.update = window("Updating");
        t.progressbar = new NSProgressIndicator();
        t.updatetext = new NSTextField();
        nib.logViewer.logWindow = window("Log");
        nib.logViewer.myTableView = new NSTableView();
        // date, download, upload
        for (String id : new String[] {"Column 1", "Column 2", "Column 3"}) {
            nib.logViewer.myTableView.addTableColumn(new NSTableColumn(id));
        }
        return nib;
    }

    static NSWindow window(String title) {
        NSWindow w = new NSWindow();
        w.setTitle(title);
        return w;
    }

    public static void main(String[] args) throws Exception {
        // a Mac always has it
        new File(System.getProperty("user.home"), "Library/Preferences").mkdirs();
        MainMenu nib = load();
        TeleMeter t = nib.teleMeter;
        t.applicationDidFinishLaunching(new NSNotification());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.split(" ", 2);
            String text = words.length > 1 ? words[1] : "";
            if (words[0].equals("username")) {
                t.username.setStringValue(text);
            } else if (words[0].equals("password")) {
                t.password.setStringValue(text);
            } else if (line.equals("proxystate 0") || line.equals("proxystate 1")) {
                t.proxystate.setState(Integer.parseInt(text));
            } else if (line.equals("save")) {
                // Cocoa passes the clicked control as an action's sender, but here save, prefs and
                // log each get a new NSButton, so the sender has state 0 and an empty string
                // value.
                t.save(new NSButton());
            } else if (line.equals("prefs")) {
                t.gotoPrefs(new NSButton());
            } else if (line.equals("log")) {
                nib.logViewer.setTable(new NSButton());
            } else if (Arrays.asList(CONTACTS).contains(line)) {
                t.openURL((NSButton) TeleMeter.class.getDeclaredField(line).get(t));
            } else {
                System.out.println("unknown action: " + line + " (actions: username TEXT, password TEXT, proxystate 0|1, save, prefs, log, " + String.join(", ", CONTACTS) + ")");
            }
        }
    }
}

/*
 * Starts and steers the menu-bar usage meter. At launch it loads the stored preferences into the
 * form fields, builds the shared results menu, centres the message windows and starts a daemon
 * worker thread that does all fetching and display updates. When username and password are both
 * empty, the preferences window is brought forward. The save action writes the form back through
 * dataStore and interrupts the worker, which ends its wait and starts a new round at once with the
 * progress window shown. The other actions reopen preferences or open a contact link.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSStatusBar;
import com.apple.cocoa.application.NSStatusItem;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSNotification;

import java.net.MalformedURLException;
import java.net.URL;

public class TeleMeter {
    
    // Main
    // Manager dong
    dataStore dStore = new dataStore();
    // OSX stuff dong
    NSApplication osX = NSApplication.sharedApplication();
    NSStatusBar Ubar = NSStatusBar.systemStatusBar();
    /**
     * Ubar and Dbar are the same system status bar, so this adds a second, separate item; -1 asks
     * for a variable-width item.
     */
    NSStatusItem Uitem = Ubar.statusItem(-1);
    NSStatusBar Dbar = NSStatusBar.systemStatusBar();
    NSStatusItem Ditem = Dbar.statusItem(-1);
    NSMenu menubar = new NSMenu();
    NSMenuItem lastcheck = new NSMenuItem();
    NSMenuItem accountinfo = new NSMenuItem();
    NSMenuItem spaceleft = new NSMenuItem();
    NSMenuItem spaceused = new NSMenuItem();
    NSMenuItem lasttelenetupdate = new NSMenuItem();
    // UI stuff
    NSTextField username;
    NSTextField password;
    NSButton proxystate;
    NSButton emailjoeri;
    NSButton emailjef;
    NSButton emailjan;
    NSButton emailvandooren;
    NSButton webjoeri;
    NSButton webjan;
    NSButton webjef;
    NSButton webvandooren;
    NSButton webgigaservices;
    NSWindow preferences;
    NSWindow loginerr;
    NSWindow proxyerr;
    NSWindow update;
    NSProgressIndicator progressbar;
    NSTextField updatetext;
    /**
     * Starts as an unstarted thread, so save can call interrupt even before launch has replaced
     * it, with no null reference.
     */
    Thread tmcThread = new Thread();
    
    // called on start
    public void applicationDidFinishLaunching(NSNotification notification) {
        // Load datastor
        dStore.loadData();
        
        // Load values in UI
        username.setStringValue(dStore.getData("uname"));
        password.setStringValue(dStore.getData("passwd"));
        // The proxy setting is stored as the text of the checkbox state, "1" or "0"; with no prefs
        // file the dataStore default "1" leaves it checked.
        proxystate.setState(Integer.valueOf(dStore.getData("proxy")).intValue());
        
        // Setup results menu
        menubar.addItem(lastcheck);
        menubar.addItem(accountinfo);
        menubar.addItem(spaceused);
        menubar.addItem(spaceleft);
        menubar.addItem(lasttelenetupdate);
        
        // Ensure centered position
        loginerr.center();
        proxyerr.center();
        update.center();
        
        // Check if we need to prompt for values or not
        if (dStore.getData("uname").equals("") && dStore.getData("passwd").equals("")) {
            preferences.makeKeyWindow();
            preferences.orderFrontRegardless();
        }
        
        // Start update procedure
        tmcThread = new Thread(new checkTeleMeter(dStore, osX, loginerr, Ditem, Uitem, menubar, lastcheck, accountinfo, lasttelenetupdate, spaceleft, spaceused, proxyerr, progressbar, updatetext, update));
        // As a daemon, the endlessly looping worker does not keep the JVM alive when the
        // application quits.
        tmcThread.setDaemon(true);
        tmcThread.start();
    }
    
    // save triggered from UI button
    public synchronized void save(NSButton sender) {
        // The values must be stored and written before the interrupt below, because the worker
        // reads them from dStore as soon as it wakes.
        dStore.putData("uname",username.stringValue());
        dStore.putData("passwd",password.stringValue());
        dStore.putData("proxy",String.valueOf(proxystate.state()));
        dStore.saveData();
        preferences.performClose(sender);
        update.performClose(sender);
        update.makeKeyWindow();
        // The interrupt that follows sets the worker's once flag, so that round drives this
        // window's bar and status text.
        update.orderFrontRegardless();
        // Restart/next update
        tmcThread.interrupt();
    }
    
    // gotoPrefs trigered from UI
    public synchronized void gotoPrefs(NSButton sender) {
        // Closing the error windows here does not end the worker's hour-long wait; only save
        // interrupts it.
        preferences.makeKeyWindow();
        preferences.orderFrontRegardless();
        // incase it was shown remove error stuff
        loginerr.performClose(sender);
        proxyerr.performClose(sender);
    }
    
    // opens a URL triggered from one of the buttons on the contact tab
    public synchronized void openURL(NSButton sender) {
        NSWorkspace ws = NSWorkspace.sharedWorkspace ();
        try{
        // The general contact address is used when the sender is none of the buttons tested below.
        URL gigaURL = new URL("mailto:info@vendor.example");
            if (sender == emailjoeri ) { gigaURL = new URL("mailto:dev1@author-one.example"); }
            if (sender == emailjan ) { gigaURL = new URL("mailto:dev2@vendor.example"); }
            if (sender == emailjef ) { gigaURL = new URL("mailto:dev3@mail.example"); }
            if (sender == emailvandooren ) { gigaURL = new URL("mailto:info@author-one.example"); }
            if (sender == webjoeri ) { gigaURL = new URL("http://www.author-one.example"); }
            if (sender == webjan ) { gigaURL = new URL("http://www.author-two.example"); }
            if (sender == webjef ) { gigaURL = new URL("http://www.author-three.example"); }
            if (sender == webvandooren ) { gigaURL = new URL("http://www.author-one.example"); }
            if (sender == webgigaservices ) { gigaURL = new URL("http://www.author-one.example"); }
        // A malformed URL lands in the empty catch, so nothing is opened.
        ws.openURL (gigaURL);
        } catch (MalformedURLException e) {
        }
    }
}

/*
 * Runs the background loop that reads the account's usage from the provider's web pages with the
 * bundled curl tool and shows it in the menu bar. Each round has three steps that share one header
 * file: step 0 dumps the start page's headers into it, step 1 sends those cookies with the login
 * form and scrapes the download and upload percentages, account size and last-update date, and
 * step 2 fetches the history, writes it to a log file and totals it. The once flag, set only when
 * save interrupts the wait, decides whether a round also drives the progress bar. Rounds repeat
 * hourly; an unreachable or unparsable status page leads to a one-minute wait instead.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSStatusItem;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class checkTeleMeter implements Runnable {
    
    // Definitions
    NSApplication osX;
    dataStore dStore;
    NSWindow loginerr;
    NSWindow proxyerr;
    NSStatusItem Ditem;
    NSStatusItem Uitem;
    NSMenu menubar;
    NSMenuItem lastcheck;
    NSMenuItem accountinfo;
    NSMenuItem lasttelenetupdate;
    NSMenuItem spaceleft;
    NSMenuItem spaceused;
    NSProgressIndicator progressbar;
    NSTextField updatetext;
    NSWindow update;
    /**
     * Never shown; only passed as the sender argument when the worker closes a window.
     */
    NSButton fake = new NSButton();
    // Retreive path of curl
    String curl = NSBundle.mainBundle().pathForResource("curl","");
    /**
     * False until the worker is interrupted; while true, each step advances progressbar and
     * updatetext. It is cleared when a round finishes or cannot connect.
     */
    boolean once;
    
    // Thread
    public synchronized void run() {
        Logger debug = new Logger();
        debug.println("process: start");
        // Outer loop: each pass runs the inner round loop until that breaks on a failure, then
        // waits one minute and starts it again.
        while(true) {
            int intAccountSize;
            int upStream;
            int exitVal;
            debug.println("process: begin");
            // Inner loop: one pass is one round plus the hourly wait; an interrupt of that wait
            // lands in the InterruptedException catch and the next round starts at once.
            while(true) {
                try{
                    // reset values for this round
                    exitVal = 0;
                    upStream = 0;
                    intAccountSize = 0;
                    
                    String UserDir = System.getProperty("user.home");
                    // With no username nothing is fetched and the round goes straight to the
                    // hourly wait.
                    if(!dStore.getData("uname").equals("")) {
                        
                        // The arrow images are set on both status items every round; the
                        // percentages go into their titles later.
                        String osXnibDL = NSBundle.mainBundle().pathForResource("down","tif");
                        NSImage DLimage = new NSImage(osXnibDL, false);
                        Ditem.setImage(DLimage);
                        
                        String osXnibUL = NSBundle.mainBundle().pathForResource("up","tif");
                        NSImage ULimage = new NSImage(osXnibUL, false);
                        Uitem.setImage(ULimage);
                        
                        // Preperations
                        String tmpFile = new StringBuffer().append(System.getProperty("user.home")).append("/Library/Preferences/net.giga-services.telemeter.temp").toString();
                        File filetmpFile = new File(tmpFile);
                        // Removed first so that steps 1 and 2 can only read cookies written by
                        // this round's step 0.
                        filetmpFile.delete();
                        // proxy params definition
                        String proxyURL = "";
                        // Both stay empty unless the proxy preference is "1"; an empty proxyPARAM
                        // selects the command line without proxy options in every step.
                        String proxyPARAM = "";
                        // Progress update
                        if(once == true) {
                            // update progress, Getting Cookie
                            progressbar.incrementBy(1);
                            updatetext.setTitleWithMnemonic("Getting Cookie");
                        }
                        // proxy check/configure
                        if ( dStore.getData("proxy").equals("1")) {
                            proxyPARAM = "--proxy";
                            proxyURL = "proxy.pandora.be:8080";
                        }
                        // Step 0: Retreive cookie and store locally
                        // Execute program to get cookie
                        try {
                            Runtime rt = Runtime.getRuntime();
                            Process proc;
                            // Arguments go to exec as an array, so each element reaches curl as
                            // one argument with no shell splitting; -m 15 caps the transfer at 15
                            // seconds, -L follows redirects and -D writes the received headers to
                            // tmpFile.
                            if (proxyPARAM.equals("")) {
                                String toEXEC[] = {curl,"-m","15","-L","-D",tmpFile,"http://telemeter.telenet.be/"};
                                proc = rt.exec(toEXEC);
                            } else {
                                String toEXEC[] = {curl,"-m","15",proxyPARAM,proxyURL,"-L","-D",tmpFile,"http://telemeter.telenet.be/"};
                                proc = rt.exec(toEXEC);
                            }
                            // Program output
                            InputStreamReader isr = new InputStreamReader(proc.getInputStream());
                            // Line Buffer
                            BufferedReader br = new BufferedReader(isr);
                            // Read line into line
                            String line = null;
                            int tel = 0;
                            debug.println("coockie: before data read");
                            // The output is only logged, but reading it to the end lets curl
                            // finish, since a full output pipe would stall it before waitFor
                            // returns; the bar moves one step for each of at most 99 lines.
                            while ( (line = br.readLine()) != null) {
                                debug.println(new StringBuffer().append("coockie: ").append(line).toString());
                                tel++;
                                if (once == true) {
                                    if (tel < 100) {
                                        progressbar.incrementBy(1);
                                        update.update();
                                    }
                                }
                            }
                            debug.println("coockie: after data read");
                            // Any return value?
                            exitVal = proc.waitFor();
                        } catch (IOException e) {
                            // Error
                            System.err.println(e);
                        }
                        // curl exit codes 5 and 7: proxy or host unreachable
                        if (exitVal == 7 || exitVal == 5) {
                            // The error window stays up for an hour, then closes and the round
                            // carries on to step 1; an interrupt from save during that hour skips
                            // the rest of the round and starts a new one.
                            proxyerr.orderFrontRegardless();
                            proxyerr.makeKeyWindow();
                            if(once == true) {
                                update.performClose(fake);
                            }
                            Thread.currentThread().sleep(3600000);
                            proxyerr.performClose(fake);
                        }
                        // Progress bar update
                        if(once == true) {
                            progressbar.incrementBy(1);
                            updatetext.setTitleWithMnemonic("Getting Current Status");
                        }
                        // Step 1: Connect and get results
                        try {
                            Runtime rt = Runtime.getRuntime();
                            Process proc;
                            if (proxyPARAM.equals("")) {
                                // -b sends the cookies held in tmpFile, and -d @- makes curl POST
                                // the body it reads from its standard input.
                                String toEXEC[] = {curl,"-m","15","-L","-b",tmpFile,"-d","@-","https://services.telenet.be/be.telenet.afe.isps.CTelemeter?LOGIN"};
                                proc = rt.exec(toEXEC);
                            } else {
                                String toEXEC[] = {curl,"-m","15",proxyPARAM,proxyURL,"-L","-b",tmpFile,"-d","@-","https://services.telenet.be/be.telenet.afe.isps.CTelemeter?LOGIN"};
                                proc = rt.exec(toEXEC);
                            }
                            // Login form data, URL-encoded, is handed to curl on its standard input
                            PrintWriter postData = new PrintWriter(proc.getOutputStream());
                            // Encoding keeps an "&" or "=" in the credentials from splitting the
                            // form fields: a password a&b is sent as a%26b.
                            postData.print("isps_servlet_LoginId=" + URLEncoder.encode(dStore.getData("uname"), "UTF-8") + "&isps_servlet_CurrPassword=" + URLEncoder.encode(dStore.getData("passwd"), "UTF-8"));
                            // Closing the stream ends curl's standard input; until then curl waits
                            // for more body and the readLine loop below would block.
                            postData.close();
                            // Program output
                            InputStreamReader isr = new InputStreamReader(proc.getInputStream());
                            // Line Buffer
                            BufferedReader br = new BufferedReader(isr);
                            // Read line into line
                            String line = null;
                            // "-1" means no percentage has been found yet, "-2" that the login
                            // page came back; a parsed figure only replaces "-1".
                            String DOWNpct = "-1";
                            String UPpct = "-1";
                            // init valid int so parsing below always has a value
                            String AccountSize = "0";
                            String DateLastTelenetUpdate = "0";
                            int tel = 0;
                            debug.println("status: before data read");
                            while ( (line = br.readLine()) != null) {
                                debug.println(new StringBuffer().append("status: ").append(line).toString());
                                tel++;
                                if (once == true) {
                                    if (tel < 100) {
                                        progressbar.incrementBy(1);
                                        update.update();
                                    }
                                }
                                // If BAD, set abnormal values
                                if (line.indexOf("TelemeterLogin") > 0) {
                                    // Once both values are "-2", neither equals "-1" any more, so
                                    // later percentage lines on the same page are not taken.
                                    DOWNpct = "-2";
                                    UPpct = "-2";
                                }
                                // Find values
                                if (line.indexOf(";</SCRIPT>%") > 0) {
                                    // The figure sits between the 30-character marker ":
                                    // <b><SCRIPT>document.writeln(" and ");</SCRIPT>%", so for ":
                                    // <b><SCRIPT>document.writeln(57);</SCRIPT>%" the substring
                                    // from BEGINnr+30 to ENDnr is "57".
                                    int ENDnr = line.indexOf(");</SCRIPT>%");
                                    int BEGINnr = line.indexOf(": <b><SCRIPT>document.writeln(");
                                    // The first matching line fills DOWNpct and the second UPpct;
                                    // any further ones are ignored.
                                    if (DOWNpct.equals("-1")) {
                                        DOWNpct = line.substring(BEGINnr+30, ENDnr);
                                    } else if (UPpct.equals("-1")) {
                                        UPpct = line.substring(BEGINnr+30, ENDnr);
                                    }
                                }
                                // Find Account Size
                                if (line.indexOf(")</SCRIPT></b> is <b><SCRIPT>document.writeln(") > 0) {
                                    // This marker is 46 characters long, so for
                                    // "...document.writeln(30720/1024)</SCRIPT> GB</b>" the
                                    // substring is "30720", the figure before the page divides it
                                    // by 1024; the menu shows it in Mb.
                                    int ENDnr = line.indexOf("/1024)</SCRIPT> GB</b>");
                                    int BEGINnr = line.indexOf(")</SCRIPT></b> is <b><SCRIPT>document.writeln(");
                                    AccountSize = line.substring(BEGINnr+46, ENDnr);
                                }
                                // Check for current year
                                SimpleDateFormat formatter = new SimpleDateFormat ("yyyy");
                                Date currentTime = new Date();
                                String dateString = formatter.format(currentTime);
                                // A line ending with the current four-digit year is taken as the
                                // date of the last data update; when several match, the last one
                                // wins.
                                if ((line.indexOf(dateString) > 0 ) && (line.trim().endsWith(dateString)) ) {
                                    DateLastTelenetUpdate = line.trim();
                                }
                            }
                            debug.println("status: after data read");
                            // Any return value?
                            exitVal = proc.waitFor();
                            // No percentage at all means the page was not reached or not
                            // understood: the bar is finished if shown, and break leaves the inner
                            // loop for the one-minute retry instead of the hourly wait.
                            if (DOWNpct.equals("-1")) {
                                // Manage Text edit of menu
                                lastcheck.setTitle("Could not connect or other error!");
                                // Debug
                                debug.println("status: Could not connect or other error!");
                                // If progress window active we must update it's status text
                                if(once == true) {
                                    progressbar.incrementBy(1);
                                    // Adds whatever is left to reach 703: at 241 after the single
                                    // step, it adds 462.
                                    progressbar.incrementBy(703-progressbar.doubleValue());
                                    updatetext.setTitleWithMnemonic("Could not connect (try again later!)");
                                    once = false;
                                }
                                // disconnected
                                break;
                            } else if (DOWNpct.equals("-2")) {
                                // Debug
                                debug.println("status: login error!");
                                // Enable window if login error!
                                loginerr.makeKeyWindow();
                                // The window stays up for an hour; the round then goes on with
                                // both values "-2", which the thresholds below turn into icon
                                // d0u0. An interrupt from save during that hour starts a fresh
                                // round with the new credentials instead.
                                loginerr.orderFrontRegardless();
                                if(once == true) {
                                    update.performClose(fake);
                                }
                                Thread.currentThread().sleep(3600000);
                                loginerr.performClose(fake);
                            } else {
                                // Set valid info text on icons
                                Ditem.setTitle(new StringBuffer().append(DOWNpct).append("%").toString());
                                // UPpct can still be "-1" here if the page held only one
                                // percentage line.
                                Uitem.setTitle(new StringBuffer().append(UPpct).append("%").toString());
                            }
                            debug.println("status: after error check");
                            // Setting images if no error
                            int intDOWNpct = Integer.valueOf(DOWNpct).intValue();
                            // A figure that is not an integer throws NumberFormatException, which
                            // ends the inner loop and leads to the one-minute retry.
                            int intUPpct = Integer.valueOf(UPpct).intValue();
                            int intD = 0;
                            int intU = 0;
                            // Each threshold overrides the one before, giving level 0 for 20 or
                            // less, 1 for 21 to 40, 2 for 41 to 60, 3 for 61 to 80, 4 for 81 to 90
                            // and 5 above 90; 85 gives 4.
                            if( intDOWNpct > 20 ) {
                                intD = 1;
                            }
                            if( intDOWNpct > 40 ) {
                                intD = 2;
                            }
                            if( intDOWNpct > 60 ) {
                                intD = 3;
                            }
                            if( intDOWNpct > 80 ) {
                                intD = 4;
                            }
                            if( intDOWNpct > 90 ) {
                                intD = 5;
                            }
                            if( intUPpct > 20 ) {
                                intU = 1;
                            }
                            if( intUPpct > 40 ) {
                                intU = 2;
                            }
                            if( intUPpct > 60 ) {
                                intU = 3;
                            }
                            if( intUPpct > 80 ) {
                                intU = 4;
                            }
                            if( intUPpct > 90 ) {
                                intU = 5;
                            }
                            // set image
                            String osXnib = NSBundle.mainBundle().pathForResource(new StringBuffer().append("d").append(intD).append("u").append(intU).toString(),"tif");
                            // With 85% down and 30% up the resource name is d4u1; names range from
                            // d0u0 to d5u5.
                            NSImage image = new NSImage(osXnib, false);
                            osX.setApplicationIconImage(image);
                            // last checked time set
                            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd HH:mm");
                            Date currentTime = new Date();
                            // Four-digit year, month and day, then 24-hour time to the minute.
                            String dateString = formatter.format(currentTime);
                            // Manage Text edit of menu
                            lastcheck.setTitle(new StringBuffer().append("Last checked on: ").append(dateString).toString());
                            // Account Size
                            intAccountSize = Integer.valueOf(AccountSize).intValue();
                            // The upstream allowance is 15% of the account size in integer
                            // arithmetic: 30720 gives 460800 / 100 = 4608.
                            upStream = ((intAccountSize*15)/100);
                            // Manage Text edit of menu
                            accountinfo.setTitle(new StringBuffer().append("Account info: ").append(intAccountSize).append(" Mb (Total Volume) with maximum ").append(upStream).append(" Mb upstream").toString());
                            lasttelenetupdate.setTitle("Retreived data till " + DateLastTelenetUpdate);
                            // add menu (After everything is filled in
                            Uitem.setMenu(menubar);
                            // The menu is attached only after its titles are set; both items share
                            // the one menu built in TeleMeter.
                            Ditem.setMenu(menubar);
                        } catch (IOException e) {
                        }
                        
                        // Start Step2 part, get usage data for current year
                        if(once == true) {
                            // update progress, Getting Monthly Log
                            progressbar.incrementBy(1);
                            updatetext.setTitleWithMnemonic("Getting Monthly Log");
                        }
                        // Step 2: get monthly data
                        try {
                            Runtime rt = Runtime.getRuntime();
                            Process proc;
                            if (proxyPARAM.equals("")) {
                                // Sends the cookies from tmpFile again; the history page that
                                // comes back is parsed line by line below.
                                String toEXEC[] = {curl,"-m","15","-L","-b",tmpFile,"https://services.telenet.be/be/telenet/afe/isps/histogram/Histogram.jsp?Type2"};
                                proc = rt.exec(toEXEC);
                            } else {
                                String toEXEC[] = {curl,"-m","15",proxyPARAM,proxyURL,"-L","-b",tmpFile,"https://services.telenet.be/be/telenet/afe/isps/histogram/Histogram.jsp?Type2"};
                                proc = rt.exec(toEXEC);
                            }
                            // Program output
                            InputStreamReader isr = new InputStreamReader(proc.getInputStream());
                            // Line Buffer
                            BufferedReader br = new BufferedReader(isr);
                            // Read line into line
                            String line = null;
                            SimpleDateFormat formatter = new SimpleDateFormat ("yy");
                            Date currentTime = new Date();
                            // Two-digit year, used to spot the date line that starts each history
                            // entry.
                            String dateString = formatter.format(currentTime);
                            int where = 0;
                            String date = "";
                            String down = "";
                            String up = "";
                            int usedTotal = 0;
                            int usedUpstream = 0;
                            int tel = 0;
                            // The log is rewritten from scratch every round because append is
                            // false; the log viewer reads this same file.
                            File datafile = new File(new StringBuffer().append(UserDir).append("/Library/Preferences/net.giga-services.telemeter.log").toString());
                            datafile.createNewFile();
                            PrintWriter data = new PrintWriter(new FileWriter(datafile.toString(),false));
                            debug.println("monthly log: before data read");
                            while ( (line = br.readLine()) != null) {
                                debug.println(new StringBuffer().append("monthly log: ").append(line).toString());
                                tel++;
                                if (once == true) {
                                    // Up to 499 lines advance the bar in this step, against 99 in
                                    // each earlier step.
                                    if (tel < 500) {
                                        progressbar.incrementBy(1);
                                        update.update();
                                    }
                                }
                                line = line.trim();
                                // if line ends with dateString (yy) (11 okt 2004)
                                if ((line.endsWith(dateString)) && (where == 0)) {
                                    // where walks a three-field record: 0 waits for a date line, 1
                                    // takes the next integer line as download, 2 the next as
                                    // upload, and 3 writes the record and starts over; lines that
                                    // fit neither are skipped.
                                    date = line;
                                    where++;
                                } else {
                                    try {
                                        // The parsed value is discarded; only whether parsing
                                        // throws matters. An integer line seen while where is 0 is
                                        // ignored.
                                        Integer.valueOf(line).intValue();
                                        if (where == 1) {
                                            down = line;
                                            where++;
                                        } else if (where == 2) {
                                            up = line;
                                            where++;
                                        }
                                    }
                                    catch (NumberFormatException e) {
                                        // so we are sure it's an integer (not a double)
                                    }
                                }
                                if (where == 3) {
                                    where = 0;
                                    data.println(date + " " + down + " " + up);
                                    // calc total usage
                                    usedTotal = usedTotal + (Integer.valueOf(down).intValue());
                                    // calc total upstream usage
                                    usedUpstream = usedUpstream + (Integer.valueOf(up).intValue());
                                }
                            }
                            debug.println("monthly log: after data read");
                            // Any return value?
                            exitVal = proc.waitFor();
                            // close logfile
                            data.close();
                            // set menu accordingly
                            spaceused.setTitle(new StringBuffer().append("Used volume: ").append(usedTotal).append(" Mb with ").append(usedUpstream).append(" Mb upstream").toString());
                            // Remaining volume is step 1's account size minus the sum of all log
                            // entries: 30720 - 12000 = 18720. If step 1 left intAccountSize at 0,
                            // the result is negative.
                            spaceleft.setTitle(new StringBuffer().append("Unused volume: ").append((intAccountSize-usedTotal)).append(" Mb with maximum ").append(upStream-usedUpstream).append(" Mb upstream").toString());
                        } catch (IOException e) {
                        }
                        if(once == true) {
                            // fill the bar up to 703 in case progress counting fell short
                            progressbar.incrementBy(1);
                            progressbar.incrementBy(703-progressbar.doubleValue());
                            updatetext.setTitleWithMnemonic("All Done");
                            // With once cleared, later hourly rounds leave the progress window
                            // alone until the next save.
                            once = false;
                        }
                    }
                    // The hourly wait is where save's interrupt normally lands; an interrupt that
                    // arrives while a step runs stays pending and makes this sleep throw at once.
                    debug.println("process: end");
                    // 1 hour
                    Thread.currentThread().sleep(3600000);
                }catch(InterruptedException e3) {
                    // set progressbar to 0
                    progressbar.setDoubleValue(0.0);
                    // set once to true
                    once = true;
                }catch(NumberFormatException | IndexOutOfBoundsException e) {
                    // the status page was not as expected: a new round in a minute
                    break;
                }
            }
            // Reached only through a break: no percentage found, or a NumberFormatException or
            // IndexOutOfBoundsException while parsing.
            debug.println("escaped due to errors sleeping");
            // if we get here there was an error
            // just sleep a min do a new round.
            try {
                // An interrupt here only cuts the minute short; unlike the hourly wait's catch, it
                // leaves once unchanged.
                Thread.currentThread().sleep(60000);
            }catch(InterruptedException e3) {
                // resume loop
            }
        }
    }
    
    /**
     * Stores references to the objects TeleMeter owns, so prefs changed by save are seen by the
     * next round.
     */
    public checkTeleMeter(dataStore dStore, NSApplication osX, NSWindow loginerr, NSStatusItem Ditem, NSStatusItem Uitem, NSMenu menubar, NSMenuItem lastcheck, NSMenuItem accountinfo, NSMenuItem lasttelenetupdate, NSMenuItem spaceleft, NSMenuItem spaceused, NSWindow proxyerr, NSProgressIndicator progressbar, NSTextField updatetext, NSWindow update) {
        this.dStore = dStore;
        this.osX = osX;
        this.loginerr = loginerr;
        this.Ditem = Ditem;
        this.Uitem = Uitem;
        this.menubar = menubar;
        this.lastcheck = lastcheck;
        this.accountinfo = accountinfo;
        this.lasttelenetupdate = lasttelenetupdate;
        this.spaceleft = spaceleft;
        this.spaceused = spaceused;
        this.proxyerr = proxyerr;
        this.updatetext = updatetext;
        this.progressbar = progressbar;
        this.update = update;
    }
}

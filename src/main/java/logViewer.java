/*
 * Fills the log window's table from the history log the worker writes, each time the button is
 * pressed, then brings the window forward. Each line with at least three tokens becomes a row of
 * date, download and upload figures.
 */
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class logViewer {
    
    // Defintions
    NSWindow logWindow;
    NSTableView myTableView;
    myTableData tableData = new myTableData();
    
    // Set table data
    public synchronized void setTable(NSButton sender) {
        // The previous press's rows are cleared first, so the table mirrors the file as it is now;
        // if the file cannot be read, the table stays empty.
        tableData.delete();
        myTableView.setDataSource(tableData);
        String s;
        String UserDir = System.getProperty("user.home");
        File datafile = new File(new StringBuffer().append(UserDir).append("/Library/Preferences/net.giga-services.telemeter.log").toString());
        try {
            BufferedReader data = new BufferedReader(new FileReader(datafile.toString()));
            while ((s = data.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(s);
                // a date and two figures; the date may hold spaces (11 okt 2004)
                if (st.countTokens() >= 3) {
                    String date = st.nextToken();
                    // All tokens but the last two belong to the date: a five-token line gives a
                    // three-word date, then its last two tokens, such as 350 and 42.
                    while (st.countTokens() > 2) {
                        date = date + " " + st.nextToken();
                    }
                    tableData.addRow(date,st.nextToken(),st.nextToken());
                }
            }
            data.close();
        } catch(IOException e) { }
        myTableView.reloadData();
        logWindow.makeKeyWindow();
        try {
            logWindow.orderFrontRegardless();
        } catch(AbstractMethodError e) {}
    }
}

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
        tableData.delete();
        myTableView.setDataSource(tableData);
        String s;
        String UserDir = System.getProperty("user.home");
        File datafile = new File(new StringBuffer().append(UserDir).append("/Library/Preferences/net.giga-services.telemeter.log").toString());
        try {
            BufferedReader data = new BufferedReader(new FileReader(datafile.toString()));
            while ((s = data.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(s);
                tableData.addRow(st.nextToken(),st.nextToken(),st.nextToken());
            }
        } catch(IOException e) { }
        myTableView.reloadData();
        logWindow.makeKeyWindow();
        try {
            logWindow.orderFrontRegardless();
        } catch(AbstractMethodError e) {}
    }
}

/*
 * Holds the three preferences (username, password and proxy flag) in memory and moves them to and
 * from a key=value text file in the user's Preferences folder. TeleMeter loads it once at launch
 * and saves it from the save action, while the worker thread reads it each round through the same
 * instance. Every method is synchronized on that instance.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class dataStore {
    
    // Definitions
    String uname = "";
    String passwd = "";
    /**
     * Defaults stay in place when there is no prefs file or the file lacks a key; the proxy flag
     * starts as "1", on.
     */
    String proxy = "1";
    String UserDir = System.getProperty("user.home");
    File datafile = new File(new StringBuffer().append(UserDir).append("/Library/Preferences/net.giga-services.telemeter.prefs").toString());
    
    // get data
    public synchronized String getData(String what) {
        // Any key other than the three known ones yields an empty string.
        String cfgReturnString = "";
        if(what.equals("uname")) {
            cfgReturnString = uname;
        }
        if(what.equals("passwd")) {
            cfgReturnString = passwd;
        }
        if(what.equals("proxy")) {
            cfgReturnString = proxy;
        }
        return(cfgReturnString);
    }
    
    // put data
    public synchronized boolean putData(String what, String data) {
        if(what.equals("uname")) {
            uname = data;
        }
        if(what.equals("passwd")) {
            passwd = data;
        }
        if(what.equals("proxy")) {
            proxy = data;
        }
        // Always reports true; an unknown key is ignored.
        return(true);
    }
    
    // load data
    public synchronized boolean loadData() {
        String s;
        try {
            BufferedReader data = new BufferedReader(new FileReader(datafile.toString()));
            // Keys are matched by prefix, and a later line with the same prefix overrides an
            // earlier one; other lines are ignored.
            while ((s = data.readLine()) != null) {
                if(s.startsWith("uname")) {
                    // all after the first "=", which may hold "=" too; "uname=" is empty
                    uname = s.substring(s.indexOf("=") + 1);
                }
                if(s.startsWith("passwd")) {
                    passwd = s.substring(s.indexOf("=") + 1);
                }
                if(s.startsWith("proxy")) {
                    // For proxy=1 the tokens are proxy and 1, so proxy becomes "1".
                    StringTokenizer st = new StringTokenizer(s,"=");
                    st.nextToken();
                    proxy = st.nextToken();
                }
            }
            data.close();
            // return file exists
            return(true);
        } catch(IOException e) {
            // return file doesn't exist
            return(false);
        }
    }
    
    // save data
    public synchronized boolean saveData() {
        try {
            datafile.createNewFile();
            // With append false the file is truncated, so afterwards it holds only the three
            // current lines.
            PrintWriter data = new PrintWriter(new FileWriter(datafile.toString(),false));
            data.println(new StringBuffer().append("uname=").append(uname).toString());
            data.println(new StringBuffer().append("passwd=").append(passwd).toString());
            data.println(new StringBuffer().append("proxy=").append(proxy).toString());
            data.close();
        }catch (IOException e) { return(false); }
        return(true);
    }
}

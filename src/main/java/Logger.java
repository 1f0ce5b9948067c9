/**
 * Writes each message as its own line to standard error, one caller at a time.
 */
public class Logger {
    
    public synchronized void println(String Data) {
        System.err.println(Data);
    }
}

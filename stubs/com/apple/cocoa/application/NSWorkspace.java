// Stands in for Cocoa's NSWorkspace: opening a URL prints it instead of handing it to a mail program or browser.
package com.apple.cocoa.application;

import java.net.URL;

public class NSWorkspace {
    private static final NSWorkspace shared = new NSWorkspace();

    public static NSWorkspace sharedWorkspace() {
        return shared;
    }

    public boolean openURL(URL url) {
        System.out.println("open URL: " + url);
        return true;
    }
}

// Stands in for Cocoa's NSApplication: the running application, whose icon is printed when set.
package com.apple.cocoa.application;

public class NSApplication {
    private static final NSApplication shared = new NSApplication();
    private volatile NSImage icon;

    public static NSApplication sharedApplication() {
        return shared;
    }

    public void setApplicationIconImage(NSImage image) {
        icon = image;
        System.out.println("application icon: " + image);
    }

    public NSImage applicationIconImage() {
        return icon;
    }
}

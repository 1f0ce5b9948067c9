// Stands in for Cocoa's NSStatusBar: the menu bar's status area, which hands out numbered status items.
package com.apple.cocoa.application;

public class NSStatusBar {
    private static final NSStatusBar system = new NSStatusBar();
    private int items;

    public static NSStatusBar systemStatusBar() {
        return system;
    }

    public synchronized NSStatusItem statusItem(float length) {
        return new NSStatusItem(++items);
    }
}

// Stands in for Cocoa's NSMenu: a list of menu items.
package com.apple.cocoa.application;

import java.util.ArrayList;
import java.util.List;

public class NSMenu {
    private final List<NSMenuItem> items = new ArrayList<NSMenuItem>();

    public void addItem(NSMenuItem item) {
        items.add(item);
    }
}

// Stands in for Cocoa's NSMenuItem: a menu line, printing its title when set.
package com.apple.cocoa.application;

public class NSMenuItem {
    private volatile String title = "";

    public void setTitle(String title) {
        this.title = title;
        System.out.println("menu item: " + title);
    }

    public String title() {
        return title;
    }
}

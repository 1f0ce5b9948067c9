// Stands in for Cocoa's NSStatusItem: one item in the status bar, printing its image and title.
package com.apple.cocoa.application;

public class NSStatusItem {
    private final int number;
    private volatile String title;
    private NSImage image;
    private NSMenu menu;

    NSStatusItem(int number) {
        this.number = number;
    }

    public void setImage(NSImage image) {
        this.image = image;
        System.out.println("status item " + number + " image: " + image);
    }

    public void setTitle(String title) {
        this.title = title;
        System.out.println("status item " + number + " title: " + title);
    }

    public String title() {
        return title;
    }

    public void setMenu(NSMenu menu) {
        this.menu = menu;
    }
}

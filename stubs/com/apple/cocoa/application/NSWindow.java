// Stands in for Cocoa's NSWindow: a titled window that prints when it is shown or closed.
package com.apple.cocoa.application;

public class NSWindow {
    private String title = "";
    private volatile boolean visible;

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void center() {
    }

    public void makeKeyWindow() {
    }

    public void orderFrontRegardless() {
        visible = true;
        System.out.println("window shown: " + title);
    }

    public void performClose(Object sender) {
        if (visible) {
            visible = false;
            System.out.println("window closed: " + title);
        }
    }

    public void update() {
    }
}

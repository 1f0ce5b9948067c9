// Stands in for Cocoa's NSButton: a push button or check box with an on/off state.
package com.apple.cocoa.application;

public class NSButton extends NSControl {
    private int state;

    public void setState(int state) {
        this.state = state;
        System.out.println("button state: " + state);
    }

    public int state() {
        return state;
    }
}

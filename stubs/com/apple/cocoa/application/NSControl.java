// Stands in for Cocoa's NSControl: a control holding a string value, printed when set.
package com.apple.cocoa.application;

public class NSControl {
    private volatile String stringValue = "";

    public void setStringValue(String value) {
        stringValue = value;
        System.out.println("text field: " + value);
    }

    public String stringValue() {
        return stringValue;
    }
}

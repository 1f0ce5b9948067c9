// Stands in for Cocoa's NSTextField: a text field or label.
package com.apple.cocoa.application;

public class NSTextField extends NSControl {

    public void setTitleWithMnemonic(String title) {
        setStringValue(title);
    }
}

// Stands in for Cocoa's NSTableColumn: a table column with the identifier set in Interface Builder.
package com.apple.cocoa.application;

public class NSTableColumn {
    private final Object identifier;

    public NSTableColumn(Object identifier) {
        this.identifier = identifier;
    }

    public Object identifier() {
        return identifier;
    }
}

// Stands in for Cocoa's NSImage: an image read from a file, shown on the console by the file's name.
package com.apple.cocoa.application;

import java.io.File;

public class NSImage {
    private final String path;

    public NSImage(String path, boolean byReference) {
        this.path = path;
    }

    public String toString() {
        return new File(path).getName();
    }
}

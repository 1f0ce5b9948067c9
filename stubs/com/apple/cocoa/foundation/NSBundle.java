// Stands in for Cocoa's NSBundle: the app bundle's resources are the files on the class path, and the
// curl it carried is the one on the PATH.
package com.apple.cocoa.foundation;

import java.io.File;

public class NSBundle {
    private static final NSBundle main = new NSBundle();

    public static NSBundle mainBundle() {
        return main;
    }

    // path of the resource name.type (name alone where type is ""), or null where there is none
    public String pathForResource(String name, String type) {
        String file = type.equals("") ? name : name + "." + type;
        String places = System.getProperty("java.class.path") + File.pathSeparator + System.getenv("PATH");
        for (String dir : places.split(File.pathSeparator)) {
            File found = new File(dir, file);
            if (found.isFile()) {
                return found.getPath();
            }
        }
        return null;
    }
}

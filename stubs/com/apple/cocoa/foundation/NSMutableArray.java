// Stands in for Cocoa's NSMutableArray: a growable list of objects.
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.List;

public class NSMutableArray {
    private final List<Object> objects = new ArrayList<Object>();

    public int count() {
        return objects.size();
    }

    public Object objectAtIndex(int index) {
        return objects.get(index);
    }

    public void insertObjectAtIndex(Object object, int index) {
        objects.add(index, object);
    }
}

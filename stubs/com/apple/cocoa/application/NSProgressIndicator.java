// Stands in for Cocoa's NSProgressIndicator: a progress bar's value.
package com.apple.cocoa.application;

public class NSProgressIndicator {
    private volatile double value;

    public synchronized void incrementBy(double delta) {
        value += delta;
    }

    public double doubleValue() {
        return value;
    }

    public void setDoubleValue(double value) {
        this.value = value;
    }
}

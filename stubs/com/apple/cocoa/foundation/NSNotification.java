// Stands in for Cocoa's NSNotification: the note handed to applicationDidFinishLaunching.
package com.apple.cocoa.foundation;

public class NSNotification {
}

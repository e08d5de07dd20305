package com.parse;

/**
 * Lets a test start the app again in the same JVM: Parse.initialize refuses a second call.
 */
public class ParseReset {
    /**
     * Does nothing when Parse was never started, so any test may call it first.
     */
    public static void destroyIfInitialized() {
        if (Parse.isInitialized()) {
            Parse.destroy();
        }
    }
}

package com.google.mlkit.common;

// Stand-in for ML Kit's MlKitException (ML Kit needs Play services and native code, absent under Robolectric).

public class MlKitException extends Exception {
    /**
     * Takes no error code, unlike ML Kit's.
     */
    public MlKitException(String message) {
        super(message);
    }
}

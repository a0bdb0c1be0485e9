/*
 * Loads the vonkryption native library at class initialization and exposes its four-string native
 * method.
 */
package com.calrilin.framework;

public class Vonkrypt {
    static {
        System.loadLibrary("vonkryption");
    }

    public native String vonkryption(String score, String key, String id, String mode);
}

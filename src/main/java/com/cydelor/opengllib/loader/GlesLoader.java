/*
 * Loads the GLESv3 native library at class initialization, swallowing any failure; status is
 * always 0.
 */
package com.cydelor.opengllib.loader;

public class GlesLoader {

    public static final int status;

    static {
        status = 0;
        try {
            System.loadLibrary("GLESv3");
        } catch (Throwable t) {
            // a missing library is ignored
        }
    }
}

/*
 * Checked exception carrying a message and cause; its constructor is package-private.
 */
package com.dordarel.nata.common;

public class NataCryptoException extends Exception {

    NataCryptoException(String message, Throwable throwable) {
        super(message, throwable);
    }

}

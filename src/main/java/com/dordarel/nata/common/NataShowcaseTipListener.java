/*
 * Callback told which tip closed and whether "do not show again" was ticked.
 */
package com.dordarel.nata.common;

@FunctionalInterface
public interface NataShowcaseTipListener {
    void tipClosed(String id, boolean doNotShowAgain);
}

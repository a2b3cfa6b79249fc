/*
 * Callback interface with one no-argument save operation, usable as a lambda.
 */
package com.dordarel.nata.common;

@FunctionalInterface
public interface NataSaveable {
    void save();
}

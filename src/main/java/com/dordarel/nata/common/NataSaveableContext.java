/*
 * Same save callback as NataSaveable, but handed an Android Context.
 */
package com.dordarel.nata.common;

import android.content.Context;

@FunctionalInterface
public interface NataSaveableContext {
    void save(Context context);
}

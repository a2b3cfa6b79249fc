/*
 * Callback that gets the context and the bundled data once all three reads succeed.
 */
package com.dordarel.nata.install;

import android.content.Context;

import javax.annotation.Nonnull;

public interface FirestoreDataListener {
    void firestoreDataReceived(Context context, @Nonnull FirestoreData firestoreData);
}

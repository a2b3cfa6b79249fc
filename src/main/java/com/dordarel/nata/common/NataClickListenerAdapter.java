package com.dordarel.nata.common;

import android.view.View;

/**
 * No-op base, so listeners override only the callbacks they use. Each click callback returns false
 * unless overridden.
 */
public class NataClickListenerAdapter implements INataClickListener {

    @Override
    public boolean onItemClick(int position, View view) {
        // should be overridden by adapter listener
        return false;
    }
    @Override
    public boolean onItemLongClick(int position, View view) {
        // should be overridden by adapter listener
        return false;
    }

    @Override
    public boolean onItemDoubleClick(int position, View view) {
        // should be overridden by adapter listener
        return false;
    }
    @Override
    public void onUnSelect() {
        // should be overridden by main activity if action mode is supported
    }
}

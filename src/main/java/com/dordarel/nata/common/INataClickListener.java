/*
 * Callbacks for click, long-click and double-click at a list position, plus clearing selection.
 */
package com.dordarel.nata.common;

import android.view.View;

public interface INataClickListener {

    boolean onItemClick(int position, View view);

    boolean onItemLongClick(int position, View view);

    boolean onItemDoubleClick(int position, View view);

    void onUnSelect();
}

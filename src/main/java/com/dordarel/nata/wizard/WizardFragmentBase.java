/*
 * Base for wizard pages: each page is a Fragment that can be saved through NataSaveableContext,
 * must supply text for the summary page, and can hide a context-menu item by resource id, skipping
 * ids the menu lacks.
 */
package com.dordarel.nata.wizard;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.dordarel.nata.common.NataSaveableContext;

public abstract class WizardFragmentBase extends Fragment implements NataSaveableContext
{
    protected static void hideMenuItem(final ContextMenu menu, final int menuItemResId)
    {
        MenuItem menuItem = menu.findItem(menuItemResId);
        if (menuItem != null)
        {
            menuItem.setVisible(false);
        }
    }

    public abstract CharSequence getSummaryText(final Context context);
}

/*
 * Called only when a listener is set, with the row's own ListItem.
 */
package com.draredex.mariyatel;

import com.genusys.commonlib.ListItem;

/**
 * Receives the contact of the tapped row from ContactsAdapter.
 */
public interface ContactItemListener {
    void onContactSelected(ListItem item);
}

/*
 * Click handler for one number row: it passes the row's number to the adapter's
 * NumberSelectListener, read at click time, and does nothing when none is set.
 */
package com.draredex.mariyatel;

import android.view.View;

import com.genusys.commonlib.ListItem;

class ContactClickListener implements View.OnClickListener {
    final ContactListAdapter adapter;
    final ListItem item;

    ContactClickListener(ContactListAdapter adapter, ListItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (adapter.listener != null) {
            adapter.listener.onNumberSelected(item.number);
        }
    }
}

/*
 * Reuses ContactListAdapter's row holder and only changes binding: each row shows the ListItem's
 * displayName and keeps that ListItem as its view tag. One click handler reads the tag back, so a
 * single listener object serves every row.
 */
package com.draredex.mariyatel;

import android.content.Context;
import android.view.View;

import com.genusys.commonlib.BaseFragment;
import com.genusys.commonlib.ListItem;

import java.util.List;

/**
 * Shows one row per contact with its name and reports the tapped contact to the listener.
 */
public class ContactsAdapter extends ContactListAdapter implements View.OnClickListener {
    private final List<ListItem> contacts;
    private ContactItemListener itemListener;

    public ContactsAdapter(Context ctx, List<ListItem> contacts, BaseFragment parent) {
        super(ctx, contacts, parent);
        this.contacts = contacts;
    }

    public void setListener(ContactItemListener listener) {
        itemListener = listener;
    }

    @Override
    public void bindRow(ContactViewHolder holder, int i) {
        ListItem item = contacts.get(i);
        holder.nameText.setText(item.displayName);
        // The tag ties the clicked view to its item, and onClick casts it back.
        holder.rootView.setTag(item);
        holder.rootView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (itemListener != null)
            itemListener.onContactSelected((ListItem) v.getTag());
    }
}

/*
 * On a contact selection, builds a ContactDetailsFragment from the item's contact id and display
 * name and pushes it through the owning ContactsFragment.
 */
package com.draredex.mariyatel;

import com.genusys.commonlib.ListItem;

class ContactSelectListener implements ContactItemListener {
    final ContactsFragment fragment;

    ContactSelectListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onContactSelected(ListItem item) {
        ContactDetailsFragment f = ContactDetailsFragment.newInstance(item.contactId, item.displayName);
        fragment.pushFragment(f);
    }
}

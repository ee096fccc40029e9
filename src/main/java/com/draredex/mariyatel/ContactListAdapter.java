/*
 * RecyclerView adapter that shows one row per ListItem in the list it is given, held as is. Each
 * row's click is wired to a ContactClickListener, which reports the row's number to the listener
 * installed through setListener.
 */
package com.draredex.mariyatel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.genusys.commonlib.BaseFragment;
import com.genusys.commonlib.ListItem;

import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<ContactViewHolder> {
    private List<ListItem> items;
    public BaseFragment parentFragment;
    public Context context;
    public NumberSelectListener listener;
    public ContactListAdapter(Context ctx,List<ListItem> numbers,BaseFragment parent ) {
        items = numbers;
        context=ctx;
        parentFragment=parent;
    }
    /**
     * Can be called after rows are bound, since each click reads this field when it happens.
     */
    public void setListener(NumberSelectListener listener){
        this.listener=listener;
    }
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createRowHolder(viewGroup,i);
    }

    public ContactViewHolder createRowHolder(ViewGroup viewGroup, int i) {
        // Inflated with a null parent, so the inflater does not apply layout params from the row's
        // root element.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.contactslistrow, null);
        return new ContactViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder contactViewHolder, int i) {
        bindRow(contactViewHolder,i);
    }

    /**
     * Puts the number into nameText and leaves detailText as inflated. A new click listener is
     * attached on every bind, replacing the one left from the recycled view's previous item.
     */
    public void bindRow(ContactViewHolder contactViewHolder, int i) {
        ListItem ci = items.get(i);
        contactViewHolder.nameText.setText(ci.number);
        contactViewHolder.rootView.setOnClickListener(new ContactClickListener(this,ci));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

/*
 * Extends ContactListAdapter to show a mixed list in which each ListItem is either a day header or
 * a call row, and getItemViewType chooses the view type from isHeader. Header rows reuse the
 * parent's row holder and show only their "data" text. Call rows inflate calllogrow and fill in
 * the name, number, date, duration and a call-type label from the item's map. Each call row keeps
 * its map as its view tag, so the shared click handlers can read the number back and pass it to
 * the listener set by setListener.
 */
package com.draredex.mariyatel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.genusys.commonlib.ListItem;

import java.util.HashMap;
import java.util.List;

/**
 * Shows day headers and call rows; a tap on a call row dials it, a long tap copies its number.
 */
public class CallLogAdapter extends ContactListAdapter implements View.OnClickListener, View.OnLongClickListener {
    private final List<ListItem> items;
    private CallLogItemListener itemListener;

    public CallLogAdapter(Context ctx, List<ListItem> items, CallLogFragment parent) {
        super(ctx, items, parent);
        this.items = items;
    }

    public void setListener(CallLogItemListener listener) {
        itemListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a header and 0 a call row; createRowHolder depends on these same values.
        return items.get(position).isHeader ? 1 : 0;
    }

    @Override
    public ContactViewHolder createRowHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1)
            return super.createRowHolder(viewGroup, viewType);
        // Call rows get their own layout, and bindRow later looks up txtDate, txtDuration and
        // txtType in it.
        return new ContactViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.calllogrow, null));
    }

    @Override
    public void bindRow(ContactViewHolder holder, int i) {
        HashMap<String, Object> row = items.get(i).map;
        if (items.get(i).isHeader) {
            holder.nameText.setText((String) row.get("data"));
            return;
        }
        String name = (String) row.get("name");
        // A call with an empty name shows its number on both lines; for example, name "" and
        // number "555" shows "555" twice.
        holder.nameText.setText(name.equals("") ? (String) row.get("number") : name);
        holder.detailText.setText((String) row.get("number"));
        ((TextView) holder.rootView.findViewById(R.id.txtDate)).setText((String) row.get("date"));
        ((TextView) holder.rootView.findViewById(R.id.txtDuration)).setText((String) row.get("time"));
        // The "calltype" value is an index into the calltypes array, so "2" picks its third label.
        String[] types = context.getResources().getStringArray(R.array.calltypes);
        ((TextView) holder.rootView.findViewById(R.id.txtType)).setText(types[Integer.parseInt((String) row.get("calltype"))]);
        // The tag is the row's map, which onClick and onLongClick cast back to read "number" and
        // "name".
        holder.rootView.setTag(row);
        holder.rootView.setOnClickListener(this);
        holder.rootView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        HashMap<?, ?> row = (HashMap<?, ?>) v.getTag();
        // With no listener set, a tap does nothing.
        if (itemListener != null)
            itemListener.onDialRequested((String) row.get("number"), (String) row.get("name"));
    }

    @Override
    public boolean onLongClick(View v) {
        if (itemListener != null)
            itemListener.onCopyNumber((String) ((HashMap<?, ?>) v.getTag()).get("number"));
        // Returns true even when no listener is set, so the long tap is always consumed.
        return true;
    }
}

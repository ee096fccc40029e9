/*
 * Holds the views a contact row uses: two text cells and the root view that takes clicks, each
 * looked up once when the row is created.
 */
package com.draredex.mariyatel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    TextView nameText;
    TextView detailText;
    View rootView;

    public ContactViewHolder(View itemView) {
        super(itemView);
        nameText = (TextView) itemView.findViewById(R.id.cell1);
        detailText = (TextView) itemView.findViewById(R.id.cell2);
        rootView = itemView.findViewById(R.id.rootView);
    }
}

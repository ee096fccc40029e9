package com.genusys.commonlib;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Draws the theme's list divider between the rows of a list in the given orientation.
 */
public class ListDivider extends DividerItemDecoration {
	public ListDivider(Context context, int orientation) {
		super(context, orientation);
	}
}

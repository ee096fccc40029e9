/*
 * Callback that receives the number of a row picked in ContactListAdapter.
 */
package com.draredex.mariyatel;

public interface NumberSelectListener {
    void onNumberSelected(String number);
}

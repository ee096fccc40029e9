/*
 * A stateless callback, which CallLogAdapter calls only when one has been set.
 */
package com.draredex.mariyatel;

/**
 * Receives the actions on a call row from CallLogAdapter: a tap dials, a long tap copies.
 */
public interface CallLogItemListener {
    void onDialRequested(String number, String name);

    void onCopyNumber(String number);
}

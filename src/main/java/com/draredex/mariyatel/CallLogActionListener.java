/*
 * Passes call-log row actions to the owning CallLogFragment: a dial request goes to dialNumber,
 * and a copy request copies the number and then shows a toast.
 */
package com.draredex.mariyatel;

class CallLogActionListener implements CallLogItemListener {
    final CallLogFragment fragment;

    CallLogActionListener(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDialRequested(String number, String name) {
        fragment.dialNumber(number, name);
    }

    @Override
    public void onCopyNumber(String number) {
        fragment.copyToClipboard(number);
        fragment.utils.showToast("Number saved to clippboard.");
    }
}

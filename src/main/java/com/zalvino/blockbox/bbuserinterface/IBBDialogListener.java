/*
 * Receives clicks on a BBDialog's first or second button.
 */
package com.zalvino.blockbox.bbuserinterface;

public interface IBBDialogListener {
    public void onFirstButtonClicked(BBDialog dialog);
    public void onSecondButtonClicked(BBDialog dialog);
}

/*
 * Listener that receives confirmed text content together with an int request code.
 */
package com.zalremex.gui.cminterface;

public interface CMEditListener {
    public void onEditConfirm(String content,int requestcode);
}

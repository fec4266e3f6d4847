/*
 * Listener that receives a chosen brand's ID, name and picture URL in one call.
 */
package com.zalremex.gui.cminterface;

public interface ChooseBrandIdListener {
    public void chooseBrandID(String brandID, String brandName, String picURL);
}

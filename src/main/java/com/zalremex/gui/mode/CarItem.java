/*
 * Lets rows of different classes share one list, each reporting its kind through two flags.
 */
package com.zalremex.gui.mode;

public interface CarItem {
	boolean isCarBrandTitle();

	boolean isAnswer();

}

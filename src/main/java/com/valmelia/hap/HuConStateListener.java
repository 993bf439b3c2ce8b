/*
 * Callback fired when the HU connection state changes.
 */
package com.valmelia.hap;

public interface HuConStateListener {

	void conStateChanged();
}

/*
 * Receives each intent that BluetoothStateReceiver forwards while it is the registered listener.
 */
package com.valmelia.mcs_android;

import android.content.Intent;

interface IntentListener {

    void onIntentReceived(Intent receivedIntent);

}

package com.valmelia.notify.handler;

import com.valmelia.mip.message.MipResponse;

/**
 * Interface that defines the methods for handling messages.
 * All MessageHandlers must implement this interface
 * 
 */
public interface MessageHandler
{
    /**
     * Use this method for handling message
     * 
     */
	boolean handle(MipResponse response);
}

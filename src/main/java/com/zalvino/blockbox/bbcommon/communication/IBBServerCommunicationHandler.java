package com.zalvino.blockbox.bbcommon.communication;

/**
 * The Interface IBBServerCommunicationHandler is a generic server communication handler.
 */
public interface IBBServerCommunicationHandler {

    /**
     * Forwards a new server message to the pool of pending messages.
     * 
     * @param serverMessage
     *            the server message
     */
    void pushServerMessage(BBServerMessage serverMessage);

}

package com.zalvino.blockbox.bbcommon.communication;

/**
 * The Interface IBBServerMessageCallback defines the possible results of a server message and can be used to notify the result of a server call.
 */
public interface IBBServerMessageCallback {

    /**
     * Call when the message was correctly sent to the server and the response is received.
     * 
     * @param serverMessage
     *            the server message, whose arguments were updated according to the server response.
     */
    public void onSuccessCallback(BBServerMessage serverMessage);

    /**
     * Call when the message was received, but the response has error codes.
     * 
     * @param serverMessage
     *            the server message
     */
    public void onFailureCallback(BBServerMessage serverMessage);

    /**
     * Call when the server was not reached.
     * 
     * @param serverMessage
     *            the server message
     */
    public void onTimeoutCallback(BBServerMessage serverMessage);

}

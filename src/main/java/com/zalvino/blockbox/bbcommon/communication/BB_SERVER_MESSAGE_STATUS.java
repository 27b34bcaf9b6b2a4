package com.zalvino.blockbox.bbcommon.communication;

/**
 * The Class BB_SERVER_MESSAGE_STATUS defines the possible status of a sent message.
 */
public class BB_SERVER_MESSAGE_STATUS {

    /** The status is unknown. */
    public final static int UNKNOWN = -1;

    /** The message is queued, i.e. no attempt is ongoing to send the message to the server. */
    public final static int QUEUED = 0;

    /** The message is in process, i.e. an attempt to communicate with the server is ongoing. */
    public final static int IN_PROGRESS = 1;

    /** The server message reply was received. */
    public final static int REPLY_RECEIVED = 2;

    /** The message was correctly processed. */
    public final static int PROCESSED = 3;

    /** The message processing failed for a generic error. */
    public final static int FAILED = 4;

    /** The server is not reached / no response from the server. */
    public final static int TIMEOUT = 5;

}

package com.zalvino.blockbox.bbcommon.communication;

/**
 * The Class BB_SERVER_ERROR_CODE.
 */
public class BB_SERVER_ERROR_CODE {

    /** The server responds to a request correctly. */
    public final static int OK = 0;

    /** The status is unknown. */
    public final static int UNKNOWN = -1;

    /** A socket exception occurred at sending the request to the server. */
    public final static int SOCKET_EXCEPTION = -2;

    /** An IO exception occurred at sending the request to the server. */
    public final static int IO_EXCEPTION = -3;

    /** A JSON exception occurred at parsing the response of the server. */
    public final static int JSON_EXCEPTION = -4;

    /** The server responds with an incorrect html status. */
    public final static int INCORRECT_HTML_STATUS = -5;

    /** The data to be sent to the server are null. */
    public final static int NULL_JSON = -6;

    /** The reply JSON from the server is null. */
    public final static int NULL_JSON_REPLY = -7;

    /** The server responds with an incorrect parameter type. */
    public final static int INCORRECT_PARAMETER_TYPE = -8;

    /** The server is not reached / no response from the server. */
    public final static int TIMEOUT = -9;
}

package com.zalvino.blockbox.bbcommon.communication;

import com.zalvino.blockbox.bbcommon.BBUniqueId;
import com.zalvino.blockbox.bbcommon.communication.exceptions.BBServerMessageIncorrectArgumentTypeException;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A BBServerMessage models a server communication message between the device and the server. The messages from the device to the server are requests, and the messages from the server to the device are replies.
 * 
 */
public class BBServerMessage {

    /** The TAG. */
    protected final static String TAG = BBServerMessage.class.getSimpleName();

    /** The unique message identifier. */
    protected Integer mId;

    /** The date the message was created, local device date of this message type. */
    protected Date mCreatedDate;

    /** The date the message send to the server occurred, local device date of this message type. */
    protected Date mSendDate;

    /** The date the message reply was received, local device date of this message type. */
    protected Date mResponseReceivedDate;

    /** The server method. */
    protected String mMethod;

    /** The server method arguments. */
    protected Map<String, Object> mMethodArguments;

    /** The server method callback delegate. */
    protected IBBServerMessageCallback mCallback;

    /** The priority of the message. Higher numbers signify higher priority. */
    protected Integer mPriority;

    /** The force ungrouped property imposes the NOT grouping of this message with other messages at resolution of pending messages. */
    protected Boolean mForceUngrouped;

    /** The status. See {@link BB_SERVER_MESSAGE_STATUS} for possible values. */
    protected Integer mStatus;

    /** The response string. */
    protected String mResponseArgumentsString;

    /** The response arguments. */
    protected Map<String, Object> mResponseArguments;

    /** The response error code number. */
    protected Integer mResponseErrorCode;

    /** The response error message. */
    protected String mResponseErrorMessage;

    /** The property parseResponse. Normally true, when the server returns a json response. When false, a simple text response is assumed: use getResponseArgumentsString(). */
    protected Boolean mParseResponse;

    /**
     * Instantiates a new server message, used by subclass.
     */
    protected BBServerMessage(String method, Map<String, Object> methodArguments, IBBServerMessageCallback callback, Integer priority, Boolean forceUngrouped)
            throws BBServerMessageIncorrectArgumentTypeException {

        // Every message gets a non-negative random id at creation, including those built with
        // all-null arguments.
        mId = BBUniqueId.generateUniqueInt();
        mCreatedDate = new Date();
        mMethod = method;
        // Validation runs before the map is stored, so an unsupported value throws and no message
        // object is returned.
        checkArgumentTypes(methodArguments);
        // The caller's map is kept by reference, so values put into it later reach this message
        // without a type check.
        mMethodArguments = methodArguments;
        mCallback = callback;
        mPriority = priority;
        mForceUngrouped = forceUngrouped;
    }

    /**
     * Factory method for initialization of a message object.
     * 
     * @return the BBServerMessage
     * @see {@link #initServerMessage(String, Map, IBBServerMessageCallback)}
     * @see {@link #initServerMessage(String, Map, IBBServerMessageCallback, Integer, Boolean)}
     */
    public static BBServerMessage initServerMessage() throws BBServerMessageIncorrectArgumentTypeException {
        // All fields start null. Priority, ungrouped flag and status fall back to 0, false and -1
        // on first read.
        return initServerMessage(null, null, null, null, null);
    }

    /**
     * Factory method for initialization of a message object.
     * 
     * @param method
     *            the server method
     * @param methodArguments
     *            the method arguments. The supported types for the arguments are: String, Boolean, Integer, Long, Double, Map, Collection and JSONObject JSONArray. Also uninitialized (null) values are
     *            allowed.
     * @param callback
     *            the callback
     * @return the BBServerMessage
     * @see {@link #initServerMessage()}
     * @see {@link #initServerMessage(String, Map, IBBServerMessageCallback, Integer, Boolean)}
     */
    public static BBServerMessage initServerMessage(String method, Map<String, Object> methodArguments, IBBServerMessageCallback callback)
            throws BBServerMessageIncorrectArgumentTypeException {
        return initServerMessage(method, methodArguments, callback, null, null);
    }

    /**
     * Factory method for initialization of a message object.
     * 
     * @param method
     *            the server method
     * @param methodArguments
     *            the method arguments. The supported types for the arguments are: String, Boolean, Integer, Long, Double, Map, Collection and JSONObject JSONArray. Also uninitialized (null) values are
     *            allowed.
     * @param callback
     *            the callback
     * @param priority
     *            the priority
     * @param forceUngrouped
     *            the force ungrouped property imposes the NOT grouping of this message with other messages at resolution of pending messages
     * @return the BBServerMessage
     * @see {@link #initServerMessage()}
     * @see {@link #initServerMessage(String, Map, IBBServerMessageCallback)}
     */
    public static BBServerMessage initServerMessage(String method, Map<String, Object> methodArguments, IBBServerMessageCallback callback, Integer priority, Boolean forceUngrouped)
            throws BBServerMessageIncorrectArgumentTypeException {
        // Priority and forceUngrouped may be null here, and the getters fill in defaults later.
        return new BBServerMessage(method, methodArguments, callback, priority, forceUngrouped);
    }

    /**
     * Gets the unique message identifier.
     * 
     * @return the unique message identifier
     * @see {@link #setId(Integer)}
     */
    public Integer getId() {
        return mId;
    }

    /**
     * Sets the unique message identifier.
     * 
     * @param id
     *            the unique message identifier
     */
    protected void setId(Integer id) {
        this.mId = id;
    }

    /**
     * Gets the date the message was created, local device date of this message type.
     * 
     * @see {@link #setCreatedDate(Date)}
     * @return the created date
     */
    public Date getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * Sets the date the message was created, local device date of this message type.
     * 
     * @param createdDate
     *            the date the message was created, local device date of this message type.
     * @see {@link #getCreatedDate()}
     */
    protected void setCreatedDate(Date createdDate) {
        this.mCreatedDate = createdDate;
    }

    /**
     * Gets the date the message send to the server occurred, local device date of this message type.
     * 
     * @return the date the message send to the server occurred
     * @see {@link #setSendDate(Date)}
     */
    public Date getSendDate() {
        return mSendDate;
    }

    /**
     * Sets the date the message send to the server occurred, local device date of this message type.
     * 
     * @param sendDate
     *            the date the message send to the server occurred
     * @see {@link #getSendDate()}
     */
    public void setSendDate(Date sendDate) {
        this.mSendDate = sendDate;
    }

    /**
     * Gets the date the message reply was received, local device date of this message type.
     * 
     * @return the date the message reply was received, local device date of this message type
     * @see {@link #setResponseReceivedDate(Date)}
     */
    public Date getResponseReceivedDate() {
        return mResponseReceivedDate;
    }

    /**
     * Sets the date the message reply was received, local device date of this message type.
     * 
     * @param responseReceivedDate
     *            the date the message reply was received
     * @see {@link #getResponseReceivedDate()}
     */
    public void setResponseReceivedDate(Date responseReceivedDate) {
        this.mResponseReceivedDate = responseReceivedDate;
    }

    /**
     * Gets the server method.
     * 
     * @return the server method
     * @see {@link #setMethod(String)}
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * Sets the server method.
     * 
     * @param method
     *            the server method
     * @see {@link #getMethod()}
     */
    public void setMethod(String method) {
        this.mMethod = method;
    }

    /**
     * Gets the method arguments.
     * 
     * @return the method arguments
     * @see {@link #setMethodArguments(Map)}
     * @see {@link #checkArgumentTypes(Map)}
     */
    public Map<String, Object> getMethodArguments() {
        // Never returns null. The new empty map is stored, so entries added through the returned
        // map persist but bypass checkArgumentTypes().
        if (this.mMethodArguments == null) {
            this.mMethodArguments = new HashMap<String, Object>();
        }
        return mMethodArguments;
    }

    /**
     * Sets the method arguments.
     * 
     * @param methodArguments
     *            the new method arguments
     * @see {@link #getMethodArguments()}
     * @see {@link #checkArgumentTypes(Map)}
     */
    public void setMethodArguments(Map<String, Object> methodArguments) throws BBServerMessageIncorrectArgumentTypeException {
        // If validation throws, the previous arguments stay in place.
        checkArgumentTypes(methodArguments);
        this.mMethodArguments = methodArguments;
    }

    /**
     * Gets the server method callback delegate.
     * 
     * @return the server method callback delegate
     * @see {@link #setCallback(IBBServerMessageCallback)}
     */
    public IBBServerMessageCallback getCallback() {
        return mCallback;
    }

    /**
     * Sets the server method callback delegate.
     * 
     * @param callback
     *            the server method callback delegate
     * @see {@link #getCallback()}
     */
    public void setCallback(IBBServerMessageCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Gets the priority of the message. Higher numbers signify higher priority.
     * 
     * @return the priority of the message
     * @see {@link #setPriority(int)}
     */
    public int getPriority() {
        // A null priority is replaced by 0 and written back. Callers therefore see 0 even when
        // none was given.
        if (this.mPriority == null) {
            this.mPriority = 0;
        }
        return mPriority;
    }

    /**
     * Sets the priority of the message. Higher numbers signify higher priority.
     * 
     * @param priority
     *            the priority of the message
     * @see {@link #getPriority()}
     */
    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    /**
     * The force ungrouped property imposes the NOT grouping of this message with other messages at resolution of pending messages.
     * 
     * @return mForceUngrouped the force the ungrouped property
     * @see {@link #setForceUngrouped(boolean)}
     */
    public boolean isForceUngrouped() {
        // A null flag becomes false and is stored, so messages may be grouped unless the flag was
        // set.
        if (this.mForceUngrouped == null) {
            this.mForceUngrouped = false;
        }
        return this.mForceUngrouped;
    }

    /**
     * The force ungrouped property imposes the NOT grouping of this message with other messages at resolution of pending messages.
     * 
     * @param forceUngrouped
     *            the force ungrouped property
     * @see {@link #isForceUngrouped()}
     */
    public void setForceUngrouped(boolean forceUngrouped) {
        this.mForceUngrouped = forceUngrouped;
    }

    /**
     * Gets the status. See {@link BB_SERVER_MESSAGE_STATUS} for possible values.
     * 
     * @return the status. See {@link BB_SERVER_MESSAGE_STATUS} for possible values
     * @see {@link #setStatus(int)}
     */
    public int getStatus() {
        // A null status becomes -1, the value of BB_SERVER_MESSAGE_STATUS.UNKNOWN, and is stored.
        if (this.mStatus == null) {
            this.mStatus = BB_SERVER_MESSAGE_STATUS.UNKNOWN;
        }
        return mStatus;
    }

    /**
     * Sets the status. See {@link BB_SERVER_MESSAGE_STATUS} for possible values.
     * 
     * @param status
     *            the status. See {@link BB_SERVER_MESSAGE_STATUS} for possible values.
     * @see {@link #getStatus()}
     */
    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * Gets the response string. This value will be present if the message is not parsed.
     * 
     * @return the response string
     * @see {@link #setResponseArgumentsString(String)}
     */
    public String getResponseArgumentsString() {
        return mResponseArgumentsString;
    }

    /**
     * Sets the response string.
     * 
     * @param responseArgumentsString
     *            the response string
     * @see {@link #getResponseArgumentsString()}
     */
    public void setResponseArgumentsString(String responseArgumentsString) {
        this.mResponseArgumentsString = responseArgumentsString;
    }

    /**
     * Gets the response arguments.
     * 
     * @return the response arguments.
     * @see {@link #setResponseArguments(Map)}
     * @see {@link #checkArgumentTypes(Map)}
     */
    public Map<String, Object> getResponseArguments() {
        // Same lazy creation as getMethodArguments(). Entries added through the returned map skip
        // the type check.
        if (this.mResponseArguments == null) {
            this.mResponseArguments = new HashMap<String, Object>();
        }
        return mResponseArguments;
    }

    /**
     * Sets the response arguments.
     * 
     * @param responseArguments
     *            the new response arguments
     * @see {@link #getResponseArguments()}
     * @see {@link #checkArgumentTypes(Map)}
     */
    public void setResponseArguments(Map<String, Object> responseArguments) throws BBServerMessageIncorrectArgumentTypeException {
        // If validation throws, the previous response arguments are kept.
        checkArgumentTypes(responseArguments);
        this.mResponseArguments = responseArguments;
    }

    /**
     * Gets the response error code number.
     * 
     * @return the response error code number. See {@link BB_SERVER_ERROR_CODE} for possible values. 0 for success
     * @see {@link #setResponseErrorCode(Integer)}
     */
    public Integer getResponseErrorCode() {
        return mResponseErrorCode;
    }

    /**
     * Sets the response error code number.
     * 
     * @param responseErrorCode
     *            the response error code number. See {@link BB_SERVER_ERROR_CODE} for possible values
     * @see {@link #getResponseErrorCode()}
     */
    public void setResponseErrorCode(Integer responseErrorCode) {
        this.mResponseErrorCode = responseErrorCode;
    }

    /**
     * Gets the response error message.
     * 
     * @return the response error message.
     * @see {@link #setResponseErrorMessage(String)}
     */
    public String getResponseErrorMessage() {
        return mResponseErrorMessage;
    }

    /**
     * Sets the response error message.
     * 
     * @param responseErrorMessage
     *            the response error message.
     * @see {@link #getResponseErrorMessage()}
     */
    public void setResponseErrorMessage(String responseErrorMessage) {
        this.mResponseErrorMessage = responseErrorMessage;
    }

    /**
     * Checks if is parses the response. Normally true, when the server returns a json response. When false, a simple text response is assumed: use getResponseArgumentsString().
     * 
     * @return true, if should parse the response. When false, a simple text response is assumed: use getResponseArgumentsString().
     * @see {@link #setParseResponse(boolean)}
     */
    public boolean isParseResponse() {
        // A null flag defaults to true, so a JSON reply is assumed unless set otherwise. The file
        // upload subclass overrides this to false.
        if (this.mParseResponse == null) {
            this.mParseResponse = true;
        }
        return mParseResponse;
    }

    /**
     * Sets the parses the response. Normally true, when the server returns a json response. When false, a simple text response is assumed: use getResponseArgumentsString().
     * 
     * @param parseResponse
     *            When false, a simple text response is assumed: use getResponseArgumentsString().
     * @see {@link #isParseResponse()}
     */
    public void setParseResponse(boolean parseResponse) {
        this.mParseResponse = parseResponse;
    }

    /**
     * Checks if the request contains a file for upload.
     * 
     * @return true, if this request is for upload a file to the server.
     */
    public boolean isFileUpload() {
        // Subclasses that carry a file override this to return true.
        return false;
    }

    /**
     * Check argument types for the arguments given in input.
     * 
     * @param arguments
     *            the method arguments.
     * @throws BBServerMessageIncorrectArgumentTypeException
     *             if one of the arguments is not within the supported arguments.
     */
    private static void checkArgumentTypes(Map<String, Object> arguments) throws BBServerMessageIncorrectArgumentTypeException {
        // A null map is accepted without error. Null values inside the map are accepted too.
        if (arguments != null) {
            for (Object argument : arguments.values()) {
                // Only the top-level values are checked. Nested Map, Collection or JSON contents
                // are not inspected. Other number types such as Float or Short are rejected, so a
                // value of 1.5f throws.
                if (!(argument instanceof String) && !(argument instanceof Boolean) && !(argument instanceof Integer) && !(argument instanceof Long) && !(argument instanceof Double)
                        && !(argument instanceof Map<?, ?>) && !(argument instanceof Collection<?>) && !(argument instanceof JSONObject) && !(argument instanceof JSONArray) && argument != null) {
                    // The message names only the simple class, for example "Argument of type
                    // 'Float' is not supported".
                    throw new BBServerMessageIncorrectArgumentTypeException("Argument of type '" + argument.getClass().getSimpleName() + "' is not supported");
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Reading through the getters stores an empty argument map and a -1 status if they were
        // null, so printing changes the object.
        String methodArgumentsString = "(";
        Iterator<String> iterator = null;
        String key = null;
        String value = null;
        iterator = this.getMethodArguments().keySet().iterator();
        while (iterator.hasNext()) {
            key = iterator.next().toString();
            // String.valueOf turns a null value into the text "null".
            value = String.valueOf(this.getMethodArguments().get(key));
            methodArgumentsString += key + ":" + value + ";";
        }
        methodArgumentsString += ")";

        String statusString = "Unknown";
        // Any status outside the listed constants stays "Unknown".
        if (this.getStatus() == BB_SERVER_MESSAGE_STATUS.UNKNOWN)
            statusString = "Unknown";
        else if (this.getStatus() == BB_SERVER_MESSAGE_STATUS.QUEUED)
            statusString = "Queued";
        else if (this.getStatus() == BB_SERVER_MESSAGE_STATUS.IN_PROGRESS)
            statusString = "In progress";
        else if (this.getStatus() == BB_SERVER_MESSAGE_STATUS.REPLY_RECEIVED)
            statusString = "Reply received";
        else if (this.getStatus() == BB_SERVER_MESSAGE_STATUS.PROCESSED)
            statusString = "Processed";
        else if (this.getStatus() == BB_SERVER_MESSAGE_STATUS.FAILED)
            statusString = "Failed";
        else if (this.getStatus() == BB_SERVER_MESSAGE_STATUS.TIMEOUT)
            statusString = "Timeout";

        String responseErrorCodeString = "";
        if (mResponseErrorCode != null) {

            // The Integer is unboxed for each int comparison, so values are compared. TIMEOUT (-9)
            // has no branch and prints as "-9()".
            if (mResponseErrorCode == BB_SERVER_ERROR_CODE.OK)
                responseErrorCodeString = "OK";
            else if (mResponseErrorCode == BB_SERVER_ERROR_CODE.UNKNOWN)
                responseErrorCodeString = "Unknown";
            else if (mResponseErrorCode == BB_SERVER_ERROR_CODE.SOCKET_EXCEPTION)
                responseErrorCodeString = "Socket exception";
            else if (mResponseErrorCode == BB_SERVER_ERROR_CODE.IO_EXCEPTION)
                responseErrorCodeString = "IO exception";
            else if (mResponseErrorCode == BB_SERVER_ERROR_CODE.JSON_EXCEPTION)
                responseErrorCodeString = "JSON exception";
            else if (mResponseErrorCode == BB_SERVER_ERROR_CODE.INCORRECT_HTML_STATUS)
                responseErrorCodeString = "Incorrect html status";
            else if (mResponseErrorCode == BB_SERVER_ERROR_CODE.NULL_JSON)
                responseErrorCodeString = "Null json";
            else if (mResponseErrorCode == BB_SERVER_ERROR_CODE.NULL_JSON_REPLY)
                responseErrorCodeString = "Null json reply";
            else if (mResponseErrorCode == BB_SERVER_ERROR_CODE.INCORRECT_PARAMETER_TYPE)
                responseErrorCodeString = "Incorrect parameter type";
        }

        // Priority and forceUngrouped are read from the fields, not the getters, so they print
        // "null" if never read or set.
        return mId + " - " + mMethod + ", args: " + methodArgumentsString + ", priority " + mPriority + ", forceUngrouped " + mForceUngrouped + ", " + " status = " + statusString
                + ": response code " + (mResponseErrorCode == null ? "" : (mResponseErrorCode + "(" + responseErrorCodeString + ")")) + ", "
                + (mResponseErrorMessage == null ? "" : mResponseErrorMessage) + (mResponseArgumentsString == null ? "" : ", response args " + mResponseArgumentsString);

    }

}

package com.zalvino.blockbox.bbcommunication.communicationthread;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.communication.BBFileUploadServerMessage;
import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.BB_SERVER_ERROR_CODE;
import com.zalvino.blockbox.bbcommon.communication.BB_SERVER_MESSAGE_STATUS;
import com.zalvino.blockbox.bbcommon.communication.exceptions.BBServerMessageIncorrectArgumentTypeException;
import com.zalvino.blockbox.bbcommon.data.BBFileSystem;
import com.zalvino.blockbox.bbcommon.data.BBJsonUtil;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommunication.BB_SERVER_COMMUNICATION_THREAD_STATUS;
import com.zalvino.blockbox.bbcommunication.BB_SERVER_COMMUNICATION_THREAD_TEST_MODE;
import com.zalvino.blockbox.bbcommunication.BB_SERVER_COMMUNICATON_PROTOCOL;
import com.zalvino.blockbox.bbcommunication.IBBServerMessageGroupProvider;
import com.zalvino.blockbox.bbcommunication.exceptions.BBConnectionIncorrectStatusCodeException;
import com.zalvino.blockbox.bbcommunication.exceptions.BBUnknownReplyIdException;
import com.zalvino.blockbox.bbsystem.BBNetwork;
import com.zalvino.blockbox.bbtime.BBTime;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A thread that sends and receives message over Http with a JSON format
 *
 */
public class BBHttpJsonServerCommunicationThread extends BBServerCommunicationThread {

    /////////////////////////////
    // CONSTANTS
    /////////////////////////////

    protected static final String TAG = BBHttpJsonServerCommunicationThread.class.getSimpleName();

    /////////////////////////////
    // ATTRIBUTES
    /////////////////////////////


    // time to sleep in case there are no more message
    protected static final int SLEEP_TIME_NO_MORE_MESSAGES = 1000;

    // time to sleep in case thread is paused or network is not available
    protected static final int SLEEP_TIME_PAUSED = 3000;

    // time to sleep in case provider has been called
    protected static final int SLEEP_TIME_PROVIDER_CALLED = 250;


    /////////////////////////////
    // CONSTRUCTORS
    /////////////////////////////

    /**
     * Protected constructor, to be used by subclasses
     * @param serviceURL
     * @param fileUploadServiceURL
     * @param serverMessageGroupProvider
     * @param maxTimeout
     * @param context
     */
    protected BBHttpJsonServerCommunicationThread(String serviceURL, String fileUploadServiceURL, IBBServerMessageGroupProvider serverMessageGroupProvider, long maxTimeout, Context context) {

        // Check if context has been provided
        if (context == null) {
            // This is thrown before any field is set or the thread is started, so a failed
            // construction leaves no running thread.
            throw new BBContextNotProvidedException();
        }

        mServiceURL = serviceURL;
        mFileUploadServiceURL = fileUploadServiceURL;
        mServerMessageGroupProvider = serverMessageGroupProvider;
        mMaxTimeout = maxTimeout;
        mContext = context;

        // init and start thread
        mMyThread = new Thread(this);
        // The thread starts inside the constructor, so run() may execute before a subclass
        // constructor finishes. The fields above are assigned first so run() sees them.
        mMyThread.start();
    }


    /**
     * Initialization method for BBHttpJsonServerCommunicationThread
     * @param serviceURL
     * @param fileUploadServiceURL
     * @param serverMessageGroupProvider
     * @param maxTimeout
     * @param context
     * @return a new BBServerCommunicationThread
     */
    public static BBHttpJsonServerCommunicationThread initHttpJsonServerCommunicationThread(String serviceURL, String fileUploadServiceURL, IBBServerMessageGroupProvider serverMessageGroupProvider, long maxTimeout, Context context) {

        // The returned object's thread is already running.
        return new BBHttpJsonServerCommunicationThread(serviceURL, fileUploadServiceURL, serverMessageGroupProvider, maxTimeout, context);
    }




    /**
     * Is called at the start of the thread and dispatches the messages from the server message group provider
     */
    @Override
    public void run() {

        // status 3 = stopped
        while (this.getCommunicationThreadStatus() != BB_SERVER_COMMUNICATION_THREAD_STATUS.STOPPED) {

            // Wait & sleep until network is available and thread is running
            boolean isConnected = true;
            try {
                // If the context is missing the error is only logged and isConnected stays true,
                // so the thread carries on as if online.
                isConnected = BBNetwork.isConnected(getContext());
            } catch (BBContextNotProvidedException e1) {
                BBLog.error(TAG, "Context not provided", e1, true);
            }
            // status 1 = running
            while ((getCommunicationThreadStatus() != BB_SERVER_COMMUNICATION_THREAD_STATUS.STARTED)
                    && (getCommunicationThreadStatus() != BB_SERVER_COMMUNICATION_THREAD_STATUS.STOPPED)
                    || (!isConnected && getCommunicationThreadStatus() != BB_SERVER_COMMUNICATION_THREAD_STATUS.STOPPED)) {

                BBLog.info(TAG, 3,
                        "thread paused: status = " + getCommunicationThreadStatus() + ", connected? " + isConnected);

                // try to wait and sleep
                try {
                    // An interrupt only cuts the sleep short; it is swallowed and the state is
                    // rechecked.
                    Thread.sleep(SLEEP_TIME_PAUSED);
                } catch (InterruptedException e) {
                }

                // refresh network state
                try {
                    isConnected = BBNetwork.isConnected(getContext());
                } catch (BBContextNotProvidedException e1) {
                    BBLog.error(TAG, "Context not provided", e1, true);
                }
            }

            // doContinue gates each stage below. Any stage that finds nothing or fails clears it,
            // the remaining stages are skipped and the outer loop picks the next group. Each pass
            // handles at most one group.
            boolean doContinue = true;



            List<BBServerMessage> messageGroup = null;
            JSONArray messageGroupJSON = null;
            JSONArray messageReplyJSON = null;

            // stop processing if the thread has been stopped
            if (getCommunicationThreadStatus() == BB_SERVER_COMMUNICATION_THREAD_STATUS.STOPPED) {
                doContinue = false;
            }

            // if still able to continue, get group of messages
            if (doContinue) {

                // get group of messages
                messageGroup = getServerMessageGroupProvider().getNextMessageGroup();

                // if no new messages arrived, just wait for some time before getting the next message
                if (messageGroup.size() == 0) {
                    // getNextMessageGroup must return a list, never null. size() is called on it,
                    // and an uncaught exception here ends run() and the thread.
                    BBLog.info(TAG, 20, "no messages received from getNextMessageGroup");
                    try {
                        Thread.sleep(SLEEP_TIME_NO_MORE_MESSAGES);
                    } catch (InterruptedException e) {
                    }
                    doContinue = false;

                }

            }

            // check whether is file post or not
            boolean isFileUpload = checkIsFileUpload(messageGroup);

            // if not a file upload, parse the messages to json
            if (doContinue) {

                if (!isFileUpload) {

                    // parse message group to JSON
                    messageGroupJSON = parseMessageGroupToJSON(messageGroup);

                    // log
                    BBLog.info(TAG, 15, "sending JSON request: " + messageGroupJSON);

                    // check if message group was created
                    if (messageGroupJSON == null) {
                        // write error back
                        for (BBServerMessage serverMessage : messageGroup) {
                            serverMessage.setStatus(BB_SERVER_MESSAGE_STATUS.FAILED);
                            serverMessage.setResponseErrorCode(BB_SERVER_ERROR_CODE.NULL_JSON);
                            serverMessage.setResponseErrorMessage("Created JSON message was null");
                        }
                        // let provider handle error
                        sendErrorMessageToGroupProvider(messageGroup, "Created JSON message was null", null);

                        // exit loop
                        doContinue = false;
                    }

                } else {
                    BBLog.debug(TAG, 15, "is file upload, so no json is parsed");
                }

            }

            // if still able to continue, do Http post or file post
            if (doContinue) {

                BBLog.debug(TAG, 15, "doing http post");

                // only one try is done per message group; errors are handled by the provider

                // save dispatched date to each message
                Date sendDate = new Date();

                // SocketTimeoutException, UnknownHostException and SocketException are all
                // IOExceptions. Their catches must stay ahead of the IOException catch, because
                // Java rejects a subclass catch placed after its superclass catch.
                try {

                    // TEST_MODE 0 is the real network path; modes 1 to 5 fake a reply or a failure
                    // without opening any connection.
                    if (TEST_MODE == BB_SERVER_COMMUNICATION_THREAD_TEST_MODE.NO_TESTING) {
                        if (!isFileUpload) {
                            // maxTimeout is narrowed from long to int for HttpURLConnection, whose
                            // timeouts are in milliseconds and treat 0 as no limit.
                            messageReplyJSON = new JSONArray(doHttpPost(getServiceURL(), messageGroupJSON.toString(), (int) getMaxTimeout()));
                        } else {

                            // Only the first message of the group is uploaded, and the built reply
                            // carries only its id, so any other message in the group gets no reply
                            // data.
                            File file = ((BBFileUploadServerMessage)messageGroup.get(0)).getFile();
                            String fileName = ((BBFileUploadServerMessage)messageGroup.get(0)).getFileName();
                            if (file == null) {
                                BBLog.error(TAG, "File not set in BBServerMessage");
                                throw new IOException("File not set in BBServerMessage");
                            }
                            // A null or empty fileName falls back to the file's own name.
                            if (fileName == null || fileName.equals("")) {
                                fileName = file.getName();
                            }
                            // The upload method returns a reply built locally rather than read
                            // from the server. For id 42 it is
                            // [{"id":42,"method":"","arguments":{},"errorCode":0,"errorMessage":"OK"}],
                            // so uploads go through the same reply parsing and end with status 2.
                            messageReplyJSON = new JSONArray(doHttpFileUploadPost(getFileUploadServiceURL(), file.getAbsolutePath(), fileName, messageGroup.get(0).getId(), (int) getMaxTimeout()));
                        }
                    } else if (TEST_MODE == BB_SERVER_COMMUNICATION_THREAD_TEST_MODE.DUMMY_SERVER) {

                        // test mode: echo the request as a successful reply
                        messageReplyJSON = new JSONArray(
                                messageGroupJSON.toString().replace(
                                        "{\"id\":", "{\"errorCode\":\"" + 0 + "\",\"errorMessage\":\"OK\",\"id\":"));

                    } else if (TEST_MODE == BB_SERVER_COMMUNICATION_THREAD_TEST_MODE.TIME_OUT) {
                        // test mode: simulate a time out
                        throw new SocketTimeoutException();

                    } else if (TEST_MODE == BB_SERVER_COMMUNICATION_THREAD_TEST_MODE.INTERNAL_SERVER_ERROR) {

                        // test mode: simulate a bad response code
                        throw new BBConnectionIncorrectStatusCodeException("connection response code = 500");

                    } else if (TEST_MODE == BB_SERVER_COMMUNICATION_THREAD_TEST_MODE.RESPONSE_EMPTY_BODY) {

                        // test mode: simulate a null reply
                        messageReplyJSON = null;

                    } else if (TEST_MODE == BB_SERVER_COMMUNICATION_THREAD_TEST_MODE.DUMMY_SERVER_POLLING) {

                        // test mode: simulate a poll reply for the first message id
                        int id = Integer.parseInt(messageGroupJSON.toString().substring(messageGroupJSON.toString().indexOf("id")+4, messageGroupJSON.toString().indexOf(",", messageGroupJSON.toString().indexOf("id"))));

                        // The id above is cut from the serialized request text. indexOf("id")+4
                        // skips past id": and the cut ends at the next comma, so
                        // [{"id":7,"method":... gives 7. Only the first id found in the text is
                        // used.
                        String reply = "[{\"id\":" + id + ",\"method\":\"poll\",\"arguments\":{\"1\":{\"test1\":{\"arg1\":\"arg1Value\",\"arg2\":5,\"arg3\":false,\"arg4\":\"arg4Value\"}},\"12\":{\"test2\":{\"arg1\":\"arg1Value\",\"arg2\":5,\"arg3\":false,\"arg4\":\"arg4Value\"}},\"13\": {\"test3\":{\"arg1\":\"arg1Value\",\"arg2\":5,\"arg3\":false,\"arg4\":\"arg4Value\"}}},\"errorCode\":0,\"errorMessage\":\"OK\"}]";
                        messageReplyJSON = new JSONArray(reply);

                    }


                    // update the send dates
                    Date responseReceivedDate = new Date();
                    // Both dates are set together only here, after a reply; the catch blocks set
                    // sendDate alone.
                    for (BBServerMessage serverMessage : messageGroup) {
                        serverMessage.setSendDate(sendDate);
                        serverMessage.setResponseReceivedDate(responseReceivedDate);
                    }

                } catch (SocketTimeoutException e) {

                    // write error back
                    for (BBServerMessage serverMessage : messageGroup) {
                        serverMessage.setStatus(BB_SERVER_MESSAGE_STATUS.TIMEOUT);
                        serverMessage.setSendDate(sendDate);
                    }

                    // let provider handle time out
                    if (this.getCommunicationThreadStatus() != BB_SERVER_COMMUNICATION_THREAD_STATUS.STOPPED) {
                        getServerMessageGroupProvider().onMessageGroupTimeOutOccured(messageGroup);

                        // short pause after calling the provider
                        try {
                            Thread.sleep(SLEEP_TIME_PROVIDER_CALLED);
                        } catch (InterruptedException e1) {
                        }
                    }

                    // exit loop
                    doContinue = false;

                } catch (UnknownHostException e) {

                    // write error back
                    for (BBServerMessage serverMessage : messageGroup) {
                        // An unknown host takes the same timeout path as a socket timeout, not the
                        // error path.
                        serverMessage.setStatus(BB_SERVER_MESSAGE_STATUS.TIMEOUT);
                        serverMessage.setSendDate(sendDate);
                    }

                    // let provider handle time out
                    if (this.getCommunicationThreadStatus() != BB_SERVER_COMMUNICATION_THREAD_STATUS.STOPPED) {
                        getServerMessageGroupProvider().onMessageGroupTimeOutOccured(messageGroup);

                        // short pause after calling the provider
                        try {
                            Thread.sleep(SLEEP_TIME_PROVIDER_CALLED);
                        } catch (InterruptedException e1) {
                        }
                    }

                    // exit loop
                    doContinue = false;

                } catch (SocketException e) {

                    // check if this is a special case that needs time out and not caused by server
                    if (e.getMessage().contains("ETIMEDOUT")||e.getMessage().contains("EHOSTUNREACH")||e.getMessage().contains("ECONNRESET")) {

                        // write error back
                        for (BBServerMessage serverMessage : messageGroup) {
                            // A socket error whose message names ETIMEDOUT, EHOSTUNREACH or
                            // ECONNRESET is treated like a timeout, with status 5 and
                            // onMessageGroupTimeOutOccured. Every other SocketException is
                            // reported as an error with code -2.
                            serverMessage.setStatus(BB_SERVER_MESSAGE_STATUS.TIMEOUT);
                            serverMessage.setSendDate(sendDate);
                        }

                        // let provider handle time out
                        if (this.getCommunicationThreadStatus() != BB_SERVER_COMMUNICATION_THREAD_STATUS.STOPPED) {
                            getServerMessageGroupProvider().onMessageGroupTimeOutOccured(messageGroup);

                            // short pause after calling the provider
                            try {
                                Thread.sleep(SLEEP_TIME_PROVIDER_CALLED);
                            } catch (InterruptedException e1) {
                            }
                        }
                    } else {

                        // write error back
                        for (BBServerMessage serverMessage : messageGroup) {
                            serverMessage.setStatus(BB_SERVER_MESSAGE_STATUS.FAILED);
                            serverMessage.setResponseErrorCode(BB_SERVER_ERROR_CODE.SOCKET_EXCEPTION);
                            serverMessage.setResponseErrorMessage("SocketException: " + e.getMessage());
                            serverMessage.setSendDate(sendDate);
                        }

                        // let provider handle unknown exception
                        sendErrorMessageToGroupProvider(messageGroup, "SocketException: " + e.getMessage(), e);
                    }

                    // exit loop
                    doContinue = false;

                } catch (IOException e) {

                    // write error back
                    for (BBServerMessage serverMessage : messageGroup) {
                        // Each failure kind keeps its own code: -2 socket, -3 other I/O (including
                        // a missing file), -4 JSON, -5 bad HTTP status, -6 null request JSON, -7
                        // null reply, -8 wrong argument type.
                        serverMessage.setStatus(BB_SERVER_MESSAGE_STATUS.FAILED);
                        serverMessage.setResponseErrorCode(BB_SERVER_ERROR_CODE.IO_EXCEPTION);
                        serverMessage.setResponseErrorMessage("IOException: " + e.getMessage());
                        serverMessage.setSendDate(sendDate);
                    }

                    // let provider handle unknown exception
                    sendErrorMessageToGroupProvider(messageGroup, "IOException: " + e.getMessage(), e);

                    // exit loop
                    doContinue = false;

                } catch (JSONException e) {

                    // write error back
                    for (BBServerMessage serverMessage : messageGroup) {
                        // This also covers a response body that is not a JSON array, since new
                        // JSONArray throws on it.
                        serverMessage.setStatus(BB_SERVER_MESSAGE_STATUS.FAILED);
                        serverMessage.setResponseErrorCode(BB_SERVER_ERROR_CODE.JSON_EXCEPTION);
                        serverMessage.setResponseErrorMessage("JSONException: " + e.getMessage());
                        serverMessage.setSendDate(sendDate);
                    }

                    // let provider handle unknown exception
                    sendErrorMessageToGroupProvider(messageGroup, "JSONException: " + e.getMessage(), e);

                    // exit loop
                    doContinue = false;

                } catch (BBConnectionIncorrectStatusCodeException e) {

                    // write error back
                    for (BBServerMessage serverMessage : messageGroup) {
                        serverMessage.setStatus(BB_SERVER_MESSAGE_STATUS.FAILED);
                        serverMessage.setResponseErrorCode(BB_SERVER_ERROR_CODE.INCORRECT_HTML_STATUS);
                        serverMessage.setResponseErrorMessage("BBConnectionIncorrectStatusCodeException: " + e.getMessage());
                        serverMessage.setSendDate(sendDate);
                    }

                    // let provider handle unknown exception
                    sendErrorMessageToGroupProvider(messageGroup, "BBConnectionIncorrectStatusCodeException: " + e.getMessage(), e);

                    // exit loop
                    doContinue = false;

                }

            }


            // if still able to continue, process reply JSON
            if (doContinue) {

                // log
                BBLog.info(TAG, 15, "received JSON reply = " + messageReplyJSON);

                // check if messageReplyJSON received was null
                if (messageReplyJSON == null) {
                    // write error back
                    for (BBServerMessage serverMessage : messageGroup) {
                        serverMessage.setStatus(BB_SERVER_MESSAGE_STATUS.FAILED);
                        serverMessage.setResponseErrorCode(BB_SERVER_ERROR_CODE.NULL_JSON_REPLY);
                        serverMessage.setResponseErrorMessage("replied JSON message was null");
                    }
                    // let provider handle error
                    sendErrorMessageToGroupProvider(messageGroup, "replied JSON message was null", null);

                    // exit loop
                    doContinue = false;

                }
            }



            // if still able to continue, unparse the message reply JSON into the message group
            if (doContinue) {

                try {
                    unParseMessageReply(messageReplyJSON, messageGroup);
                } catch (BBUnknownReplyIdException e) {
                    // The unknown ids are reported with a null group, and
                    // onMessageGroupResponseReceived is skipped for this group. Messages with
                    // known ids were still filled in by unParseMessageReply.
                    sendErrorMessageToGroupProvider(null, "BBUnknownReplyIdException: " + e.getMessage(), e);
                    doContinue = false;
                }

            }



            // if still able to continue, sent message group response received to provider
            if (doContinue) {

                // inform provider in case thread hasn't been stopped yet
                if (this.getCommunicationThreadStatus() != BB_SERVER_COMMUNICATION_THREAD_STATUS.STOPPED) {
                    getServerMessageGroupProvider().onMessageGroupResponseReceived(messageGroup);


                // short pause after calling the provider
                try {
                    // The pause sits inside the status check, so a stopped thread leaves without
                    // sleeping.
                    Thread.sleep(SLEEP_TIME_PROVIDER_CALLED);
                } catch (InterruptedException e) {
                }
                }
            }



        }

        // thread stopped
        BBLog.info(TAG, 3, "thread stopped");
    }




    /**
     * Helper method to handle unknown error
     * May be called multiple times, to make sure all messages are handled
     * @param messageGroup
     * @param errorMessage
     * @param e
     */
    private void sendErrorMessageToGroupProvider(List<BBServerMessage> messageGroup, String errorMessage, Exception e) {

        // let provider handle unknown exception
        if (this.getCommunicationThreadStatus() != BB_SERVER_COMMUNICATION_THREAD_STATUS.STOPPED) {
            // messageGroup can be null here when only unknown reply ids are reported.
            getServerMessageGroupProvider().onMessageGroupError(messageGroup, errorMessage, e);

            // short pause after calling the provider
            try {
                Thread.sleep(SLEEP_TIME_PROVIDER_CALLED);
            } catch (InterruptedException e1) {
            }

        }
    }



    /**
     * Parses a list with BBServerMessage objects to a JSONArray
     * @param messageGroup
     * @return
     */
    private JSONArray parseMessageGroupToJSON(List<BBServerMessage> messageGroup){


        // create JSONArray
        JSONArray groupJSON = new JSONArray();

        // parse messages in group into httpRequest
        for (BBServerMessage message : messageGroup) {
            // A JSONException drops only this message from the request and marks it with -4. The
            // rest of the group is still sent, so the array can be shorter than the group, or
            // empty if every message fails.
            try {
                Integer id = message.getId();
                String methodName = message.getMethod();
                Map<String, Object> arguments = message.getMethodArguments();

                // Map to JSON
                JSONObject argumentsJSON = new JSONObject(arguments);

                // Wrap in JSON
                JSONObject messageJSON = new JSONObject();
                messageJSON.put("id", id);
                messageJSON.put("method", methodName);
                messageJSON.put("arguments", argumentsJSON);
                // Each message carries its own timestamp, taken from the synced clock at
                // serialization time.
                messageJSON.put("timestamp", BBTime.parseDateToServerTimeString(BBTime.getSyncedTime()));

                // Add to array
                groupJSON.put(messageJSON);



            } catch (JSONException e) {
                // JSON Exception, set error to message, server communication will continue to work on the rest of the message group.
                BBLog.error(TAG, "JSON exception while parsing server message");
                message.setStatus(BB_SERVER_MESSAGE_STATUS.FAILED);
                message.setResponseErrorCode(BB_SERVER_ERROR_CODE.JSON_EXCEPTION);
                message.setResponseErrorMessage("JSONException: " + e.getMessage());
            }
        }
        // Never null; may be empty.
        return groupJSON;

    }




    /**
     * Fills the corresponding messages in this messageGroup with the arguments received in the response.
     * Sets the ErrorCode corresponding to the response
     * @param messageReplyJSON
     * @param messageGroup
     * @throws BBUnknownReplyIdException
     */
    private void unParseMessageReply(JSONArray messageReplyJSON, List<BBServerMessage> messageGroup) throws BBUnknownReplyIdException {

        String unknownReplyIds = "";
        boolean unknownReplyId = false;

        // parse serverReply message by message
        for (int i=0; i<messageReplyJSON.length(); i++) {

            // get id in case of exception, to be set in message
            Integer id = null;

            String methodName = null;
            JSONObject responseArgumentsJSON = null;
            Map<String, Object> responseArguments = null;
            Integer responseErrorCode = null;
            String responseErrorMessage = null;

            try {
                JSONObject messageJSON = messageReplyJSON.getJSONObject(i);

                // find corresponding message in messageGroup
                id = messageJSON.getInt("id");

                // Search if this message belongs to the current group
                boolean idFound = false;
                for (BBServerMessage message : messageGroup) {
                    // Ids are compared by value with equals. With duplicate ids in the group, only
                    // the first match is updated because of the break below. A later reply entry
                    // with the same id overwrites an earlier one.
                    if (message.getId().equals(id)) {
                        idFound = true;

                        // get response data
                        methodName = messageJSON.getString("method");
                        // getInt and getString throw JSONException when a key is missing. The
                        // catch below then marks this message with -4, since id is already known.
                        responseErrorCode = messageJSON.getInt("errorCode");
                        responseErrorMessage = messageJSON.getString("errorMessage");

                        // keep arguments out of reply if incorrect error code
                        if (responseErrorCode == BB_SERVER_ERROR_CODE.OK) {
                            // arguments are only required when errorCode is 0; for any other code
                            // they are ignored even if present.
                            responseArgumentsJSON = messageJSON.getJSONObject("arguments");
                        } else {
                            responseArgumentsJSON = null;
                        }

                        // if argument parsing is necessary
                        if (message.isParseResponse() && responseArgumentsJSON != null) {
                            responseArguments = BBJsonUtil.toMap(responseArgumentsJSON);

                        }

                        // load responses in message
                        try {
                            if (responseArgumentsJSON != null) {
                                // The raw arguments string is always stored when present, but the
                                // parsed map only when the message asks for parsing.
                                message.setResponseArgumentsString(responseArgumentsJSON.toString());

                                if (message.isParseResponse()) {
                                    message.setResponseArguments(responseArguments);
                                }
                            }
                            // Status 2 is set with the server's errorCode as is, so a non-zero
                            // server code still ends here with status 2.
                            message.setStatus(BB_SERVER_MESSAGE_STATUS.REPLY_RECEIVED);
                            message.setResponseErrorCode(responseErrorCode);
                            message.setResponseErrorMessage(responseErrorMessage);

                        } catch (BBServerMessageIncorrectArgumentTypeException e) {
                            // Argument was parsed but not the correct type. Set error to message, server communication will
                            // continue to work on the rest of the message group.
                            message.setStatus(BB_SERVER_MESSAGE_STATUS.FAILED);
                            message.setResponseErrorCode(BB_SERVER_ERROR_CODE.INCORRECT_PARAMETER_TYPE);
                            message.setResponseErrorMessage("BBServerMessageIncorrectArgumentTypeException: " + e.getMessage());
                        }

                        break;
                    }
                }
                // packet arrived with unknown id
                if (!idFound) {
                    unknownReplyId = true;
                    // methodName is only read for a matched id, so an unknown entry reads like
                    // "7(null), " in the exception text.
                    unknownReplyIds = unknownReplyIds + id + "(" + methodName + "), ";
                }

            } catch (JSONException e) {

                // if id specified and ID found, add exception to message
                if (id != null) {
                    // If the entry failed before its id was read, id is null and the entry is
                    // skipped without touching any message.
                    boolean idFound = false;
                    for (BBServerMessage message : messageGroup) {
                        if (message.getId().equals(id)) {
                            idFound = true;
                            // JSON exception, set error to message, server communication will continue to work on the rest of the message group.
                            message.setStatus(BB_SERVER_MESSAGE_STATUS.FAILED);
                            message.setResponseErrorCode(BB_SERVER_ERROR_CODE.JSON_EXCEPTION);
                            message.setResponseErrorMessage("JSONException: " + e.getMessage());

                            // no need to parse more
                            break;
                        }
                    }

                    if (!idFound) {
                        // packet arrived with unknown id
                        unknownReplyId = true;
                        unknownReplyIds = unknownReplyIds + id + "(" + methodName + "), ";
                    }
                }
            }
        }
        // throw exception with list of unknown ids
        if (unknownReplyId) {
            // This is thrown only after every reply entry was processed, so messages with known
            // ids are already updated.
            throw new BBUnknownReplyIdException("Unknown id(s) in JSON server reply: " + unknownReplyIds);
        }
    }



    ////////////////////////////////////////////////////////////////
    /////////////////// B A S I C   H T T P   P O S T //////////////
    ////////////////////////////////////////////////////////////////



    /**
     * Do basic HTTP post of a JSON string to a specific service url
     * @param serviceURL
     * @param messageGroupJSON
     * @param maxTimeout
     * @return the response
     */
    public static String doHttpPost(String serviceURL, String messageGroupJSON, int maxTimeout) throws IOException, JSONException, SocketTimeoutException, SocketException, BBConnectionIncorrectStatusCodeException {

        // declare connection items
        OutputStream os = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        String responseResult = null;
        URL url = null;
        String message = null;
        BufferedReader r = null;
        StringBuilder total = null;
        String line = null;

        try{
            //Connect
            url = new URL(serviceURL);
            message = messageGroupJSON;

            // disable Keep-alive
            System.setProperty("http.keepAlive", "false");
            System.setProperty("http.maxConnections", "1");

            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(maxTimeout);
            conn.setConnectTimeout(maxTimeout);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // specify the content length in order to avoid the HttpUrlConnection to first read the whole data in order to get the length
            conn.setFixedLengthStreamingMode(message.getBytes().length);

            conn.setRequestProperty("Content-Type", "application/raw;charset=utf-8");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            conn.setRequestProperty("connection","close");
            conn.setRequestProperty("Accept-Encoding", "");


            conn.connect();
            os = new BufferedOutputStream(conn.getOutputStream());
            // The body must be exactly the byte count declared to setFixedLengthStreamingMode, or
            // the request fails. Both use the same getBytes() call, so they agree. A character
            // count would differ for non-ASCII text: "é" is one char but two bytes in UTF-8.
            os.write(message.getBytes());
            os.flush();

            // A response code of 0 goes to the timeout handling. Any code other than 200,
            // including other 2xx codes, becomes BBConnectionIncorrectStatusCodeException.
            if (conn.getResponseCode() == 0) {
                throw new SocketTimeoutException();
            }
            if (conn.getResponseCode() != 200) {
                throw new BBConnectionIncorrectStatusCodeException("connection response code = " + conn.getResponseCode());
            }

            //Receive the response from the server
            is = conn.getInputStream();
            r = new BufferedReader(new InputStreamReader(is));
            total = new StringBuilder();
            // readLine drops line breaks, so a multi-line body is joined into one line without
            // separators.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            responseResult = total.toString();

        }
        finally {
            // close streams properly
            if (r != null) {
                try {
                    r.close();
                } catch (Exception e) {
                    BBLog.error(TAG, "Error while closing reader");
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    BBLog.error(TAG, "Error while closing inputstream");
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    BBLog.error(TAG, "Error while closing outputstream");
                }
            }

            // disconnect
            if (conn != null) {
                try {
                    conn.setConnectTimeout(1);
                    conn.setReadTimeout(1);
                } catch (Throwable e) {

                }
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    BBLog.error(TAG, "Error while disconnecting url connection ");
                }
            }

            // release pointers for gc
            os = null;
            is = null;
            conn = null;
            url = null;
            message = null;
            r = null;
            total = null;
            line = null;
            serviceURL = null;
            messageGroupJSON = null;
        }



        return responseResult;
    }




    ///////////////////////////////////////////////////
    ////////////////// F I L E   P O S T //////////////
    ///////////////////////////////////////////////////


    /**
     * Checks whether the message group to process is a file upload
     * @param messageGroup
     * @return wheter the message group to process is for a file upload or not
     */
    public boolean checkIsFileUpload(List<BBServerMessage> messageGroup) {

        // check if messageGroup to process is a file upload
        if (messageGroup != null && messageGroup.size() > 0 && messageGroup.get(0).isFileUpload()) {
            return true;
        }

        return false;
    }


    // Performs a file post to a specific service url
    public static String doHttpFileUploadPost(String serviceURL, String fileUri, String fileName, int messageId, int maxTimeout) throws IOException, JSONException, SocketTimeoutException, SocketException, BBConnectionIncorrectStatusCodeException {

        // Resolve path to file
        File file = new File(fileUri);

        // Check if file exists
        if (file == null || !file.exists())	{
            BBLog.error(TAG, "File does not exist: " + fileUri + "(" + fileName + ")");
            throw new IOException("File does not exist: " + fileUri + "(" + fileName + ")");
        }

        // Open file inputstream
        InputStream fileIs = BBFileSystem.readFileFromStorage(file);
        if (fileIs == null)	{
            BBLog.error(TAG, "File not found (file path = '" + file.getAbsolutePath()+ "')");
            throw new IOException("File not found (file path = '" + file.getAbsolutePath()+ "')");
        }

        // initiate post connection

        // declare connection items
        OutputStream os = null;
        String responseResult = null;
        InputStream is = null;

        HttpURLConnection conn = null;
        URL url = null;

        byte[] buffer = null;

        try{

            //Connect
            url = new URL(serviceURL);

            // disable Keep-alive
            System.setProperty("http.keepAlive", "false");
            System.setProperty("http.maxConnections", "1");


            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(maxTimeout);
            conn.setConnectTimeout(maxTimeout);
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // specify the content length in order to avoid the HttpUrlConnection to first read the whole data in order to get the length
            // (the length is cast to int, so very large files overflow)
            conn.setFixedLengthStreamingMode((int) file.length());
            conn.addRequestProperty("filename", fileName);
            conn.setRequestProperty("Content-Type", "application/binary");
            // Content-Length is also set here from the full long length, next to the int passed to
            // setFixedLengthStreamingMode.
            conn.setRequestProperty("Content-Length", "" + file.length());

            conn.setRequestProperty("connection","close");
            conn.setRequestProperty("Accept-Encoding", "");

            conn.connect();

            os = new DataOutputStream(conn.getOutputStream());

            // loop through all bytes in inputstream and write them to the connection
            int bufferSize = 1024;
            // The buffer is sized from available(), capped at 1024, and the loop ends once read
            // returns 0 or -1. Take a 2500-byte file whose stream reports all remaining bytes: the
            // chunks are 1024, 1024 and 452. Then available() is 0, read asks for 0 bytes and
            // returns 0.
            int bufflen = Math.min(fileIs.available(), bufferSize);
            buffer = new byte[bufflen];
            int len = fileIs.read(buffer, 0, bufflen);

            while (len > 0) {
                os.write(buffer, 0, len);
                bufflen = Math.min(fileIs.available(), bufferSize);
                len = fileIs.read(buffer, 0, bufflen);
            }

            os.flush();

            // The same rule as the JSON post: 0 is a timeout, anything but 200 is an incorrect
            // status code.
            if (conn.getResponseCode() == 0) {
                throw new SocketTimeoutException();
            }
            if (conn.getResponseCode() != 200) {
                throw new BBConnectionIncorrectStatusCodeException("connection response code = " + conn.getResponseCode());
            }


        }
        finally {

            // disconnect
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    BBLog.error(TAG, "Error while disconnecting url connection ");
                }

                try {
                    conn.getInputStream().close();
                } catch (IOException e) {}

                try {
                    conn.getOutputStream().close();
                } catch (IOException e) {}
            }


            // close streams properly

            if (fileIs != null) {
                try {
                    fileIs.close();
                } catch (Exception e) {
                    BBLog.error(TAG, "Error while closing file inputstream");
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    BBLog.error(TAG, "Error while closing outputstream");
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    BBLog.error(TAG, "Error while closing inputstream");
                }
            }


            // release pointers for gc
            os = null;
            is = null;
            conn = null;
            url = null;
            buffer = null;
            serviceURL = null;
            fileUri = null;
            fileName = null;
            file = null;

        }


        // build response message so the file post can be processed like other server messages
        // since the file post in this case is done synchronously, there is no need to get a response from the server
        return "[{\"id\":" + messageId + "," +
                "\"method\":\"" + "" +"\"," +
                "\"arguments\":{},\"errorCode\":" + 0 + ",\"errorMessage\":\"OK\"}]";


    }


    @Override
    public int getServiceProtocol() {
        return BB_SERVER_COMMUNICATON_PROTOCOL.HTTP_JSON;
    }

}

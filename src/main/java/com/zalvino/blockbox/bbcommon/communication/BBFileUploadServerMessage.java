package com.zalvino.blockbox.bbcommon.communication;

import com.zalvino.blockbox.bbcommon.communication.exceptions.BBServerMessageIncorrectArgumentTypeException;

import java.io.File;
import java.util.Map;

/**
 * The Class BBFileUploadServerMessage is a server message with a file
 * attachment.
 */
public class BBFileUploadServerMessage extends BBServerMessage {

	/** The file. */
	protected File mFile;

	/** The file name. */
	protected String mFileName;

	/**
	 * Overridden inherited constructor of {@link BBServerMessage} to prevent
	 * access.
	 */
	protected BBFileUploadServerMessage(String method, Map<String, Object> methodArguments, IBBServerMessageCallback callback, Integer priority,
			Boolean forceUngrouped) throws BBServerMessageIncorrectArgumentTypeException {
		// Passes all arguments to the parent unchanged, so the file and file name stay null until
		// set.
		super(method, methodArguments, callback, priority, forceUngrouped);
	}

	/**
	 * Instantiates a new file upload server message.
	 * 
	 * @param file
	 *            the file to upload
	 * @param callback
	 *            the callback when the delivery and the response is over
	 * @param priority
	 *            the priority of the request
	 */
	protected BBFileUploadServerMessage(File file, IBBServerMessageCallback callback, Integer priority)
			throws BBServerMessageIncorrectArgumentTypeException {
		// The empty method and null arguments mean the parent's type check has no map to inspect.
		// Forcing ungrouped keeps the upload out of any batch of pending messages.
		super("", null, callback, priority, true);
		this.mFile = file;
		// The server-side name defaults to the last path segment, so "/tmp/a/photo.jpg" becomes
		// "photo.jpg". A null file throws NullPointerException here, after the parent has already
		// assigned an id.
		this.mFileName = file.getName();
	}

	/**
	 * Instantiates a new file upload server message.
	 * 
	 * @param file
	 *            the file to upload
	 * @param fileName
	 *            the file name for the server-side file
	 * @param callback
	 *            the callback when the delivery and the response is over
	 * @param priority
	 *            the priority of the request
	 */
	protected BBFileUploadServerMessage(File file, String fileName, IBBServerMessageCallback callback, Integer priority)
			throws BBServerMessageIncorrectArgumentTypeException {
		// Same parent setup as the two-argument form: empty method, no arguments, always
		// ungrouped.
		super("", null, callback, priority, true);
		this.mFile = file;
		// The file name is stored as given and may differ from the local name. It is not checked
		// for null or empty.
		this.mFileName = fileName;
	}

	/**
	 * Factory method for initialization of a file upload message.
	 * 
	 * @param file
	 *            the file to upload
	 * @param callback
	 *            the callback when the delivery and the response is over
	 * @return BBFileUploadServerMessage
	 * @see {@link #initFileUploadServerMessage(File, IBBServerMessageCallback, Integer)}
	 * @see {@link #initFileUploadServerMessage(File, String, IBBServerMessageCallback)}
	 * @see {@link #initFileUploadServerMessage(File, String, IBBServerMessageCallback, Integer)}
	 */
	public static BBFileUploadServerMessage initFileUploadServerMessage(File file, IBBServerMessageCallback callback)
			throws BBServerMessageIncorrectArgumentTypeException {
		// A null priority is stored as is and only becomes 0 when getPriority() is first called.
		return initFileUploadServerMessage(file, callback, null);
	}

	/**
	 * Factory method for initialization of a file upload message.
	 * 
	 * @param file
	 *            the file to upload
	 * @param fileName
	 *            the file name for the server-side file
	 * @param callback
	 *            the callback when the delivery and the response is over
	 * @return BBFileUploadServerMessage
	 * @see {@link #initFileUploadServerMessage(File, String, IBBServerMessageCallback, Integer)}
	 * @see {@link #initFileUploadServerMessage(File, IBBServerMessageCallback)}
	 * @see {@link #initFileUploadServerMessage(File, IBBServerMessageCallback, Integer)}
	 */
	public static BBFileUploadServerMessage initFileUploadServerMessage(File file, String fileName, IBBServerMessageCallback callback)
			throws BBServerMessageIncorrectArgumentTypeException {
		// Leaves priority null, like the two-argument factory.
		return initFileUploadServerMessage(file, fileName, callback, null);
	}

	/**
	 * Factory method for initialization of a file upload server message.
	 * 
	 * @param file
	 *            the file
	 * @param callback
	 *            the callback
	 * @param priority
	 *            the priority
	 * @return the bB file upload server message
	 * @see {@link #initFileUploadServerMessage(File, String, IBBServerMessageCallback, Integer)}
	 * @see {@link #initFileUploadServerMessage(File, IBBServerMessageCallback)}
	 * @see {@link #initFileUploadServerMessage(File, String, IBBServerMessageCallback)}
	 */
	public static BBFileUploadServerMessage initFileUploadServerMessage(File file, IBBServerMessageCallback callback, Integer priority)
			throws BBServerMessageIncorrectArgumentTypeException {
		return new BBFileUploadServerMessage(file, callback, priority);
	}

	/**
	 * Factory method for initialization of a file upload server message.
	 * 
	 * @param file
	 *            the file to upload
	 * @param fileName
	 *            the file name for the server-side file
	 * @param callback
	 *            the callback when the delivery and the response is over
	 * @param priority
	 *            the priority of the request
	 * @return the bB file upload server message
	 * @see {@link #initFileUploadServerMessage(File, String, IBBServerMessageCallback)}
	 * @see {@link #initFileUploadServerMessage(File, IBBServerMessageCallback)}
	 * @see {@link #initFileUploadServerMessage(File, IBBServerMessageCallback, Integer)}
	 */
	public static BBFileUploadServerMessage initFileUploadServerMessage(File file, String fileName, IBBServerMessageCallback callback,
			Integer priority) throws BBServerMessageIncorrectArgumentTypeException {
		return new BBFileUploadServerMessage(file, fileName, callback, priority);
	}

	/**
	 * Gets the file.
	 * 
	 * @return the file
	 * @see {@link #setFile(File)}
	 */
	public File getFile() {
		return this.mFile;
	}

	/**
	 * Sets the file.
	 * 
	 * @param file
	 *            the file
	 * @see {@link #getFile()}
	 */
	public void setFile(File file) {
		// Changing the file does not update the file name, which keeps the value taken at
		// construction.
		this.mFile = file;
	}

	/**
	 * Gets the file name.
	 * 
	 * @return the file name
	 * @see {@link #setFileName(String)}
	 */
	public String getFileName() {
		return this.mFileName;
	}

	/**
	 * Sets the file name.
	 * 
	 * @param fileName
	 *            the file name
	 * @see {@link #getFileName()}
	 */
	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}

	/**
	 * Always true, so handlers can treat this message as a file transfer rather than an argument
	 * map.
	 */
	@Override
	public boolean isFileUpload() {
		return true;
	}

	/**
	 * Always false, whatever setParseResponse() stored, so the reply is read as plain text through
	 * getResponseArgumentsString().
	 */
	@Override
	public boolean isParseResponse() {
		return false;
	}

	/**
	 * Always true, whatever setForceUngrouped() stored, so an upload is never grouped with other
	 * messages.
	 */
	@Override
	public boolean isForceUngrouped() {
		return true;
	}

}

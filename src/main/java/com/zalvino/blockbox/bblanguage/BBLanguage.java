/*
 * Provides process-wide, static language support for a game: configuration and the active
 * translation map live in static fields, and each getter fills in a default the first time it
 * finds null. getGameLanguages and initLanguage both copy a bundled JSON file from assets into
 * internal storage through copyLanguageFile and parse it. If enabled and connected, they then ask
 * the language service whether the file's hash is current, blocking while they poll a callback,
 * and rewrite the file from the reply when the hash differs. initLanguage joins the mapping file
 * (key to language element) with the translation file (language element to text) into
 * mTranslationMapping, which getTranslation reads. setContext must be called before loading
 * anything.
 */
package com.zalvino.blockbox.bblanguage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.exceptions.BBServerMessageIncorrectArgumentTypeException;
import com.zalvino.blockbox.bbcommon.data.BBFileSystem;
import com.zalvino.blockbox.bbcommon.data.BBJsonUtil;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommunication.BBServerCommunicationHandler;
import com.zalvino.blockbox.bbcommunication.BB_SERVER_COMMUNICATON_PROTOCOL;
import com.zalvino.blockbox.bbcommunication.exceptions.BBUnknownServiceProtocolException;
import com.zalvino.blockbox.bblanguage.exceptions.BBElementNotFoundException;
import com.zalvino.blockbox.bblanguage.exceptions.BBGameLanguagesFileNotFoundException;
import com.zalvino.blockbox.bblanguage.exceptions.BBLanguageNotInitializedException;
import com.zalvino.blockbox.bblanguage.exceptions.BBMappingFileNotFoundException;
import com.zalvino.blockbox.bblanguage.exceptions.BBTranslationFileNotFoundException;
import com.zalvino.blockbox.bbsystem.BBApp;
import com.zalvino.blockbox.bbsystem.BBNetwork;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BBLanguage 
{	
	protected static final String TAG 							= 	BBLanguage.class.getSimpleName();
	
	/**
	 * Preferences file that records, per language file name, the app version for which that file
	 * was last copied from assets.
	 */
	protected static final String PREFS_NAME 					= 	"LanguagePrefsFile";
	/**
	 * Key prefix only: the full preference key is this plus the file name, e.g.
	 * "languageAppVersion" + "mapping_7.json".
	 */
	protected static final String PREFS_LANGUAGE_APP_VERSION 	= 	"languageAppVersion";
	
	/**
	 * For game 7 and language 2 the three prefixes give "mapping_7.json", "game_language_7.json"
	 * and "translation_7_2.json".
	 */
	protected static final String MAPPING_FILE_PREFIX 			= 	"mapping_";
	protected static final String GAME_LANGUAGE_FILE_PREFIX 	= 	"game_language_";
	protected static final String TRANSLATION_FILE_PREFIX 		= 	"translation_";
	protected static final String FILE_SUFFIX 					= 	".json";
	
	/**
	 * With a null context getGameLanguages and initLanguage throw, copyLanguageFile copies
	 * nothing, and no communication handler gets built.
	 */
	protected static Context 			mContext;
	/**
	 * The boxed fields below use null to mean unset; their getters store and return a default on
	 * first read.
	 */
	protected static Integer 			mGameId;
	protected static Integer 			mLanguageId;
	protected static Integer 			mDefaultLanguageId;
	
	/**
	 * Maps an element key to its translated text; getTranslation treats an empty map as not
	 * initialized.
	 */
	protected static Map<String,String> mTranslationMapping;
	
	protected static Boolean			mTestMode;
	
	protected static String				mFolderURI;
	
	protected static Boolean 			mServerCheckGameLanguagesEnabled;
	protected static Boolean 			mServerCheckMappingAndTranslationEnabled;
	
	protected static Boolean			mForceCopyJsonFiles;
	
	protected static String				mLanguageServiceURL;
	protected static Integer			mLanguageServiceProtocol;
	protected static Long				mLanguageServiceMaxTimeout;
	
	protected static String				mLanguageServiceMethodCheckMappingAndTranslation;
	protected static String				mLanguageServiceMethodCheckGameLanguages;
	
	protected static BBServerCommunicationHandler 	mServerCommunicationHandler;
	
	public static Context getContext() 
	{
		return mContext;
	}

	public static void setContext(Context context)
	{
		BBLanguage.mContext = context;
	}

	public static int getGameId() 
	{
		// With the default of -1, file names become e.g. "mapping_-1.json", so setGameId is
		// expected before loading.
		if (mGameId == null) { mGameId = -1; }
		return mGameId;
	}

	public static void setGameId(int gameId)
	{
		BBLanguage.mGameId = gameId;
	}
	
	public static int getLanguageId()
	{
		// Until initLanguage records a language, this reports the default language id (1 unless
		// set).
		if (mLanguageId == null) { mLanguageId = BBLanguage.getDefaultLanguageId(); }
		return mLanguageId;
	}
	
	/**
	 * Only initLanguage calls this, and only after the new translation map has been built.
	 */
	protected static void setLanguageId(int currentLanguageId)
	{
		BBLanguage.mLanguageId = currentLanguageId;
	}

	public static int getDefaultLanguageId() 
	{
		if (mDefaultLanguageId == null) { mDefaultLanguageId = 1; }
		return mDefaultLanguageId;
	}

	public static void setDefaultLanguageId(int defaultLanguageId)
	{
		BBLanguage.mDefaultLanguageId = defaultLanguageId;
	}

	public static Map<String, String> getTranslationMapping()
	{
		if (mTranslationMapping == null) { mTranslationMapping = new HashMap<String, String>(); }
		return mTranslationMapping;
	}

	public static void setTranslationMapping(Map<String, String> translationMapping) 
	{
		// Passing null is allowed; the getter then replaces it with a new empty map, which
		// getTranslation reports as not initialized.
		BBLanguage.mTranslationMapping = translationMapping;
	}

	public static boolean isTestMode() 
	{
		if (mTestMode == null) { mTestMode = false; }
		return mTestMode;
	}

	public static void setTestMode(boolean testMode) 
	{
		BBLanguage.mTestMode = testMode;
	}
	
	public static String getFolderURI() 
	{
		// The same relative folder name is used both as the assets subfolder and as the folder
		// under getFilesDir().
		if (mFolderURI == null) { mFolderURI = "language"; }
		return mFolderURI;
	}

	public static void setFolderURI(String folderURI) 
	{
		BBLanguage.mFolderURI = folderURI;
	}

	public static boolean isServerCheckGameLanguagesEnabled()
	{
		if (mServerCheckGameLanguagesEnabled == null) { mServerCheckGameLanguagesEnabled = true; }
		return mServerCheckGameLanguagesEnabled;
	}

	public static void setServerCheckGameLanguagesEnabled(boolean checkServerEnabled)
	{
		BBLanguage.mServerCheckGameLanguagesEnabled = checkServerEnabled;
	}
	
	public static boolean isServerCheckMappingAndTranslationEnabled()
	{
		if (mServerCheckMappingAndTranslationEnabled == null) { mServerCheckMappingAndTranslationEnabled = true; }
		return mServerCheckMappingAndTranslationEnabled;
	}

	public static void setServerCheckMappingAndTranslationEnabled(boolean checkServerEnabled)
	{
		BBLanguage.mServerCheckMappingAndTranslationEnabled = checkServerEnabled;
	}
	
	public static Boolean isForceCopyJsonFiles()
	{
		// Defaults to true, so copyLanguageFile recopies from assets on every call whatever app
		// version is stored.
		if (BBLanguage.mForceCopyJsonFiles == null) { BBLanguage.mForceCopyJsonFiles = true; }
		return BBLanguage.mForceCopyJsonFiles;
	}

	public static void setForceCopyJsonFiles(Boolean forceCopyJsonFiles)
	{
		BBLanguage.mForceCopyJsonFiles = forceCopyJsonFiles;
	}
	
	public static String getLanguageServiceURL()
	{
		if (mLanguageServiceURL == null) { mLanguageServiceURL = "http://203.0.113.10/BBLanguageService/BBLanguage.svc/handleMessages/"; }
		return mLanguageServiceURL;
	}

	public static void setLanguageServiceURL(String languageServiceURL)
	{
		BBLanguage.mLanguageServiceURL = languageServiceURL;
		// Stops and discards the cached handler so the next getServerCommunicationHandler call
		// builds one with the new URL.
		BBLanguage.setServerCommunicationHandler(null);
	}

	public static int getLanguageServiceProtocol()
	{
		if (mLanguageServiceProtocol == null) { mLanguageServiceProtocol = BB_SERVER_COMMUNICATON_PROTOCOL.HTTP_JSON; }
		return mLanguageServiceProtocol;
	}

	public static void setLanguageServiceProtocol(int languageServiceProtocol)
	{
		BBLanguage.mLanguageServiceProtocol = languageServiceProtocol;
		// Resets the handler for the same reason as the URL setter.
		BBLanguage.setServerCommunicationHandler(null);
	}
	
	public static long getLanguageServiceMaxTimeout()
	{
		// Milliseconds (two minutes); it is given to the handler and also bounds the polling loops
		// in getGameLanguages and initLanguage.
		if (mLanguageServiceMaxTimeout == null) { mLanguageServiceMaxTimeout = 120000L; }
		return mLanguageServiceMaxTimeout;
	}

	public static void setLanguageServiceMaxTimeout(long languageServiceTimeout)
	{
		BBLanguage.mLanguageServiceMaxTimeout = languageServiceTimeout;
		// The timeout is baked into the handler at creation, hence the reset.
		BBLanguage.setServerCommunicationHandler(null);
	}

	public static String getLanguageServiceMethodCheckMappingAndTranslation() 
	{
		if (mLanguageServiceMethodCheckMappingAndTranslation == null) { mLanguageServiceMethodCheckMappingAndTranslation = "checkTranslationHashes"; }
		return mLanguageServiceMethodCheckMappingAndTranslation;
	}

	public static void setLanguageServiceMethodCheckMappingAndTranslation(String languageServiceMethod)
	{
		// Method names are read when each message is built, so changing them needs no handler
		// reset.
		BBLanguage.mLanguageServiceMethodCheckMappingAndTranslation = languageServiceMethod;
	}
	
	public static String getLanguageServiceMethodCheckGameLanguages() 
	{
		if (mLanguageServiceMethodCheckGameLanguages == null) { mLanguageServiceMethodCheckGameLanguages = "checkGameLanguageHash"; }
		return mLanguageServiceMethodCheckGameLanguages;
	}

	public static void setLanguageServiceMethodCheckGameLanguages(String languageServiceMethod)
	{
		BBLanguage.mLanguageServiceMethodCheckGameLanguages = languageServiceMethod;
	}
	
	public static BBServerCommunicationHandler getServerCommunicationHandler() 
	{
		// Builds the handler lazily, only when a context exists; otherwise it returns whatever is
		// cached, which may be null.
		if (mServerCommunicationHandler == null && BBLanguage.getContext() != null)
		{
			try 
			{
				mServerCommunicationHandler = BBServerCommunicationHandler.initServerCommunicationHandler(
						BBLanguage.getLanguageServiceURL(), 
						BBLanguage.getLanguageServiceProtocol(),
						BBLanguage.getLanguageServiceMaxTimeout(),
						1,
						1, 
						BBLanguage.getContext());
			}
			catch (BBContextNotProvidedException bbcnpe)
			{
				// On failure the field stays null and the same construction is tried again on the
				// next call.
				BBLog.error(TAG, "Context not provided when initializing server communication handler", bbcnpe);
			}
		}
		return mServerCommunicationHandler;
	}
	
	protected static void setServerCommunicationHandler(BBServerCommunicationHandler serverCommunicationHandler)
	{
		// The previous handler is stopped before being replaced; passing null just stops and
		// clears it.
		if (BBLanguage.mServerCommunicationHandler != null)
		{
			BBLanguage.mServerCommunicationHandler.stop();
		}
		BBLanguage.mServerCommunicationHandler = serverCommunicationHandler;
	}
	
	/**
	 * Returns language id to name for the current game, read from "gameLanguage" in
	 * game_language_<gameId>.json, e.g. {"hash":"h1","gameLanguage":{"1":"English","2":"Dutch"}}
	 * gives {1=English, 2=Dutch}. It returns null if the file exists but yields no JSON string and
	 * throws BBGameLanguagesFileNotFoundException if it is absent. Malformed JSON or a missing
	 * "hash" or "gameLanguage" raises JSONException, and a non-numeric key raises
	 * NumberFormatException.
	 */
	@SuppressLint("UseSparseArrays")
	public static Map<Integer, String> getGameLanguages() throws BBGameLanguagesFileNotFoundException, JSONException 
	{
		// BBContextNotProvidedException is not in the throws clause, so it reaches callers as an
		// unchecked exception.
		if (BBLanguage.getContext() == null) { throw new BBContextNotProvidedException(); }
		
		// init the game language file name
		String gameLanguageFileName = BBLanguage.GAME_LANGUAGE_FILE_PREFIX + BBLanguage.getGameId() + BBLanguage.FILE_SUFFIX;
		
		// copy the game language file
		BBLanguage.copyLanguageFile(gameLanguageFileName);
		
		// get the game language file
		File gameLanguageFile = new File(BBLanguage.getContext().getFilesDir().getAbsolutePath() + "/" + BBLanguage.getFolderURI() + "/" + gameLanguageFileName);
		
		String strJson = null;
		
		// The copy result is ignored: a file already in internal storage from an earlier copy or
		// server update is used as is.
		if (gameLanguageFile.exists())
		{
			strJson = BBJsonUtil.readJsonFile(gameLanguageFile);
			
			if (strJson == null)
			{
				BBLog.error(TAG, "No json string could be retrieved from game language file");
				return null;
			}
			
			// retrieve the json object from the json string
			JSONObject jsonObj = new JSONObject(strJson);
			
			// get the hash from the json object
			String hash = jsonObj.getString("hash");
			
			// get to the game language part
			JSONObject jsonGameLanguage = jsonObj.getJSONObject("gameLanguage");
			
			// construct the game languages map
			Map<String, String> gameLanguagesStrings = BBJsonUtil.toStringMap(jsonGameLanguage);
			
			// The server is consulted only when checks are enabled and the network is connected;
			// otherwise the local file content is returned unchanged.
			if (BBLanguage.isServerCheckGameLanguagesEnabled() && BBNetwork.isConnected(BBLanguage.getContext()))
			{
				BBLanguageServerMessageCallback languageServerMessageCallback = new BBLanguageServerMessageCallback();
				
				try
				{
					// determine the arguments
					Map<String, Object> args = new HashMap<String, Object>();
					// The server compares this hash with its own to decide whether newer game
					// language data exists.
					args.put("gameID", BBLanguage.getGameId());
					args.put("hash", hash);
					
					// init the server message
					BBServerMessage message = BBServerMessage.initServerMessage(BBLanguage.getLanguageServiceMethodCheckGameLanguages(), args, languageServerMessageCallback);
					
					// start the server communication
					BBLanguage.getServerCommunicationHandler().start();
					
					// push the message and wait for a reply or the timeout
					long startRequest = new Date().getTime();
					BBLanguage.getServerCommunicationHandler().pushServerMessage(message);
					// Polls every 250 ms until a callback sets the success flag or the timeout
					// passes, so the calling thread blocks for up to getLanguageServiceMaxTimeout
					// milliseconds. On interruption the interrupt flag is restored and waiting
					// stops early.
					while (languageServerMessageCallback.getSuccessful() == null && (new Date().getTime() - startRequest) < BBLanguage.getLanguageServiceMaxTimeout())
					{
						try
						{
							Thread.sleep(250L);
						}
						catch (InterruptedException e)
						{
							BBLog.debug(TAG, 5, "thread interupted");
							Thread.currentThread().interrupt();
							break;
						}
					}
					
					// stop the service
					BBLanguage.getServerCommunicationHandler().stop();
					
					// check whether a response has been received
					if (languageServerMessageCallback.getServerReply() != null)
					{
						// parse the returned language data
						Map<String, Object> serverReply = languageServerMessageCallback.getServerReply();
						
						// check whether the hash is different in the reply
						String serverHash = (String) serverReply.get("hash");
						// A different hash, or none in the reply, means the reply's "gameLanguage"
						// replaces the local map, and the whole reply (hash plus data) is written
						// back so the next local read carries the new hash.
						if (!hash.equals(serverHash))
						{
							@SuppressWarnings("unchecked")
							Map<String, Object> newGameLanguages = (Map<String, Object>) serverReply.get("gameLanguage");
							gameLanguagesStrings = new HashMap<String, String>();
							for (String key : newGameLanguages.keySet())
							{
								gameLanguagesStrings.put(key, (String) newGameLanguages.get(key));
							}
							
							// write the retrieved hash and game languages to the file
							BBJsonUtil.writeJsonFile(gameLanguageFile, BBJsonUtil.toJSON(serverReply).toString());
						}
						else
						{
							BBLog.debug(TAG, 5, "hash of game languages on serverside is equal to clientside, so no need to write back");
						}
					}
					else
					{
						// A null reply covers timeout, failure, interruption and replies with a
						// non-zero error code, since the callback keeps no reply for those; the
						// local data is then returned.
						BBLog.debug(TAG, 5, "no response from server (either error or timeout)");
					}
				}
				catch (BBServerMessageIncorrectArgumentTypeException bbsmiate)
				{
					// These failures are only logged; the method still returns the data read from
					// the local file.
					BBLog.error(TAG, "Incorrect argument type while creating language server message", bbsmiate);
				}
				catch (BBUnknownServiceProtocolException bbuspe)
				{
					BBLog.error(TAG, "Unknown service protocol", bbuspe);
				}
			}
			else
			{
				BBLog.debug(TAG, 10, "Not checking game languages on server: " +
						"isServerCheckGameLanguagesEnabled = " + BBLanguage.isServerCheckGameLanguagesEnabled() + ", " +
						"isConnected = " + BBNetwork.isConnected(BBLanguage.getContext()));
			}
			
			// initialize the to-be-returned map
			Map<Integer, String> gameLanguages = new HashMap<Integer, String>();
			
			// convert the map of string->string to int->string
			for (String gameLanguageId : gameLanguagesStrings.keySet())
			{
				// JSON object keys are strings, so ids are parsed here; a key such as "2" becomes
				// the integer 2.
				gameLanguages.put(Integer.parseInt(gameLanguageId), gameLanguagesStrings.get(gameLanguageId));
			}
			
			// return the list of game languages
			return gameLanguages;
		}
		else
		{
			throw new BBGameLanguagesFileNotFoundException();
		}
	}

	/**
	 * Loads one language: copies and reads mapping_<gameId>.json ("hash",
	 * "elementsToLanguageElements") and translation_<gameId>_<languageId>.json ("hash",
	 * "elementsToTranslations"), lets the server refresh either one, then joins them into the
	 * translation map and records the language id. A missing or unreadable file throws before any
	 * state changes; malformed JSON or missing keys throw JSONException.
	 */
	@SuppressLint("UseSparseArrays")
	public static void initLanguage(int languageId) throws BBMappingFileNotFoundException, BBTranslationFileNotFoundException, JSONException
	{
		if (BBLanguage.getContext() == null) { throw new BBContextNotProvidedException(); }
		
		String mappingFileName = BBLanguage.MAPPING_FILE_PREFIX + BBLanguage.getGameId() + BBLanguage.FILE_SUFFIX;
		// The translation file depends on the language as well as the game, while one mapping file
		// serves all languages of the game.
		String translationFileName = BBLanguage.TRANSLATION_FILE_PREFIX + BBLanguage.getGameId() + "_" + languageId + BBLanguage.FILE_SUFFIX;
		
		// copy the mapping and translation file
		BBLanguage.copyLanguageFile(mappingFileName);
		// As in getGameLanguages, copy failures are ignored and any existing internal copy is
		// used.
		BBLanguage.copyLanguageFile(translationFileName);
		
		// get the mapping and translation files
		File mappingFile = new File(BBLanguage.getContext().getFilesDir().getAbsolutePath() + "/" + BBLanguage.getFolderURI() + "/" + mappingFileName);
		File translationFile = new File(BBLanguage.getContext().getFilesDir().getAbsolutePath() + "/" + BBLanguage.getFolderURI() + "/" + translationFileName);
		
		String mappingFileJsonString = null;
		
		// check whether the mapping file exists
		if (mappingFile.exists())
		{
			// read the mapping file
			mappingFileJsonString = BBJsonUtil.readJsonFile(mappingFile);
			
			// An unreadable mapping file is reported the same way as a missing one.
			if (mappingFileJsonString == null)
			{
				BBLog.error(TAG, "No json string could be retrieved from mapping file");
				throw new BBMappingFileNotFoundException();
			}
		}
		else
		{
			throw new BBMappingFileNotFoundException();
		}
		
		String translationFileJsonString = null;
		
		// check whether the translation file exists
		if (translationFile.exists())
		{
			// read the translation file
			translationFileJsonString = BBJsonUtil.readJsonFile(translationFile);
			
			// The translation file follows the same rule as the mapping file.
			if (translationFileJsonString == null)
			{
				BBLog.error(TAG, "No json string could be retrieved from translation file");
				throw new BBTranslationFileNotFoundException();
			}
		}
		else
		{
			throw new BBTranslationFileNotFoundException();
		}
		
		// create a mapping JSON object from the json mapping object
		JSONObject mappingJsonObject = new JSONObject(mappingFileJsonString);
		
		// get the hash from the json object
		String mappingHash = mappingJsonObject.getString("hash");
		
		// get to the mapping map
		JSONObject mappingElements = mappingJsonObject.getJSONObject("elementsToLanguageElements");
		
		// construct the mapping map
		Map<String, String> mappingStrings = BBJsonUtil.toStringMap(mappingElements);
		
		// create a translation JSON object from the json translation object
		JSONObject translationJsonObject = new JSONObject(translationFileJsonString);
		
		// get the hash from the json object
		String translationHash = translationJsonObject.getString("hash");
		
		// get to the translation map
		JSONObject translationElements = translationJsonObject.getJSONObject("elementsToTranslations");
		
		// construct the translation map
		Map<String, String> translationStrings = BBJsonUtil.toStringMap(translationElements);
		
		// One request checks both hashes; if the server is skipped or does not answer, both local
		// maps are used.
		if (BBLanguage.isServerCheckMappingAndTranslationEnabled() && BBNetwork.isConnected(BBLanguage.getContext()))
		{	
			BBLanguageServerMessageCallback languageServerMessageCallback = new BBLanguageServerMessageCallback();
			
			try
			{
				// determine the arguments
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("gameID", BBLanguage.getGameId());
				args.put("languageID", languageId); 
				args.put("mappingHash", mappingHash); 
				// Both hashes go in the same request so the server can report a change in either
				// file.
				args.put("translationHash", translationHash);
				
				// initialize the server message 
				BBServerMessage message = BBServerMessage.initServerMessage(BBLanguage.getLanguageServiceMethodCheckMappingAndTranslation(), args, languageServerMessageCallback);
				
				// start the server communication
				BBLanguage.getServerCommunicationHandler().start();
				
				// push the message and wait for a reply or the timeout
				long startRequest = new Date().getTime();
				BBLanguage.getServerCommunicationHandler().pushServerMessage(message);
				// Same blocking poll as in getGameLanguages: 250 ms steps, ended by a callback,
				// the timeout or an interrupt.
				while (languageServerMessageCallback.getSuccessful() == null && (new Date().getTime() - startRequest) < BBLanguage.getLanguageServiceMaxTimeout())
				{
					try 
					{
						Thread.sleep(250L);
					} 
					catch (InterruptedException e) 
					{
						BBLog.debug(TAG, 5, "thread interupted");
						Thread.currentThread().interrupt();
						break;
					}
				}
				
				// stop the service
				BBLanguage.getServerCommunicationHandler().stop();
				
				// check whether a response has been received
				if (languageServerMessageCallback.getServerReply() != null)
				{
					// parse the returned language data
					Map<String, Object> serverReply = languageServerMessageCallback.getServerReply();
					
					// check whether the hash is different in the reply
					String serverMappingHash = (String) ((Map<String, Object>)(serverReply.get("mapping"))).get("hash");
					// The reply carries separate "mapping" and "translation" objects, each with
					// its own hash, so each file is compared and rewritten independently; for
					// example a new translation hash with an unchanged mapping hash rewrites only
					// the translation file.
					if (!mappingHash.equals(serverMappingHash))
					{
						@SuppressWarnings("unchecked")
						Map<String, Object> newMappings = (Map<String, Object>) ((Map<String, Object>)(serverReply.get("mapping"))).get("elementsToLanguageElements");
						mappingStrings = new HashMap<String, String>();
						for (String key : newMappings.keySet())
						{
							mappingStrings.put(key, (String) newMappings.get(key));
						}
						
						// write the retrieved json string to the file
						BBJsonUtil.writeJsonFile(mappingFile, BBJsonUtil.toJSON((Map<String, Object>) serverReply.get("mapping")).toString());
					}
					else
					{
						BBLog.debug(TAG, 5, "hash of mapping on serverside is equal to clientside, so no need to write back");
					}
					
					// A null server hash also counts as different, which replaces the translation
					// map from the reply.
					String serverTranslationHash = (String) ((Map<String, Object>)(serverReply.get("translation"))).get("hash");
					if (!translationHash.equals(serverTranslationHash))
					{
						@SuppressWarnings("unchecked")
						Map<String, Object> newTranslations = (Map<String, Object>) ((Map<String, Object>)(serverReply.get("translation"))).get("elementsToTranslations");
						translationStrings = new HashMap<String, String>();
						for (String key : newTranslations.keySet())
						{
							translationStrings.put(key, (String) newTranslations.get(key));
						}
						
						// write the retrieved json string to the file
						BBJsonUtil.writeJsonFile(translationFile, BBJsonUtil.toJSON((Map<String, Object>) serverReply.get("translation")).toString());
					}
					else
					{
						BBLog.debug(TAG, 5, "hash of mapping on serverside is equal to clientside, so no need to write back");
					}
				}
				else
				{
					BBLog.debug(TAG, 5, "no response from server (either error or timeout)");
				}
			}
			catch (BBServerMessageIncorrectArgumentTypeException bbsmiate)
			{
				BBLog.error(TAG, "Incorrect argument type while creating language server message", bbsmiate);
			}
			catch (BBUnknownServiceProtocolException bbuspe)
			{
				BBLog.error(TAG, "Unknown service protocol", bbuspe);
			}
		}
		else
		{
			BBLog.debug(TAG, 10, "Not checking mapping and translation on server: " +
					"isServerCheckMappingAndTranslationEnabled = " + BBLanguage.isServerCheckMappingAndTranslationEnabled() + ", " +
					"isConnected = " + BBNetwork.isConnected(BBLanguage.getContext()));
		}
		
		// The map is rebuilt from scratch so keys from a previously loaded language do not remain.
		// For each mapping key the mapped language element is looked up in the translations:
		// mapping {"btn_start":"start"} with translations {"start":"Begin"} gives
		// {"btn_start":"Begin"}. Keys whose element has no translation are dropped, so
		// getTranslation later throws BBElementNotFoundException for them.
		BBLanguage.setTranslationMapping(new HashMap<String, String>());

		String translation = null;
		for (String mappingKey : mappingStrings.keySet())
		{
			translation = translationStrings.get(mappingStrings.get(mappingKey));
			if (translation != null) { BBLanguage.getTranslationMapping().put(mappingKey, translation); }
		}
		
		// set the current language id
		BBLanguage.setLanguageId(languageId);
	}

	/**
	 * Looks up a key in the map built by initLanguage. An empty map throws
	 * BBLanguageNotInitializedException, which also happens when a loaded language produced no
	 * joined entries.
	 */
	public static String getTranslation(String translationKey) throws BBLanguageNotInitializedException, BBElementNotFoundException 
	{
		// check whether the language functionalities are properly initialized
		if (BBLanguage.getTranslationMapping().size() == 0) { throw new BBLanguageNotInitializedException(); }
		
		// check whether the translation map contains the requested translation key
		if (!BBLanguage.getTranslationMapping().containsKey(translationKey)) { throw new BBElementNotFoundException(); }
		
		// Test mode prefixes the key so untranslated or wrongly mapped spots are visible on
		// screen, e.g. "btn_start_Begin".
		if (BBLanguage.isTestMode())
		{
			return translationKey + "_" + BBLanguage.getTranslationMapping().get(translationKey);
		}
		else
		{
			return BBLanguage.getTranslationMapping().get(translationKey);
		}		
	}
	
	/**
	 * Copies an asset file from the language folder to the same folder in internal storage when
	 * the stored app version for that file differs from the current one or forced copying is on.
	 * Returns true only if a copy was attempted and succeeded; skipped copies, failed copies and a
	 * missing context all return false.
	 */
	protected static boolean copyLanguageFile(String fileName)
	{	
		boolean successful = false;
		
		if (BBLanguage.getContext() != null)
		{			
			// If getVersion throws, the version stays "", which equals the preference default: a
			// file never copied before is then not copied unless forced.
			String currentAppVersion = "";
			try
			{
				currentAppVersion = BBApp.getVersion(BBLanguage.getContext());
			}
			catch (BBContextNotProvidedException bbcnpe)
			{
				BBLog.error(TAG, "Context not provided", bbcnpe);
			}
			
			// initialize the specific preferences
			SharedPreferences settings = BBLanguage.getContext().getSharedPreferences(PREFS_NAME, 0);
			
			// retrieve the version of the app for which language files have been copied from assets folder
			String languageAppVersion = settings.getString(PREFS_LANGUAGE_APP_VERSION + fileName, "");
			
			// check to see if it's the same as the current version
			if (!currentAppVersion.equals(languageAppVersion) || BBLanguage.isForceCopyJsonFiles())
			{
				// copy the file
				successful = (BBFileSystem.copyAssetsFileToInternalStorage(fileName, 
						BBLanguage.getFolderURI(), BBLanguage.getFolderURI(), BBLanguage.getContext()) != null);
				
				// update the shared prefs record of app version
				if (successful)
				{
					// The version is recorded only after a successful copy, so a failed copy is
					// retried on the next call.
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(PREFS_LANGUAGE_APP_VERSION + fileName, currentAppVersion);
					// commit writes synchronously, so the record is stored before the method
					// returns.
					editor.commit();
				}
			}
			else
			{
				BBLog.debug(TAG, 3, "not copying language files from assets folder because versions are the same");
			}	
		}
		else
		{
			BBLog.error(TAG, "Context not provided");
		}
		
		return successful;
	}
}

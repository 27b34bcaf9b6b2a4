/*
 * Checks BBLanguage's list of game languages and its translations: first from the bundled assets
 * alone, then updated from a running GameServer, and finally kept from the assets when the server
 * answers with an error. BBLanguage keeps its settings in static fields, so reset() nulls them all
 * after each test and no test sees another's URL, game or mapping.
 */
package com.zalvino.blockbox.bblanguage;

import static org.junit.Assert.assertEquals;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BBLanguageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void reset() {
		// Every static field that a test sets is cleared here; a field set in a test but left out
		// here would leak into the next test.
		BBLanguage.setLanguageServiceURL(null);
		BBLanguage.mLanguageServiceMaxTimeout = null;
		BBLanguage.mGameId = null;
		BBLanguage.mLanguageId = null;
		BBLanguage.mTranslationMapping = null;
		BBLanguage.mServerCheckGameLanguagesEnabled = null;
		BBLanguage.mServerCheckMappingAndTranslationEnabled = null;
	}

	@Test
	public void translationsComeFromAssetsAndUpdateFromTheServer() throws Exception {
		BBLanguage.setLanguageServiceMaxTimeout(10000);
		BBLanguage.setGameId(1);
		// With both server checks off and no URL set, the results come from the assets alone: two
		// languages, and "Los" for German.
		BBLanguage.setServerCheckGameLanguagesEnabled(false);
		BBLanguage.setServerCheckMappingAndTranslationEnabled(false);
		assertEquals(Map.of(1, "English", 2, "Deutsch"), BBLanguage.getGameLanguages());
		BBLanguage.initLanguage(2);
		assertEquals("Los", BBLanguage.getTranslation("menu.start"));

		// the stand-in's data folder holds a changed set for game 1
		GameServer server = new GameServer(0, new File("stubs/gameserver/data"));
		server.start();
		try {
			BBLanguage.setLanguageServiceURL(server.getUrl());
			BBLanguage.setServerCheckGameLanguagesEnabled(true);
			BBLanguage.setServerCheckMappingAndTranslationEnabled(true);
			assertEquals(Map.of(1, "English", 2, "Deutsch", 3, "Nederlands"), BBLanguage.getGameLanguages());
			// Loaded while the server runs; the assertions after stop() show that the fetched
			// mapping stays in memory, replacing "Los" with "Starten" and adding menu.stop.
			BBLanguage.initLanguage(2);
		} finally {
			server.stop();
		}
		assertEquals(2, BBLanguage.getLanguageId());
		assertEquals("Starten", BBLanguage.getTranslation("menu.start"));
		assertEquals("Halt", BBLanguage.getTranslation("menu.stop"));
	}

	@Test
	public void anErrorReplyKeepsTheLanguagesOfTheAssets() throws Exception {
		BBLanguage.setLanguageServiceMaxTimeout(10000);
		BBLanguage.setGameId(1);
		// a data folder without language files: the server answers with an error code
		GameServer server = new GameServer(0, folder.getRoot());
		server.start();
		try {
			BBLanguage.setLanguageServiceURL(server.getUrl());
			assertEquals(Map.of(1, "English", 2, "Deutsch"), BBLanguage.getGameLanguages());
		} finally {
			server.stop();
		}
	}
}

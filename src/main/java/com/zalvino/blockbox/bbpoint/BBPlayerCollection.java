/*
 * Holds a set of players and tracks which one is the current player, updating that on each add,
 * remove or bulk replace. The current player is also written to a static field shared by all
 * collections, so there the most recent setCurrentPlayer call on any instance wins. Type queries
 * read each player's type set and either filter by one code or intersect the results for several
 * codes.
 */
package com.zalvino.blockbox.bbpoint;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.util.HashSet;
import java.util.Set;

public class BBPlayerCollection {
	protected static final String TAG = BBPlayerCollection.class.getSimpleName();
	
	
	protected Set<BBPlayer> mPlayerCollection;
	protected BBPlayer mCurrentPlayer;
	// current player kept statically so it can be reached without an instance of the collection
	protected static BBPlayer mCurrentPlayerStatic;
	
	protected BBPlayerCollection() {}

	public static BBPlayerCollection initPlayerCollection() {
		BBLog.debug(TAG, 10, "initPoint called");
		return new BBPlayerCollection();
	}
	
	public Set<BBPlayer> getPlayerCollection() {
		if (mPlayerCollection==null) {
			mPlayerCollection = new HashSet<BBPlayer>();
		}
		return mPlayerCollection;
	}
	
	protected void setPlayerCollection(Set<BBPlayer> playerCollection) {
		mPlayerCollection = playerCollection;
		for (BBPlayer player : mPlayerCollection) {
			// When several players are marked current, the one the set iterates last ends up as
			// current player.
			if (player.isCurrentPlayer()) setCurrentPlayer(player);
		}
	}
	
	public static BBPlayer getCurrentPlayerStatic() {
		return mCurrentPlayerStatic;
	}

	public BBPlayer getCurrentPlayer() {
		return mCurrentPlayer;
	}
	
	protected void setCurrentPlayer(BBPlayer currentPlayer) {
		mCurrentPlayer = currentPlayer;
		mCurrentPlayerStatic = currentPlayer;
	}
	
	public void addPlayer(BBPlayer player) {
		Set<BBPlayer> playerCollection = getPlayerCollection();
		playerCollection.add(player);
		if (player.isCurrentPlayer()) {
			setCurrentPlayer(player);
		}
	}
	
	public void removePlayer(BBPlayer player) {
		Set<BBPlayer> playerCollection = getPlayerCollection();
		playerCollection.remove(player);
		// Identity comparison: only removing the exact current-player object clears the current
		// player, both on the instance and in the static field.
		if (player==getCurrentPlayer()) {
			setCurrentPlayer(null);
		}
	}
	
	public BBPlayer createPlayer(boolean currentPlayer, String playerId, Set<Integer> playerTypeSet) {
		BBPlayer newPlayer = BBPlayer.initPlayer(currentPlayer, playerId, playerTypeSet);
		addPlayer(newPlayer);
		return newPlayer;
	}
	
	public Set<BBPlayer> getPlayersOfType(int playerType) {
		Set<BBPlayer> playersOfType = new HashSet<BBPlayer>();
		for (BBPlayer player : getPlayerCollection()) {
			Set<Integer> playerTypeSet = player.getPlayerTypeSet();
			if (playerTypeSet.contains(playerType)) playersOfType.add(player);
		}
		return playersOfType;
	}
	
	public Set<BBPlayer> getPlayersOfType(Set<Integer> playerTypeSet) {
		Set<BBPlayer> playersOfTypes = new HashSet<BBPlayer>();		
		boolean firstSet = false;
		for (Integer playerType : playerTypeSet) {
			// Each lookup returns a new set, so the first can be kept and narrowed with retainAll;
			// e.g. A {0,5} and B {1,5} queried with {1,5} gives {B}. An empty type set returns an
			// empty result.
			Set<BBPlayer> players = getPlayersOfType(playerType.intValue());
			if (!firstSet) {
				playersOfTypes = players;
			}
			else {
				playersOfTypes.retainAll(players);
			}			
			firstSet = true;
		}
		return playersOfTypes;
	}
}

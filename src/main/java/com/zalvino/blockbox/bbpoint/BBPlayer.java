/*
 * A point whose type is fixed at creation as current player (0) or other player (1), plus a set of
 * integer player types used to group players. The set is created lazily and seeded with the
 * player's own type code, so lookups by 0 or 1 find the player unless that code is removed later
 * through removePlayerType.
 */
package com.zalvino.blockbox.bbpoint;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.util.HashSet;
import java.util.Set;

public class BBPlayer extends BBPoint {
	protected static final String TAG = BBPlayer.class.getSimpleName();
	protected Set<Integer> mPlayerTypeSet;
	
	protected BBPlayer(Boolean currentPlayer, String id, Set<Integer> playerTypeSet){
		// Null and false both give PLAYER, so initPlayer() with no arguments yields an
		// other-player point whose id reads as "-1".
		if ((currentPlayer!=null) && (currentPlayer==true)) mType = BB_POINT_TYPE.CURRENT_PLAYER;
		else mType = BB_POINT_TYPE.PLAYER;
		mId = id;
		mPlayerTypeSet = playerTypeSet;
	}
	
	public static BBPlayer initPlayer() {
		BBLog.debug(TAG, 10, "initPlayer called");
		return new BBPlayer(null, null, null);
	}

	public static BBPlayer initPlayer(boolean currentPlayer, String id, Set<Integer> playerTypeSet) {
		BBLog.debug(TAG, 10, "initPlayer called");
		return new BBPlayer(currentPlayer, id, playerTypeSet);
	}
	
	public boolean isCurrentPlayer(){
		if (getType()==BB_POINT_TYPE.CURRENT_PLAYER) return true;
		else return false;
	}

	public Set<Integer> getPlayerTypeSet() {
		if (mPlayerTypeSet==null) {
			mPlayerTypeSet = new HashSet<Integer>();
			// player type 0 marks the current player, 1 any other player
			if (isCurrentPlayer()) mPlayerTypeSet.add(BB_POINT_TYPE.CURRENT_PLAYER);
			else mPlayerTypeSet.add(BB_POINT_TYPE.PLAYER);
		}
		return mPlayerTypeSet;
	}

	public void setPlayerTypeSet(Set<Integer> playerTypeSet) {
		mPlayerTypeSet = playerTypeSet;
		// The passed set itself gets the own type code added, so the caller's set must be non-null
		// and modifiable, and the caller sees the change.
		if (isCurrentPlayer()) mPlayerTypeSet.add(BB_POINT_TYPE.CURRENT_PLAYER);
		else mPlayerTypeSet.add(BB_POINT_TYPE.PLAYER);
	}
	
	public void addPlayerType(Integer playerType){
		Set<Integer> playerTypeSet = getPlayerTypeSet();		
		playerTypeSet.add(playerType);
	}
	
	public void removePlayerType(Integer playerType){
		Set<Integer> playerTypeSet = getPlayerTypeSet();		
		playerTypeSet.remove(playerType);		
	}
}

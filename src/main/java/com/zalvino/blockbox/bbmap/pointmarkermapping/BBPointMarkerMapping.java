package com.zalvino.blockbox.bbmap.pointmarkermapping;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbmap.BBMarker;
import com.zalvino.blockbox.bbmap.BBMarkerIcon;
import com.zalvino.blockbox.bbpoint.BBPlayer;
import com.zalvino.blockbox.bbpoint.BBPoint;
import com.zalvino.blockbox.bbpoint.BB_POINT_TYPE;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static registry of point-to-marker rules. applyMapping uses the first rule, in comparator order,
 * whose conditions all hold for a point.
 */
public class BBPointMarkerMapping {
	
	protected final static String TAG = BBPointMarkerMapping.class.getSimpleName();
	
	/** Structure used to store mapping rules	 */	 
	protected static TreeSet<BBPointMarkerMappingRule> mMappingRules = null;

	/** Comparator used to sort the rules by priority	 */
	protected static Comparator<BBPointMarkerMappingRule> mPriorityComparator = null;

	/**
	 * Retrieves the TreeSet used to store the mapping rules
	 * @return The TreeSet storing the mapping rules
	 */
	public static TreeSet<BBPointMarkerMappingRule> getMappingRules() {
		// Built on first use with whatever comparator is current then.
		if(mMappingRules == null) {
			initMappingRulesTreeSet();
		}
		return mMappingRules;
	}

	protected static void setMappingRules(TreeSet<BBPointMarkerMappingRule> mappingRules) {
		mMappingRules = mappingRules;
	}
	
	/**
	 * Method used to retrieve the current comparator used to sort the rules inside the TreeSet
	 * Default one is BBPointMarkerMappingRuleDefaultComparator
	 * @return The comparator to be used to sort the mapping rules inside the TreeSet
	 */
	public static Comparator<BBPointMarkerMappingRule> getPriorityComparator() {
		if(mPriorityComparator == null) {
			mPriorityComparator = new BBPointMarkerMappingRuleDefaultComparator();
		}
		return mPriorityComparator;
	}

	/**
	 * Set the comparator to be used to sort the mapping rules inside the TreeSet
	 * @param priorityComparator
	 */
	public static void setPriorityComparator(final Comparator<BBPointMarkerMappingRule> priorityComparator) {
		// Replacing the comparator rebuilds the set so existing rules are re-sorted under it.
		// Rules the new comparator treats as equal merge into one.
		mPriorityComparator = priorityComparator;
		initMappingRulesTreeSet();
	}
	
	private static void initMappingRulesTreeSet() {
		BBLog.debug(TAG, 10, "initMappingRulesTreeSet called");
		
		// copy any previously set mapping rule in this temporary variable
		final TreeSet<BBPointMarkerMappingRule> existingRules = new TreeSet<BBPointMarkerMappingRule>(getPriorityComparator());
		if(mMappingRules != null) {
			existingRules.addAll(mMappingRules);
		}
		
		// initialise the TreeSet with the current priority comparator
		mMappingRules = new TreeSet<BBPointMarkerMappingRule>(getPriorityComparator());
		
		// repopulate it with any existing rule
		mMappingRules.addAll(existingRules);		
	}
	
	/**
	 * Adds a new rule to the TreeSet
	 * @param rule
	 */
	public static void addRule(BBPointMarkerMappingRule rule) {
		BBLog.debug(TAG, 10, "addRule called");
		
		final TreeSet<BBPointMarkerMappingRule> mappingRules = getMappingRules();
		// A rule's point type and condition maps must not change while it is in the set, because
		// its position is fixed on insertion.
		mappingRules.add(rule);
		BBLog.debug(TAG, 3, "mappingRules.size = " + mappingRules.size());
	}
	
	/**
	 * Removes a rule from the TreeSet
	 * @param rule
	 */
	public static void removeRule(BBPointMarkerMappingRule rule) {
		BBLog.debug(TAG, 10, "removeRule called");
		
		final TreeSet<BBPointMarkerMappingRule> mappingRules = getMappingRules();
		mappingRules.remove(rule);
	}
		
	/**
	 * Finds the first rule in the TreeSet of rules that is able to match the BBPoint point
	 * If a rule is found, then the marker is changed accordingly
	 * @param point The BBPoint to try to match
	 * @param currentPlayer The BBPlayer to try to match
	 * @param marker The BBMarker that is changed if a corresponding rule is found
	 * @return true if a matching rule is found, false otherwise
	 */
	public static boolean applyMapping(BBPoint point, BBPlayer currentPlayer, BBMarker marker) {
		BBLog.debug(TAG, 10, "applyMapping called");
		
		// point must not be null.
		final int pointType = point.getType();
		
		// Without a player this set is empty, so any condition map keyed by 0 can never hold.
		Set<Integer> playerTypes = null;
		if(currentPlayer != null) {
			playerTypes = currentPlayer.getPlayerTypeSet();
		} else {
			playerTypes = new HashSet<Integer>();
		}
		
		BBPointMarkerMappingRule ruleThatApplies = null;
		
		final Iterator<BBPointMarkerMappingRule> it = getMappingRules().iterator();
		
		// Stops at the first matching rule. The default comparator puts rules with more conditions
		// first, so the most specific match wins.
		while(it.hasNext() && ruleThatApplies == null) {
		
			final BBPointMarkerMappingRule rule = it.next();
			boolean applies = false;

			// A null point type matches any point.
			if(rule.getPointType() == null || (rule.getPointType().intValue() == pointType)) {
				applies = true;
			}
			
			if(applies) {
				// An empty map puts no condition on the point.
				if(rule.getPointTriggerableFor().size()>0) {
					
					applies = true; // starting point: we assume the rule applies and then check it point by point
					
					// A key of 0 switches to current-player mode: every key must be one of the
					// player's types, and its value is then compared with the point's state for
					// that type.
					boolean forCurrentPlayer = rule.getPointTriggerableFor().containsKey(BB_POINT_TYPE.CURRENT_PLAYER);
					
					final Iterator<Map.Entry<Integer, Boolean>> itPointTriggerableFor =  rule.getPointTriggerableFor().entrySet().iterator();
					while(itPointTriggerableFor.hasNext()) {
						
						final Map.Entry<Integer, Boolean> entry = itPointTriggerableFor.next();						
						if(!forCurrentPlayer) {

							// we need to check over all the players
							if(!(entry.getValue().equals(point.isTriggerableFor((entry.getKey()))))) {
								applies = false;
								break;
							}
							
						} else {
							// we only need to check over those related to the current player
							
							if(!playerTypes.contains(entry.getKey())) {
								applies = false;
								break;
							}
							
							// With point type 0, the entry keyed 0 only selects this mode and its
							// value is never compared.
							if(((rule.getPointType() == null) || (rule.getPointType().intValue() == 0)) && (entry.getKey().intValue() != BB_POINT_TYPE.CURRENT_PLAYER)) {
								
								// any point type: check the value for every player type other than 0
								if(!(entry.getValue().equals(point.isTriggerableFor((entry.getKey()))))) {
									applies = false;
									break;
								}
								
							} else if((rule.getPointType() != null) && (rule.getPointType().intValue() != 0)) {
								// specific point type: check the value for every player type
								if(!(entry.getValue().equals(point.isTriggerableFor((entry.getKey()))))) {
									applies = false;
									break;
								}
							}
						}
					}


				} else {
					applies = true;
				}
			}
			
			if(applies) {
				// Same checks as for the triggerable map, against the triggered state.
				if(rule.getPointTriggeredFor().size()>0) {
					
					applies = true; // starting point: we assume the rule applies and then check it point by point
					
					boolean forCurrentPlayer = rule.getPointTriggeredFor().containsKey(BB_POINT_TYPE.CURRENT_PLAYER);

					final Iterator<Map.Entry<Integer, Boolean>> itPointTriggeredFor =  rule.getPointTriggeredFor().entrySet().iterator();
					while(itPointTriggeredFor.hasNext()) {
						
						final Map.Entry<Integer, Boolean> entry = itPointTriggeredFor.next();
						
						if(!forCurrentPlayer) {

							// we need to check over all the players
							if(!(entry.getValue().equals(point.isTriggeredFor((entry.getKey()))))) {
								applies = false;
								break;
							}
							
						} else {
							// we only need to check over those related to the current player
							
							if(!playerTypes.contains(entry.getKey())) {
								applies = false;
								break;
							}
							
							if(((rule.getPointType() == null) || (rule.getPointType().intValue() == 0)) && (entry.getKey().intValue() != BB_POINT_TYPE.CURRENT_PLAYER)) {
								
								// any point type: check the value for every player type other than 0
								if(!(entry.getValue().equals(point.isTriggeredFor((entry.getKey()))))) {
									applies = false;
									break;
								}
								
							} else if((rule.getPointType() != null) && (rule.getPointType().intValue() != 0)) {
								// specific point type: check the value for every player type
								if(!(entry.getValue().equals(point.isTriggeredFor((entry.getKey()))))) {
									applies = false;
									break;
								}
							}
						}
					}

				} else {
					applies = true;
				}
			}
			
			if(applies) {
				// Same checks again, against the activated state.
				if(rule.getPointActivatedFor().size()>0) {
					
					applies = true; // starting point: we assume the rule applies and then check it point by point
					
					boolean forCurrentPlayer = rule.getPointActivatedFor().containsKey(BB_POINT_TYPE.CURRENT_PLAYER);
					
					final Iterator<Map.Entry<Integer, Boolean>> itPointActivatedFor =  rule.getPointActivatedFor().entrySet().iterator();
					while(itPointActivatedFor.hasNext()) {
						
						final Map.Entry<Integer, Boolean> entry = itPointActivatedFor.next();

						if(!forCurrentPlayer) {

							// we need to check over all the players
							if(!(entry.getValue().equals(point.isActivatedFor((entry.getKey()))))) {
								applies = false;
								break;
							}
							
						} else {
							// we only need to check over those related to the current player
							
							if(!playerTypes.contains(entry.getKey())) {
								applies = false;
								break;
							}
							
							if(((rule.getPointType() == null) || (rule.getPointType().intValue() == 0)) && (entry.getKey().intValue() != BB_POINT_TYPE.CURRENT_PLAYER)) {
								
								// any point type: check the value for every player type other than 0
								if(!(entry.getValue().equals(point.isActivatedFor((entry.getKey()))))) {
									applies = false;
									break;
								}
								
							} else if((rule.getPointType() != null) && (rule.getPointType().intValue() != 0)) {
								// specific point type: check the value for every player type
								if(!(entry.getValue().equals(point.isActivatedFor((entry.getKey()))))) {
									applies = false;
									break;
								}
							}
						}
					}

				} else {
					applies = true;
				}
			}
			
			if(applies) {
				ruleThatApplies = rule;
			}

		}

		// Marker settings come from the rule's getters, which fill unset values with defaults.
		if(ruleThatApplies != null) {
			BBLog.info(TAG, 5, "mapping rule found");
			marker.setZIndex(ruleThatApplies.getMarkerZIndex());
			marker.setVisible(ruleThatApplies.getMarkerVisible());
			marker.setClickable(ruleThatApplies.getMarkerClickable());
			
			final BBMarkerIcon markerIcon = BBMarkerIcon.initMarkerIcon(ruleThatApplies.getMarkerIconBitmap(),
					ruleThatApplies.getMarkerIconHeight(),
					ruleThatApplies.getMarkerIconWidth(),
					ruleThatApplies.getMarkerAnchorPoint()
					);
			marker.setMarkerIcon(markerIcon);
			
			return true;
		}
		
		return false;
	}

}

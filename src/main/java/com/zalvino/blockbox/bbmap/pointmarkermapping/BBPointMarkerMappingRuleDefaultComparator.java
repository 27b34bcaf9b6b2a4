/*
 * Orders mapping rules for the TreeSet in BBPointMarkerMapping, whose applyMapping stops at the
 * first matching rule, so rules that sort first win. More conditions come first, then a rule with
 * a point type before one without, then larger triggerable, triggered and activated maps in turn.
 */
package com.zalvino.blockbox.bbmap.pointmarkermapping;

import java.util.Comparator;
import java.util.TreeMap;

public class BBPointMarkerMappingRuleDefaultComparator implements Comparator<BBPointMarkerMappingRule> {

	public BBPointMarkerMappingRuleDefaultComparator() {
	}

	@Override
	public int compare(BBPointMarkerMappingRule lhs, BBPointMarkerMappingRule rhs) {
		
		boolean equal = true;
		
		if(lhs.getNumberOfMappingFieldsSet() > rhs.getNumberOfMappingFieldsSet()) return -1;
		if(lhs.getNumberOfMappingFieldsSet() < rhs.getNumberOfMappingFieldsSet()) return 1;
		
		if(lhs.getPointType() != null && rhs.getPointType() == null) return -1;
		if(lhs.getPointType() == null && rhs.getPointType() != null) return 1;
		// Differing types do not decide the order here; they only rule out returning 0.
		if(lhs.getPointType() != null && !lhs.getPointType().equals(rhs.getPointType())) {
			equal = false;
		}
		
		if(lhs.getPointTriggerableFor().size() > rhs.getPointTriggerableFor().size()) return -1;
		if(lhs.getPointTriggerableFor().size() < rhs.getPointTriggerableFor().size()) return 1;
		if(!lhs.getPointTriggerableFor().entrySet().containsAll(rhs.getPointTriggerableFor().entrySet())) {
			equal = false;
		}
		
		if(lhs.getPointTriggeredFor().size() > rhs.getPointTriggeredFor().size()) return -1;
		if(lhs.getPointTriggeredFor().size() < rhs.getPointTriggeredFor().size()) return 1;
		if(!lhs.getPointTriggeredFor().entrySet().containsAll(rhs.getPointTriggeredFor().entrySet())) {
			equal = false;
		}
		
		if(lhs.getPointActivatedFor().size() > rhs.getPointActivatedFor().size()) return -1;
		if(lhs.getPointActivatedFor().size() < rhs.getPointActivatedFor().size()) return 1;
		if(!lhs.getPointActivatedFor().entrySet().containsAll(rhs.getPointActivatedFor().entrySet())) {
			equal = false;
		}
		
		// A result of 0 makes the TreeSet treat both rules as one, so adding a rule with the same
		// type and conditions as an existing rule keeps the existing one and its marker settings.
		if(equal) {
			return 0;
		}
		
		// Otherwise a fixed order by type and sorted map contents, so both orders of a pair agree.
		return contents(lhs).compareTo(contents(rhs));
	}

	/**
	 * For type 2 with triggerable {1=false} against {1=true}, the strings "2{1=false}{}{}" and
	 * "2{1=true}{}{}" put the false rule first.
	 */
	private static String contents(BBPointMarkerMappingRule rule) {
		return rule.getPointType() + "" + new TreeMap<Integer, Boolean>(rule.getPointTriggerableFor()) + new TreeMap<Integer, Boolean>(rule.getPointTriggeredFor()) + new TreeMap<Integer, Boolean>(rule.getPointActivatedFor());
	}

}

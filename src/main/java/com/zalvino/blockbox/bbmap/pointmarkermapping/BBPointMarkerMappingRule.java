/*
 * Holds one rule that applyMapping in BBPointMarkerMapping tests against a point: an optional
 * point type and three player-type-to-Boolean condition maps, plus the marker settings copied onto
 * the marker when the rule wins. The static init methods build rules through the protected
 * constructor, and the constructor and the condition setters refresh a count of set conditions
 * that the default comparator ranks by, more conditions first. Getters replace null fields with
 * empty maps or fixed defaults and store them, so apart from the point type and the bitmap callers
 * never see null.
 */
package com.zalvino.blockbox.bbmap.pointmarkermapping;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.util.HashMap;
import java.util.Map;

public class BBPointMarkerMappingRule {

	protected final static String TAG = BBPointMarkerMappingRule.class
			.getSimpleName();
	/**
	 * A null point type matches points of any type in applyMapping and adds nothing to the
	 * condition count.
	 */
	protected Integer mPointType;
	protected Map<Integer, Boolean> mPointTriggerableFor;
	protected Map<Integer, Boolean> mPointTriggeredFor;
	protected Map<Integer, Boolean> mPointActivatedFor;
	protected Integer mMarkerZIndex;
	protected Boolean mMarkerVisible;
	protected Boolean mMarkerClickable;
	protected Bitmap mMarkerIconBitmap;
	protected Integer mMarkerIconHeight;
	protected Integer mMarkerIconWidth;
	protected Integer mMarkerAnchorPoint;

	/**
	 * Equals 1 when the point type is set, plus the entry count of each condition map; for example
	 * type 3 with one triggerable entry and two activated entries gives 4. Only the constructor
	 * and the four condition setters recompute it, so entries put into a map obtained from a
	 * getter are not counted until one of those setters runs; rule order in the TreeSet depends on
	 * this value, so set a rule's conditions before adding it.
	 */
	protected Integer nNumberOfMappingFieldsSet;

	// This class has a protected constructor: use initPointMarkerMappingRule()
	// instead
	protected BBPointMarkerMappingRule(final Integer pointType,
			final Map<Integer, Boolean> pointTriggerableFor,
			final Map<Integer, Boolean> pointTriggeredFor,
			final Map<Integer, Boolean> pointActivatedFor,
			final Integer markerZIndex, final Boolean markerVisible,
			final Boolean markerClickable, final Bitmap markerIconBitmap,
			final Integer markerIconHeight, final Integer markerIconWidth,
			final Integer markerAnchorPoint) {
		mPointType = pointType;
		mPointTriggerableFor = pointTriggerableFor;
		mPointTriggeredFor = pointTriggeredFor;
		mPointActivatedFor = pointActivatedFor;
		mMarkerZIndex = markerZIndex;
		mMarkerVisible = markerVisible;
		mMarkerClickable = markerClickable;
		mMarkerIconBitmap = markerIconBitmap;
		mMarkerIconHeight = markerIconHeight;
		mMarkerIconWidth = markerIconWidth;
		mMarkerAnchorPoint = markerAnchorPoint;

		// Must run after every field is assigned, because it reads the point type and all three
		// maps.
		calculateNumberOfMappingFieldsSet();
	}

	/**
	 * Initialise a new instance of BBPointMarkerMappingRule Parameters are all
	 * null
	 * 
	 * @return A new instance of BBPointMarkerMappingRule
	 */
	public static BBPointMarkerMappingRule initPointMarkerMappingRule() {
		// With every field null the count is 0 and all conditions are empty, so in applyMapping
		// this rule matches any point, and the default comparator sorts it after every rule that
		// has a point type or a map entry.
		return new BBPointMarkerMappingRule(
				null, null, null, null, null, null, null, null, null, null,
				null);
	}

	/**
	 * Initialise a new instance of BBPointMarkerMappingRule
	 * 
	 * @return An instance of BBPointMarkerMappingRule
	 */
	@SuppressLint("UseSparseArrays")
	public static BBPointMarkerMappingRule initPointMarkerMappingRule(
			final Integer pointType,
			final Map<Integer, Boolean> pointTriggerableFor,
			final Map<Integer, Boolean> pointTriggeredFor,
			final Map<Integer, Boolean> pointActivatedFor,
			final int markerZIndex, final boolean markerVisible,
			final boolean markerClickable, final Bitmap markerIconBitmap,
			final int markerIconHeight, final int markerIconWidth,
			final int markerAnchorPoint) {
		BBLog.debug(TAG, 10, "initPointMarkerMappingRule called");
		// The primitive marker arguments are boxed here, so those marker fields start non-null and
		// their getter defaults never apply; the bitmap may still be null.
		return new BBPointMarkerMappingRule(
				pointType, pointTriggerableFor, pointTriggeredFor,
				pointActivatedFor, markerZIndex, markerVisible, markerClickable,
				markerIconBitmap, markerIconHeight, markerIconWidth,
				markerAnchorPoint);
	}

	/**
	 * Leaves the point type and all three condition maps null, giving a count of 0, so the rule
	 * matches any point and ranks behind rules with conditions, acting as a fallback.
	 */
	@SuppressLint("UseSparseArrays")
	public static BBPointMarkerMappingRule initPointMarkerMappingRule(
			int markerZIndex, boolean markerVisible, boolean markerClickable,
			Bitmap markerIconBitmap, int markerIconHeight, int markerIconWidth,
			int markerAnchorPoint) {
		BBLog.debug(TAG, 10, "initPointMarkerMappingRule called");
		return new BBPointMarkerMappingRule(
				null, null, null, null, markerZIndex, markerVisible,
				markerClickable, markerIconBitmap, markerIconHeight,
				markerIconWidth, markerAnchorPoint);
	}

	/**
	 * @return the pointType
	 */
	public Integer getPointType() {
		return mPointType;
	}

	/**
	 * @param pointType
	 *            the pointType to set
	 */
	public void setPointType(Integer pointType) {
		mPointType = pointType;
		calculateNumberOfMappingFieldsSet();
	}

	/**
	 * @return the pointTriggerableFor
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Boolean> getPointTriggerableFor() {
		// The new empty map is stored in the field, so entries later put into the returned map
		// stay with the rule, though the count is not refreshed by this.
		if (mPointTriggerableFor == null) {
			mPointTriggerableFor = new HashMap<Integer, Boolean>();
		}

		return mPointTriggerableFor;
	}

	/**
	 * Returns null when the player type has no entry, which keeps no condition apart from an
	 * explicit false; going through the getter means a null map also yields null rather than an
	 * exception.
	 */
	public Boolean isPointTriggerableFor(int playerType) {
		final Map<Integer, Boolean> triggerableFor = getPointTriggerableFor();
		if (triggerableFor.containsKey(playerType)) {
			return triggerableFor.get(playerType);
		}
		return null;
	}

	public void setPointTriggerableFor(
			Map<Integer, Boolean> pointTriggerableFor) {
		mPointTriggerableFor = pointTriggerableFor;
		// Refreshes the count so the rule ranks by its new conditions; a null map counts as 0 and
		// is replaced by an empty one on the next getter call.
		calculateNumberOfMappingFieldsSet();
	}

	@SuppressLint("UseSparseArrays")
	public Map<Integer, Boolean> getPointTriggeredFor() {
		if (mPointTriggeredFor == null) {
			mPointTriggeredFor = new HashMap<Integer, Boolean>();
		}

		return mPointTriggeredFor;
	}

	public Boolean isPointTriggeredFor(int playerType) {
		final Map<Integer, Boolean> triggeredFor = getPointTriggeredFor();
		if (triggeredFor.containsKey(playerType)) {
			return triggeredFor.get(playerType);
		}
		return null;
	}

	public void setPointTriggeredFor(Map<Integer, Boolean> pointTriggeredFor) {
		mPointTriggeredFor = pointTriggeredFor;
		calculateNumberOfMappingFieldsSet();
	}

	/**
	 * @return the pointActivatedFor
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Boolean> getPointActivatedFor() {
		if (mPointActivatedFor == null) {
			mPointActivatedFor = new HashMap<Integer, Boolean>();
		}

		return mPointActivatedFor;
	}

	public Boolean isPointActivatedFor(int playerType) {
		final Map<Integer, Boolean> activedFor = getPointActivatedFor();
		if (activedFor.containsKey(playerType)) {
			return activedFor.get(playerType);
		}
		return null;
	}

	/**
	 * @param pointActivatedFor
	 *            the pointActivatedFor to set
	 */
	public void setPointActivatedFor(Map<Integer, Boolean> pointActivatedFor) {
		this.mPointActivatedFor = pointActivatedFor;
		calculateNumberOfMappingFieldsSet();
	}

	/**
	 * @return the markerZIndex
	 */
	public Integer getMarkerZIndex() {
		// An unset z-index becomes 1 and is stored, and this is the value applyMapping passes to
		// the marker.
		if (mMarkerZIndex == null) {
			mMarkerZIndex = 1;
		}

		return mMarkerZIndex;
	}

	/**
	 * @param markerZIndex
	 *            the markerZIndex to set
	 */
	public void setMarkerZIndex(Integer markerZIndex) {
		// Marker setters leave the count alone, since marker settings play no part in matching or
		// ranking.
		mMarkerZIndex = markerZIndex;
	}

	/**
	 * @return the markerVisible
	 */
	public Boolean getMarkerVisible() {
		// An unset visibility becomes true and is stored.
		if (mMarkerVisible == null) {
			mMarkerVisible = true;
		}

		return mMarkerVisible;
	}

	/**
	 * @param markerVisible
	 *            the markerVisible to set
	 */
	public void setMarkerVisible(Boolean markerVisible) {
		mMarkerVisible = markerVisible;
	}

	/**
	 * @return the markerClickable
	 */
	public Boolean getMarkerClickable() {
		// An unset clickable flag becomes false and is stored.
		if (mMarkerClickable == null) {
			mMarkerClickable = false;
		}

		return mMarkerClickable;
	}

	/**
	 * @param markerClickable
	 *            the markerClickable to set
	 */
	public void setMarkerClickable(Boolean markerClickable) {
		mMarkerClickable = markerClickable;
	}

	/**
	 * @return the markerIconBitmap
	 */
	public Bitmap getMarkerIconBitmap() {
		return mMarkerIconBitmap;
	}

	/**
	 * @param markerIconBitmap
	 *            the markerIconBitmap to set
	 */
	public void setMarkerIconBitmap(Bitmap markerIconBitmap) {
		mMarkerIconBitmap = markerIconBitmap;
	}

	/**
	 * @return the markerIconHeight
	 */
	public Integer getMarkerIconHeight() {
		// An unset height becomes 0 and is stored; the width getter below does the same.
		if (mMarkerIconHeight == null) {
			mMarkerIconHeight = 0;
		}

		return mMarkerIconHeight;
	}

	/**
	 * @param markerIconHeight
	 *            the markerIconHeight to set
	 */
	public void setMarkerIconHeight(Integer markerIconHeight) {
		mMarkerIconHeight = markerIconHeight;
	}

	/**
	 * @return the markerIconWidth
	 */
	public Integer getMarkerIconWidth() {
		if (mMarkerIconWidth == null) {
			mMarkerIconWidth = 0;
		}

		return mMarkerIconWidth;
	}

	/**
	 * @param markerIconWidth
	 *            the markerIconWidth to set
	 */
	public void setMarkerIconWidth(Integer markerIconWidth) {
		mMarkerIconWidth = markerIconWidth;
	}

	/**
	 * @return the markerAnchorPoint
	 */
	public Integer getMarkerAnchorPoint() {
		// An unset anchor is filled with 7 and stored; applyMapping passes it to
		// BBMarkerIcon.initMarkerIcon along with the bitmap and size.
		if (mMarkerAnchorPoint == null) {
			mMarkerAnchorPoint = 7;
		}
		return mMarkerAnchorPoint;
	}

	/**
	 * @param markerAnchorPoint
	 *            the markerAnchorPoint to set
	 */
	public void setMarkerAnchorPoint(Integer markerAnchorPoint) {
		mMarkerAnchorPoint = markerAnchorPoint;
	}

	/**
	 * @return the nNumberOfMappingFieldsSet
	 */
	public Integer getNumberOfMappingFieldsSet() {
		if (nNumberOfMappingFieldsSet == null) {
			nNumberOfMappingFieldsSet = 0;
		}
		return nNumberOfMappingFieldsSet;
	}

	/**
	 * Calculate the number of fields of the mapping set
	 */
	private void calculateNumberOfMappingFieldsSet() {
		// Reads the fields directly rather than through the getters, so null maps count as 0
		// without being replaced by empty maps.
		int numberOfFieldsSet = 0;
		if (mPointType != null) {
			numberOfFieldsSet += 1;
		}
		if (mPointTriggerableFor != null) {
			numberOfFieldsSet += mPointTriggerableFor.size();
		}
		if (mPointTriggeredFor != null) {
			numberOfFieldsSet += mPointTriggeredFor.size();
		}
		if (mPointActivatedFor != null) {
			numberOfFieldsSet += mPointActivatedFor.size();
		}

		nNumberOfMappingFieldsSet = numberOfFieldsSet;
	}

}

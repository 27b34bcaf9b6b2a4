/*
 * Moves a simulated point along a path of positions at a set speed. The constructor measures each
 * segment once and stores running totals. calcPosition turns elapsed time into metres walked,
 * finds the segment holding that distance and moves along it by bearing. The walk either loops,
 * optionally closing back to the first point, or halts at the last point.
 */
package com.zalvino.blockbox.bbcommon.position;

public class BBPositionWalker {
	protected BBPosition[] mPath;
	/**
	 * Distance in metres from path[0] to each vertex, ascending from 0 up to mPathTotalDistance.
	 */
	protected float[]      mAccumulatedDistances;
	protected float        mPathTotalDistance;
	protected float        mSpeed;
	protected boolean      mStopAtEndPosition;
	
	protected BBPositionWalker(BBPosition[] path, boolean closePath, boolean stopAtEndPosition) {
		if (path == null || path.length < 1) {
			throw new IllegalArgumentException("The path for the walker should contain at least one positions");
		}
		
		mPath = path;
		
		if (path.length == 1) {
			mPathTotalDistance = 0f;
			mAccumulatedDistances = new float[] {0f};
		} else {
			mStopAtEndPosition = stopAtEndPosition;
			
			// Stopping forces an open path, so the finishing point is the last vertex.
			if (mStopAtEndPosition) {
				closePath = false;
			}
			
			// Closing adds one extra entry for the last-to-first segment. For example, 3 points
			// closed gives size 4, and index 3 measures path[2] to path[0] through vertexIdx %
			// path.length.
			int sizeAccumulatedDistances = path.length + (closePath ? 1 : 0);
			
			mPathTotalDistance = 0f;
			mAccumulatedDistances = new float[sizeAccumulatedDistances];
			mAccumulatedDistances[0] = 0f;
			
			for (int vertexIdx = 1; vertexIdx < sizeAccumulatedDistances; vertexIdx++) {
				mPathTotalDistance = (float) (mPathTotalDistance + BBPositionUtil.getDistanceBetweenPositions(path[vertexIdx - 1], path[vertexIdx % path.length]));
				mAccumulatedDistances[vertexIdx] = mPathTotalDistance;
			}
		}
		
		// Default pace of about 1.39 m/s; a setter can change it afterwards.
		setSpeedKilometerPerHour(5f);
	}

	public static BBPositionWalker initBBPositionWalker(BBPosition[] path, boolean closePath) {
		return new BBPositionWalker(path, closePath, false);
	}
	
	public static BBPositionWalker initBBPositionWalker(BBPosition[] path, boolean closePath, boolean stopAtEndPosition) {
		return new BBPositionWalker(path, closePath, stopAtEndPosition);
	}
	
	public void setSpeedMeterPerSecond(float speed) {
    	mSpeed = speed;
    }

    public void setSpeedKilometerPerHour(float speed) {
    	mSpeed = (speed * 1000f / 3600f);
    }
	
	/**
	 * stateTime is in seconds, since it is multiplied by a speed in metres per second; reuse, if
	 * given, is filled.
	 */
	public BBPosition calcPosition(float stateTime, BBPosition reuse) {
		BBPosition result = reuse != null ? reuse : BBPosition.initPosition();

		// A zero total, from coincident points, would make the modulo below give NaN.
		if (mPath.length == 1 || mPathTotalDistance == 0f) {
			// Case1, only one distinct point in the path
			result.setLatitude(mPath[0].getLatitude());
			result.setLongitude(mPath[0].getLongitude());
		} else {
			// Case2, more than a single point in the path
			float passedMeters = stateTime * mSpeed;
			// Wraps looping walks: with totals 0, 100, 150, 270, walking 277.8 m gives 7.8 m into
			// the first segment.
			float distanceSegment = passedMeters % mPathTotalDistance;
			// If we passed the entire path return the final position
			if (mStopAtEndPosition && passedMeters >= mPathTotalDistance) {
				result.setLatitude(mPath[mPath.length-1].getLatitude());
				result.setLongitude(mPath[mPath.length-1].getLongitude());
			} else {
				// Null when no segment contains the walked distance
				BBPosition positionOnLine = null;
				for (int i = 1; i < mAccumulatedDistances.length; i++) {
					if (mAccumulatedDistances[i] > distanceSegment) {
						// Subtracting the segment's starting total gives the offset into it; i %
						// length maps the closing entry back to path[0].
						positionOnLine = BBPositionUtil.getPositionOnLine(mPath[i - 1], mPath[i % mPath.length], distanceSegment - mAccumulatedDistances[i - 1], result);
						break;
					}
				}
				result = positionOnLine;
			}
		}
		
		return result;
	}
	
	public BBPosition[] getPath() {
		return mPath;
	}
}

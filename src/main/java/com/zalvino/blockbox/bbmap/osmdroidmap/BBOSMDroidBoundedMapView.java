package com.zalvino.blockbox.bbmap.osmdroidmap;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Scroller;

import com.zalvino.blockbox.bbmap.BBMapBoundingBox;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

/**
 * MapView whose scroll position wraps around the world and, when a bounding box is set, is clamped
 * to that box.
 */
public class BBOSMDroidBoundedMapView extends MapView {

	protected static final String TAG = BBOSMDroidBoundedMapView.class.getSimpleName();
	
	/**
	 * Both stay 0 unless the eight-argument constructor sets them. Scrolling in this class does
	 * not read them.
	 */
	protected int mMinZoomLevel;
	protected int mMaxZoomLevel;

	public int getMaxZoomLevel() { return mMaxZoomLevel > 0 ? mMaxZoomLevel : super.getMaxZoomLevel(); }
	public void setMaxZoomLevel(int maxZoomLevel) { mMaxZoomLevel = maxZoomLevel; }
	public int getMinZoomLevel() { return mMinZoomLevel; }
	public void setMinZoomLevel(int minZoomLevel) { mMinZoomLevel = minZoomLevel; }
	
	protected BoundingBoxE6 mBoundingBox;

	/**
	 * Passing null removes the limit, so scrolling is then only wrapped.
	 */
	public void setBoundingBox(BBMapBoundingBox boundingBox) {
		if (boundingBox != null)
			mBoundingBox = new BoundingBoxE6(boundingBox.getNorth(), boundingBox.getEast(), boundingBox.getSouth(), boundingBox.getWest());
		else
			mBoundingBox = null;
		
		// Set the new limit in pixel coordinates
		setScrollableAreaLimit();
	}
	public BoundingBoxE6 getBoundingBox() { return mBoundingBox; }
	
	// Object containing the map limits converted in pixel coordinates
	protected Rect mScrollableAreaLimit;
	protected void setScrollableAreaLimit() {
		BoundingBoxE6 boundingBoxE6 = getBoundingBox();
		if (boundingBoxE6 == null) {
			mScrollableAreaLimit = null;
			return;
		}
		
		// Limits are kept at zoom 22 and shifted down to the current zoom in scrollTo. With
		// 256-pixel tiles, MapSize(22) is 256 << 22 = 1,073,741,824, which still fits in an int.
		// Half of it, 536,870,912, moves the origin from the top-left corner to the map centre.
		final int worldWrapping = TileSystem.MapSize(22) / 2;
		
		// Convert corners of bounding box in pixel coordinates
		Point pointNW = TileSystem.LatLongToPixelXY(boundingBoxE6.getLatNorthE6() / 1E6, boundingBoxE6.getLonWestE6() / 1E6, 22, null);
		// The north-west corner gives left and top, because pixel y grows southward.
		pointNW.offset(-worldWrapping, -worldWrapping);
		Point pointSE = TileSystem.LatLongToPixelXY(boundingBoxE6.getLatSouthE6() / 1E6, boundingBoxE6.getLonEastE6() / 1E6, 22, null);
		pointSE.offset(-worldWrapping, -worldWrapping);
		
		// These points are referred to zoom level 22, so they should be at this zoom level
		mScrollableAreaLimit = new Rect(pointNW.x, pointNW.y, pointSE.x, pointSE.y);
	}
	
	public BBOSMDroidBoundedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
	public BBOSMDroidBoundedMapView(Context context, int tileSizePixels) {
        super(context, tileSizePixels);
    }

    public BBOSMDroidBoundedMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy) {
        super(context, tileSizePixels, resourceProxy);
    }

    public BBOSMDroidBoundedMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
        super(context, tileSizePixels, resourceProxy, aTileProvider);
    }

    public BBOSMDroidBoundedMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider, Handler tileRequestCompleteHandler) {
        super(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler);

    }
    
    public BBOSMDroidBoundedMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider, Handler tileRequestCompleteHandler, BoundingBoxE6 boundingBox) {
        super(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler);
        
        // The box is assigned directly because it is already a BoundingBoxE6. The pixel limit must
        // still be recomputed.
        mBoundingBox = boundingBox;

        // Set the new limit in pixel coordinates
        setScrollableAreaLimit();
    }
    
    public BBOSMDroidBoundedMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider, Handler tileRequestCompleteHandler, BoundingBoxE6 boundingBox, int minZoomLevel, int maxZoomLevel) {
        super(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler);
        
        mBoundingBox = boundingBox;

        // Set the new limit in pixel coordinates
        setScrollableAreaLimit();
        
        // Zoom bounds are independent of the scroll limit, so the order of these steps does not
        // matter.
        mMinZoomLevel = minZoomLevel;
        mMaxZoomLevel = maxZoomLevel;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Wrap the coordinates around the world
        int worldWrapping = TileSystem.MapSize(getZoomLevel(false)) / 2;
        while (x < -worldWrapping) {
                x += worldWrapping * 2;
        }
        while (x > worldWrapping) {
                x -= worldWrapping * 2;
        }
        while (y < -worldWrapping) {
                y += worldWrapping * 2;
        }
        while (y > worldWrapping) {
                y -= worldWrapping * 2;
        }
        
    	/// Limit the scroll area based on the given bounded box
        if (mScrollableAreaLimit != null) {
        	// getZoomLevel(false) gives the current zoom, and an arithmetic shift divides the zoom-22
        	// limits by 2^diffLevel, rounding toward negative infinity. For example, with
        	// diffLevel 10, -1,000,000 >> 10 = -977.
        	final int diffLevel = 22 - getZoomLevel(false);
    		int left = mScrollableAreaLimit.left;
    		left = left >> diffLevel;
    		int top = mScrollableAreaLimit.top;
    		top = top >> diffLevel;
    		int right = mScrollableAreaLimit.right;
    		right = right >> diffLevel;
    		int bottom = mScrollableAreaLimit.bottom;
    		bottom = bottom >> diffLevel;
            // Clamping comes after wrapping, so a clamped value is never wrapped again.
            if (x < left) {
                    x = left;
            } else if (x > right) {
                    x = right;
            }
            if (y < top) {
                    y = top;
            } else if (y > bottom) {
                    y = bottom;
            }
        }
        
        super.scrollTo(x, y);
        
        // Notify the scroll listener
        if (mListener != null) {
                // The listener receives the final wrapped and clamped coordinates, after the view
                // has moved.
                final ScrollEvent event = new ScrollEvent(this, x, y);
                mListener.onScroll(event);
        }
    }

    @Override
    public void computeScroll() {
        final Scroller scroller = getScroller();
        final int zoomLevel = getZoomLevel(false);
        
        if (scroller.computeScrollOffset()) {
            // Once the scroller has finished, the map scrolls to its end position and the current
            // zoom is applied again through the controller.
            if (scroller.isFinished()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                getController().setZoom(zoomLevel);
            } else {
                // Smooth Scroll
                int targetZoomLevel = getZoomLevel();
                // Scroll steps apply only when no zoom change is pending, so a zoom animation is
                // not moved by a fling.
                if (targetZoomLevel == zoomLevel) {
                    scrollTo(scroller.getCurrX(), scroller.getCurrY());
                }
            }
            // Post all invalidate to enable zooming
            postInvalidate();
        }
    }

    /**
     * View pixels of a position, the exact inverse of getProjection().fromPixels(x, y).
     */
    public PointF toScreenPixels(double latitude, double longitude, PointF reuse) {
        final Projection projection = getProjection();
        final int worldSize_2 = TileSystem.MapSize(projection.getZoomLevel()) / 2;
        final Point mapPixel = TileSystem.LatLongToPixelXY(latitude, longitude, projection.getZoomLevel(), null);
        final Rect screenRect = projection.getIntrinsicScreenRect();
        final PointF out = reuse == null ? new PointF() : reuse;
        out.set(mapPixel.x - worldSize_2 - screenRect.left, mapPixel.y - worldSize_2 - screenRect.top);
        return out;
    }

    /**
     * View pixels of a position as the map is drawn: dispatchDraw turns the map about the screen
     * rect's centre and then scales it about the multi-touch scale point, both in map pixels
     * (view pixels plus the screen rect's corner).
     */
    public PointF toScreenPixelsScaled(double latitude, double longitude, PointF reuse) {
        final Rect screenRect = getProjection().getIntrinsicScreenRect();
        final PointF out = toScreenPixels(latitude, longitude, reuse);
        final float[] point = {out.x + screenRect.left, out.y + screenRect.top};
        screenPixelsMatrix().mapPoints(point);
        out.set(point[0], point[1]);
        return out;
    }

    /**
     * Position of view pixels as the map is drawn, the inverse of toScreenPixelsScaled.
     */
    public IGeoPoint fromScreenPixelsScaled(float x, float y) {
        final Rect screenRect = getProjection().getIntrinsicScreenRect();
        final Matrix inverse = new Matrix();
        screenPixelsMatrix().invert(inverse);
        final float[] point = {x, y};
        inverse.mapPoints(point);
        return getProjection().fromPixels(point[0] - screenRect.left, point[1] - screenRect.top);
    }

    /** From map pixels to view pixels: turned, scaled, then moved by the screen rect's corner. */
    private Matrix screenPixelsMatrix() {
        final Projection projection = getProjection();
        final Rect screenRect = projection.getIntrinsicScreenRect();
        final Matrix matrix = new Matrix();
        matrix.setRotate(projection.getMapOrientation(), projection.getScreenRect().exactCenterX(), projection.getScreenRect().exactCenterY());
        matrix.postScale(mMultiTouchScale, mMultiTouchScale, mMultiTouchScalePoint.x, mMultiTouchScalePoint.y);
        matrix.postTranslate(-screenRect.left, -screenRect.top);
        return matrix;
    }
}

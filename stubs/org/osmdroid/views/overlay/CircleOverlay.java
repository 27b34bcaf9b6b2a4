package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Stands in for the CircleOverlay of the changed osmdroid the map code was written for, which
 * stock osmdroid 4.1 lacks: a circle of a radius in metres around a location, filled with the
 * colour and outlined in it, opaque, at the stroke width.
 */
public class CircleOverlay extends Overlay {

	protected GeoPoint mLocation;
	protected int mRadiusInMeters;
	protected int mColor;
	protected float mStrokeWidth;
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleOverlay(GeoPoint location, int radiusInMeters, int color, ResourceProxy resourceProxy) {
		super(resourceProxy);
		mLocation = location;
		mRadiusInMeters = radiusInMeters;
		mColor = color;
	}

	public void setLocation(GeoPoint location) {
		mLocation = location;
	}

	public void setRadius(int radiusInMeters) {
		mRadiusInMeters = radiusInMeters;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		MapView.Projection projection = mapView.getProjection();
		Point center = projection.toMapPixels(mLocation, null);
		// metres are pixels at the equator, stretched by 1 / cos(latitude) in the Mercator map
		float radius = projection.metersToEquatorPixels(mRadiusInMeters) / (float) Math.cos(Math.toRadians(mLocation.getLatitude()));
		mPaint.setColor(mColor);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(center.x, center.y, radius, mPaint);
		if (mStrokeWidth > 0) {
			mPaint.setAlpha(255);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mStrokeWidth);
			canvas.drawCircle(center.x, center.y, radius, mPaint);
		}
	}
}

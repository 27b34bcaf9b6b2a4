package com.zalvino.blockbox.bbcommon.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Looks up drawable resources by image file name and rotates bitmaps.
 */
public class BBResourceUtil {

	// Get the resource id from the image name
	public static int getResourceIDFromImageResourceName(String imageResourceName, Context context) throws Exception
	{
		int result = 0;
		try {
			// Drawable resource names carry no extension, so "logo.png" is looked up as "logo".
			imageResourceName = imageResourceName.replaceFirst(".jpg", "").replaceFirst(".png", "");
			
			Resources r = context.getResources();
			// getIdentifier returns 0 for an unknown name instead of throwing, so 0 means not
			// found. The catch only covers failures such as a null name.
			result = r.getIdentifier(imageResourceName, "drawable", context.getPackageName());
		} catch (Exception ex) {
			throw new Exception("Unable to find resource '" + imageResourceName + "'");
		}
		
		return result;
	}

	// Get the drawable from the image name
	public static Drawable getDrawableFromImageResourceName(String imageResourceName, Context context) throws Exception
	{
		Drawable result = null;
		try {
			imageResourceName = imageResourceName.replaceFirst(".jpg", "").replaceFirst(".png", "");
			
			Resources r = context.getResources();
			int drawableId = r.getIdentifier(imageResourceName, "drawable", context.getPackageName());
			// An id of 0 makes getDrawable throw; that is rethrown with the name.
			result = r.getDrawable(drawableId);
		} catch (Exception ex) {
			throw new Exception("Unable to find resource '" + imageResourceName + "'");
		}
		
		return result;
	}

	// Get the bitmap from the image name
	public static Bitmap getBitmapFromImageResourceName(String imageResourceName, Context context) throws Exception
	{
		Bitmap result = null;
		try {
			imageResourceName = imageResourceName.replaceFirst(".jpg", "").replaceFirst(".png", "");
			
			Resources r = context.getResources();
			int drawableId = r.getIdentifier(imageResourceName, "drawable", context.getPackageName());
			
			// decodeResource returns null for an unknown or undecodable id, so a null result can
			// come back without an exception.
			result = BitmapFactory.decodeResource(context.getResources(), drawableId);
		} catch (Exception ex) {
			throw new Exception("Unable to find resource '" + imageResourceName + "'");
		}
		
		return result;
	}

	// Rotate a bitmap drawable
	public static BitmapDrawable rotateDrawable(BitmapDrawable drawable, int rotation, Resources resources) {
		return rotateDrawable(drawable.getBitmap(), rotation, resources);
	}

	// Rotate a bitmap into a new drawable
	public static BitmapDrawable rotateDrawable(Bitmap bitmap, int rotation, Resources resources) {
		// Create blank bitmap of equal size which will be the result
	    Bitmap targetBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),  bitmap.getConfig());
	    // Create canvas
	    Canvas canvas = new Canvas(targetBmp);
	    // create a smoothing paint
	    Paint smoothingPaint = new Paint();
	    smoothingPaint.setAntiAlias(true);
	    smoothingPaint.setFilterBitmap(true);
	    smoothingPaint.setDither(true);
	    // translate the rotation matrix so that the image is rotated around its center
	    float x = bitmap.getWidth() / 2.0F;
	    float y = bitmap.getHeight() / 2.0F;
	    Matrix matrix = new Matrix();
	    // Move the centre to the origin, rotate, then move back. Changing this order rotates
	    // around the top-left corner.
	    matrix.setTranslate(-x, -y);
	    matrix.postRotate(rotation);
	    matrix.postTranslate(x, y);
	    // draw the bitmap using the matrix as its transformation
	    canvas.drawBitmap(bitmap, matrix, smoothingPaint);
		
		return new BitmapDrawable(resources, targetBmp);
	}
	
	// Rounds up a number if it's odd
	protected static int RoundUpIfOdd(int number) {
		// Java's % keeps the sign, so -3 % 2 is -1. As a result 5 becomes 6 and -3 becomes -2.
		if (number % 2 != 0) {
			return number + 1;
		}
		return number;
	}
}

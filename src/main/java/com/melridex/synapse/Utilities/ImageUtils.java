/*
 * Decodes image files and byte arrays into Bitmaps sized for a target box, plus small drawing,
 * encoding and display-metric helpers. The file loaders read the EXIF orientation first and swap
 * the target box for quarter turns. They then decode a subsampled bitmap through
 * createScaledBitmapFromImageFile and apply one Matrix holding the rotation and any extra scaling.
 * Subsampling does a bounds-only decode before the real one, and calculateInSampleSize turns the
 * area ratio into the sample factor. The loaders recycle the intermediate bitmap whenever a matrix
 * or rescale produces a new one.
 */
package com.melridex.synapse.Utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.melridex.neutron.android.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ImageUtils
{
	/**
	 * Linear scale between two boxes, taken as the square root of their area ratio; 1600x1200
	 * against 800x600 gives sqrt(4) = 2.0.
	 */
	public static double calculateInResizeRatio(
		int w, int h, 
		int imWidth, int imHeight)
	{
		double retRatio = ((double)(w*h))/(imWidth*imHeight); 
		return Math.sqrt(retRatio);
	}
	
	/**
	 * Integer area ratio, then a truncated square root: 4000x3000 into 800x600 gives
	 * 12,000,000/480,000 = 25, so 5. An image smaller than the box gives 0, which is forced to 1
	 * so nothing is subsampled. Truncation happens before the root, so 3000x2000 gives 12 and then
	 * 3.
	 */
	public static int calculateInSampleSize(
		int w, int h, 
		int imWidth, int imHeight)
	{
		int retRatio = (w*h)/(imWidth*imHeight);
		if(retRatio == 0) retRatio = 1;
		else retRatio = (int) (Math.sqrt(retRatio));
		return retRatio;
	}

	/**
	 * Returns the file's image rotated upright and shrunk, never enlarged, so it fits entirely
	 * inside maxWidth x maxHeight; returns null when the file cannot be decoded.
	 */
	public static Bitmap createPreviewBitmapFromImageFile(
		String filePath,
		int maxWidth, int maxHeight)
	{
		ExifInterface exif;
		Bitmap bitmap;
		Matrix matrix = null;
		int width = maxWidth;
		int height = maxHeight;
		try
		{
			exif = new ExifInterface(filePath);
			int oritentation = 
				exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

		    // EXIF orientations 6 and 8 are quarter turns (90 and 270 degrees clockwise), so the
		    // stored image lies sideways and is measured against the swapped box; 3 is a half turn
		    // and keeps the box. A missing tag reads as 0 and adds no rotation.
		    if (oritentation == 6) 
		    {
		    	matrix = new Matrix();
		    	matrix.postRotate(90);
		    	width = maxHeight;
		    	height = maxWidth;
		    }
		    else if (oritentation == 3) 
		    {
		    	matrix = new Matrix();
		    	matrix.postRotate(180);	    	
		    }
		    else if (oritentation == 8) 
		    {
		    	matrix = new Matrix();
		    	matrix.postRotate(270);
		    	width = maxHeight;
		    	height = maxWidth;
		    }			
		}
		catch (IOException e)
		{
			// Unreadable EXIF falls back to no rotation and the unswapped box.
			width = maxWidth;
			height = maxHeight;
			e.printStackTrace();
		}		
		
		bitmap = createScaledBitmapFromImageFile(
			filePath, width, height);

		if(bitmap == null) return null;
		
		float scale = 1.0f;
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		boolean bWidthFit = bitmapWidth<=width;
		boolean bHeightFit = bitmapHeight<=height;
		if((!bWidthFit) || (!bHeightFit))
		{
			// Takes the larger of the two shrink ratios so both sides fit: 1200x600 into 800x600
			// gives 1.5 and 1.0, and scaling by 1/1.5 yields 800x400.
			scale = (float)bitmapWidth/(float)width;
			float scaleTemp = (float)bitmapHeight/(float)height;
			if(!(scaleTemp < scale))
				scale = scaleTemp;			
			
		}		
		
		// Scale stays 1.0 when the bitmap already fits, so smaller images keep their size.
		if(scale != 1.0f)
		{
			if(matrix == null)
			{
				matrix = new Matrix();
			}
	        scale = 1 / scale;	
	        // Post-concatenated after the rotation; because the scaling is uniform, the output
	        // size is the same in either order.
	        matrix.postScale(scale,scale);	        
		}
		
		if(matrix != null)
		{
			Bitmap tempBitmap = Bitmap.createBitmap(
				bitmap, 
				0, 0, 
				bitmap.getWidth(), bitmap.getHeight(), 
				matrix, true);
			bitmap.recycle();
			bitmap = tempBitmap;
		}
		
		return bitmap;
	}

	/**
	 * Unlike the preview loader, this scales so the area equals maxWidth*maxHeight. It enlarges
	 * small images and may overshoot one side when the aspect ratios differ: 1000x500 against
	 * 800x600 gives sqrt(500000/480000) ≈ 1.02, about 980x490. Byte arrays get no EXIF rotation.
	 */
	public static Bitmap createResizedBitmapFromByteArray(
		final byte[] byteArray,
		int maxWidth, int maxHeight)
	{
		Bitmap bitmap = createSampleBitmapFromByteArray(byteArray, maxWidth, maxHeight);
		if(bitmap == null) return null;
		
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		
		float scale = 1.0f;
		scale = (float)Math.sqrt(
			((float)(bitmapWidth*bitmapHeight))/((float)(maxWidth*maxHeight))); 
		
		if(scale != 1.0f) 
		{
			Bitmap tempBitmap = 
				Bitmap.createScaledBitmap(
					bitmap, 
					Math.round(bitmap.getWidth()/scale), 
					Math.round(bitmap.getHeight()/scale), 
					true);
			bitmap.recycle();
			bitmap = tempBitmap;
		}	
		
		return bitmap;
	}
	
	/**
	 * Same EXIF handling as createPreviewBitmapFromImageFile, but the final scale matches area, as
	 * in createResizedBitmapFromByteArray, so the output can be enlarged or exceed the box on one
	 * side.
	 */
	public static Bitmap createResizedBitmapFromImageFile(
		String filePath,
		int maxWidth, int maxHeight)
	{
	    ExifInterface exif;
		Matrix matrix = null;
		Bitmap bitmap;
		int width = maxWidth;
		int height = maxHeight;		
		
		try
		{
			exif = new ExifInterface(filePath);
			int oritentation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
						
		    if (oritentation == 6) 
		    {
		    	matrix = new Matrix();
		    	matrix.postRotate(90);
		    	width = maxHeight;
		    	height = maxWidth;
		    }
		    else if (oritentation == 3) 
		    {
		    	matrix = new Matrix();
		    	matrix.postRotate(180);	    	
		    }
		    else if (oritentation == 8) 
		    {
		    	matrix = new Matrix();
		    	matrix.postRotate(270);
		    	width = maxHeight;
		    	height = maxWidth;
		    }
		}
		catch (IOException e)
		{
			width = maxWidth;
			height = maxHeight;
			e.printStackTrace();
		}		

		bitmap = createScaledBitmapFromImageFile(
			filePath, width, height);

		if(bitmap!= null) 
		{
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			
			float scale = 1.0f;
			scale = (float)Math.sqrt(
				((float)(bitmapWidth*bitmapHeight))/(width*height)); 
			
			if(scale != 1.0f) 
			{
				if (matrix == null) 
				{
					matrix = new Matrix();
				}
		        scale = 1 / scale;
		        matrix.postScale(scale,scale);
			}
			
			if(matrix != null)
			{
				Bitmap tempBitmap = Bitmap.createBitmap(
					bitmap, 
					0, 0, 
					bitmap.getWidth(), bitmap.getHeight(), 
					matrix, true);
				bitmap.recycle();
				bitmap = tempBitmap;
			}
		}
			
		return bitmap;
	}
	
	/**
	 * Paints a white rounded rectangle inset by marginSize on a transparent canvas, then draws the
	 * source with SRC_IN, which keeps source pixels only where that shape is opaque. The margin
	 * and the cut corners stay transparent, and the output keeps the input's size.
	 */
	public static Bitmap createRoundedCornerBitmap(
		Bitmap bitmap, 
		int cornerRadius, int marginSize)
	{
		Bitmap roundedBitmap = 
			Bitmap.createBitmap(
				bitmap.getWidth(), 
				bitmap.getHeight(), 
				Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(roundedBitmap);
	 
	    Paint paint = new Paint();
	    Rect rect = new Rect(
	    	marginSize, marginSize, 
	    	bitmap.getWidth()-(marginSize*1), bitmap.getHeight()-(marginSize*1));
	    RectF rectF = new RectF(rect);
	 
	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(Color.WHITE);
	    paint.setStyle(Paint.Style.FILL);
	    canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
	 
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

		return roundedBitmap;
	}
	
	/**
	 * Two-pass decode: a bounds-only pass reads outWidth and outHeight, then a real decode is
	 * subsampled by calculateInSampleSize, so the result is only roughly within the box.
	 */
	public static Bitmap createSampleBitmapFromByteArray(
		final byte[] byteArray,
		int maxWidth, int maxHeight)
	{
		Bitmap bitmap;
		
		BitmapFactory.Options options =
	    	new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(
	    	byteArray, 0, byteArray.length, options);
	    
	    options.inSampleSize = 
	    	calculateInSampleSize(
	    		options.outWidth, options.outHeight, 
	    		maxWidth, maxHeight);
	    
	    options.inJustDecodeBounds = false;
	    bitmap = 
	    	BitmapFactory.decodeByteArray(
	    		byteArray, 0, byteArray.length,options);
	    
	    return bitmap;
	}

	/**
	 * Applies the EXIF rotation to the subsampled bitmap but no further scaling, so the size is
	 * whatever the sample factor produced.
	 */
	public static Bitmap createSampleBitmapFromImageFile(
		String filePath,
		int maxWidth, int maxHeight)
	{
		ExifInterface exif;
		Matrix matrix = null;
		Bitmap bitmap;
		int width = maxWidth;
		int height = maxHeight;
		
		try
		{
			exif = new ExifInterface(filePath);
			int oritentation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		    if (oritentation == 6) 
		    {
		    	matrix = new Matrix();
		    	matrix.postRotate(90);
		    	width = maxHeight;
		    	height = maxWidth;
		    }
		    else if (oritentation == 3) 
		    {
		    	matrix = new Matrix();
		    	matrix.postRotate(180);	    	
		    }
		    else if (oritentation == 8) 
		    {
		    	matrix = new Matrix();
		    	matrix.postRotate(270);
		    	width = maxHeight;
		    	height = maxWidth;
		    }		    
		}
		catch (IOException e)
		{
			width = maxWidth;
			height = maxHeight;
			e.printStackTrace();
		}		
		
		bitmap = 
			createScaledBitmapFromImageFile(
				filePath, width, height);	
		
		if(matrix != null && bitmap != null)
		{
			Bitmap tempBitmap = 
				Bitmap.createBitmap(
					bitmap, 
					0, 0, 
					bitmap.getWidth(), bitmap.getHeight(), 
					matrix, true);
			bitmap.recycle();
			bitmap = tempBitmap;
		}
		
		return bitmap;
	}

	/**
	 * Returns null when the file is missing or cannot be decoded; one FileInputStream serves both
	 * the bounds pass and the real decode.
	 */
	public static Bitmap createScaledBitmapFromImageFile(
		String filePath,
		int maxWidth, int maxHeight)
	{
	    FileInputStream is = null;
	    Bitmap bitmap =	null;
		try {
			    File fp = new File(filePath);
	            is = fp.exists() ? new FileInputStream(fp) : null;
		    } 
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
	    }
			   
		BitmapFactory.Options options =
			new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
	  	BitmapFactory.decodeStream(is, null, options);
		
		// BitmapFactory sets outWidth to -1 when the bounds pass cannot decode, so the stream is
		// closed and null returned before the second pass.
		if(options.outWidth == -1)
		{
			try {
				if(is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		options.inSampleSize = 
			ImageUtils.calculateInSampleSize(
				options.outWidth, options.outHeight, 
				maxWidth, maxHeight);			        
		options.inJustDecodeBounds = false;
		try {
			// The bounds pass consumed the stream, so its file channel is rewound to the start
			// before the real decode.
			is.getChannel().position(0);
		    bitmap = BitmapFactory.decodeStream(is, null, options);
		    is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	
	/**
	 * inPurgeable lets the platform drop pixel memory and redecode from the array on demand, on
	 * versions that honor it.
	 */
	public static Bitmap decodeByteArray(
			final byte[] byteArray)
	{
		Bitmap retBitmap ;
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		
		retBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, opt);
	
		return retBitmap;
	}
	
	public static Bitmap decodeResource(
			Resources resources,
			int srcId)
	{
		Bitmap retBitmap;
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;		 
	
		retBitmap = BitmapFactory.decodeResource(resources, srcId, opt);
		return retBitmap;
	}
			
	/**
	 * Pixels are density times dp, rounded: 10 dp at density 1.5 gives 15 px.
	 */
	public static int dpToPx(
		Resources resources,
		float fVal)
	{
		int retInt;
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		float density = displayMetrics.density;
		float dpsPerDp = 1.0f;
		float fDPI= dpsPerDp * density;
        float fA = fDPI * fVal;
        retInt = Math.round(fA);
        return retInt;
    }
		
	/**
	 * Draws onto a mutable copy and leaves the original untouched; an original with no config is
	 * copied as ARGB_8888.
	 */
	public static Bitmap drawWatermarkTextToBitmap(
		Bitmap originalBitmap, 
		String watermarkText)
	{
		Bitmap bitmap;
		
		Bitmap.Config config = originalBitmap.getConfig();
		if(config == null)
			config = Bitmap.Config.ARGB_8888;
		
		bitmap = originalBitmap.copy(config, true);
		
		Canvas canvas = new Canvas(bitmap);

		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(Color.rgb(61, 61, 61));
		// Text size is 14/128 of the bitmap height, integer-divided first: a bitmap 256 px high
		// gives 28.
		paintText.setTextSize((bitmap.getHeight() * 14) / 128);
		paintText.setShadowLayer(1f, 0f, 1f, Color.WHITE);
		
		Rect bounds = new Rect();

		int x = 0;
		// Drops leading characters until the text width fits, so the end of the text stays
		// visible, right-aligned at x.
		do 
		{
			paintText.getTextBounds(watermarkText, 0, watermarkText.length(), bounds);
			x = bitmap.getWidth() - bounds.width();

			if (x < 0)
			{
				watermarkText = watermarkText.substring(1);
			}
		} 
		while (x < 0);
		
		// y is the text baseline, placed one text-bounds height above the bottom edge.
		int y = bitmap.getHeight() - bounds.height();
		
		canvas.drawText(watermarkText, x, y, paintText);
		
		return bitmap;
	}

	/**
	 * Compresses to JPEG in memory; nQuality is the 0-100 quality passed to Bitmap.compress.
	 */
	public static byte[] encodeToJPEG(
		Bitmap bitmap, 
		int nQuality)
	{
		byte[] retBuf;
		
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, os);
	    retBuf = os.toByteArray();
	    return retBuf;
	}

	/**
	 * Bounds-only decode: returns Options with outWidth, outHeight and outMimeType filled and no
	 * pixels allocated.
	 */
	public static BitmapFactory.Options getBitmapOptionsFromImageFile(String filePath)
	{
		FileInputStream is = null;
		try 
		{
			is = new FileInputStream(new File(filePath));
		} 
		catch (FileNotFoundException e1)  
		{
		    e1.printStackTrace();
		}

		BitmapFactory.Options options =
			new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
	  	BitmapFactory.decodeStream(is, null, options);
	  	
	  	try 
	  	{
			if (is != null)
				is.close();
		} 
	  	catch (IOException e) 
	  	{
			e.printStackTrace();
		}
		return options;
	}	
	
	public static float getDisplayDensity(Context context ) 
	{
		WindowManager wm = (WindowManager) context.getSystemService(
			Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.density;
	}	

	@SuppressLint("NewApi")
	public static int getDisplayHeight(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(
			Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();	
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Display.getSize exists from HONEYCOMB_MR2; older versions fall back to the getHeight
		// call.
		if (SystemInfo.Version.sdkAboveOrEqual(
			Build.VERSION_CODES.HONEYCOMB_MR2)) 
		{
			Point size = new Point();
			display.getSize(size);		
			return size.y;
		} 
		else 
		{
			return display.getHeight();
		}
	}

	@SuppressLint("NewApi")
	public static int getDisplayWidth(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(
			Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();	
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Same version split as getDisplayHeight, reading the x size instead.
		if (SystemInfo.Version.sdkAboveOrEqual(
			Build.VERSION_CODES.HONEYCOMB_MR2)) 
		{
			Point size = new Point();
			display.getSize(size);		
			return size.x;
		} 
		else 
		{
			return display.getWidth();
		}
	}
	
	/**
	 * Private so the class, which holds only static methods, is never instantiated.
	 */
	private ImageUtils()
	{
	
	}
}

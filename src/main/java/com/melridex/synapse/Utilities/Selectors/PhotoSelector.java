/*
 * Lets an activity get an image or a video from the camera or from a picker, and turns the result
 * into a scaled, rotated photo, an optional square thumbnail, and JPEG byte arrays of both. The
 * caller sets a selection type, then an option with sizes, then calls action(), which starts the
 * matching external activity. The host activity must forward its onActivityResult calls here,
 * where each request code is decoded, the bitmaps and byte arrays are filled, and the listener is
 * told the selection type. Photo capture shares the output file path with the result handler
 * through static fields of MediaPickerDefinition, and cropping hands the full-size result back
 * through ImageCroperActivity.LargeBitmap.
 */
package com.melridex.synapse.Utilities.Selectors;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.synapse.R;
import com.melridex.synapse.Utilities.SynapseUtils;
import com.melridex.synapse.Utilities.mediapicker.MediaPickerDefinition;
import com.melridex.synapse.Utilities.mediapicker.utils.Utils;
import com.melridex.synapse.Utilities.widget.ImageCroper.ImageCroperActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import com.melridex.synapse.ReqCode;

public class PhotoSelector
{
	/**
	 * Selection types, switched on by action() and setSelectionOption(); the two PICK_STILL types
	 * are handled the same way everywhere in this class.
	 */
	public static final int SELECTION_TYPE_NULL = 0;
	public static final int SELECTION_TYPE_CAP_STILL = 1;
	public static final int SELECTION_TYPE_CAP_MOVIE = 2;
	public static final int SELECTION_TYPE_PICK_STILL = 3;
	public static final int SELECTION_TYPE_PICK_STILL_C = 4;
	public static final int SELECTION_TYPE_PICK_MOVIE = 5;

	/**
	 * Selection options; the meaning of the two int arguments of setSelectionOption() depends on
	 * which one is chosen.
	 */
	public static final int SELECTION_OPTION_NULL = 0;
	public static final int SELECTION_OPTION_WITH_CROP = 1;
	public static final int SELECTION_OPTION_WITH_THUMB = 2;
	/**
	 * With this option the first int argument is a recording time rather than a width.
	 */
	public static final int SELECTION_OPTION_SET_LENGTH = 3;

	private Activity mActivity;
	private int mSelectionType;
	private int mSelectionOption;
	private int mReqThumbSizeWidth;
	private int mReqThumbSizeHeight;
	private int mReqRecordingTime;
	/**
	 * Both bitmaps are owned here: each is recycled before it is replaced and again in reset(), so
	 * a bitmap got from a getter must not be used after those calls.
	 */
	private Bitmap mThumbnailBitmap;
	private Bitmap mPhotoBitmap;
	private byte[] mThumbnailByteArray;
	private byte[] mPhotoByteArray;
	/**
	 * Set from the result Intent of a movie or photo pick, and cleared by setSelectionType() so a
	 * new selection cannot reuse an earlier Uri.
	 */
	private Uri mSelectedUri;

	/**
	 * Default thumbnail size, used only by the crop option when both requested sizes are zero.
	 */
	private static final int THUMBNAIL_WIDTH = 128;
	private static final int THUMBNAIL_HEIGHT = 128;
	/**
	 * Upper bound on the longer side of a decoded photo, applied through a sample size in
	 * createPhotoBitmap().
	 */
	private static final int PHOTO_TARGET_SIZE = 720;
	private ResultListener mResultListener;

	public interface ResultListener
	{
		public void onPhotoSelectionResult(int selectionType);
	}


	/**
	 * Leaves the type and option at NULL, so action() does nothing until setSelectionType() and
	 * setSelectionOption() are called.
	 */
	public PhotoSelector(Activity activity, ResultListener listener)
	{
		mSelectionType = SELECTION_TYPE_NULL;
		mSelectionOption = SELECTION_OPTION_NULL;
		mReqThumbSizeWidth = 0;
		mReqThumbSizeHeight = 0;
		mReqRecordingTime = 0;
		mThumbnailBitmap = null;		
		mPhotoBitmap = null;
		mThumbnailByteArray = null;
		mPhotoByteArray = null;
		mSelectedUri = null;
		mActivity = activity;
		mResultListener = listener;
	}

	private void startPhotoPicker()
	{
		// Each start method checks for external storage first and shows a toast instead of
		// starting anything if it is missing; a missing handler activity also ends in a toast.
		if (SynapseUtils.isExtStorageMounted())
		{
			try
			{
				mActivity.startActivityForResult(newPhotoPickerIntent(), ReqCode.PICK_PHOTO);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_photo_not_supported), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_no_ext_storage), Toast.LENGTH_SHORT).show();
		}
	}

	private void startMoviePicker()
	{
		if (SynapseUtils.isExtStorageMounted())
		{
			try
			{
				mActivity.startActivityForResult(newMoviePickerIntent(), ReqCode.PICK_MOVIE);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_photo_not_supported), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_no_ext_storage), Toast.LENGTH_SHORT).show();
		}
	}

	private void startPhotoCapture()
	{
		if (SynapseUtils.isExtStorageMounted())
		{
			try
			{
				mActivity.startActivityForResult(newPhotoCaptureIntent(), ReqCode.CAPT_PHOTO);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_photo_not_supported), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_no_ext_storage), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startMovieCapture()
	{
		if (SynapseUtils.isExtStorageMounted())
		{
			try
			{
				mActivity.startActivityForResult(newPhotoMovieIntent(), ReqCode.CAPT_MOVIE);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_photo_not_supported), Toast .LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_no_ext_storage), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the photo file to the cropper with the thumbnail size as outputX and outputY; its
	 * result comes back to onActivityResult() as CROP_PHOTO.
	 */
	private void startImageCroperActivity(String imagePath)
	{
		Intent intent = new Intent();
		intent.setClass(mActivity, ImageCroperActivity.class);
		Uri photoUri = Uri.fromFile(new File(imagePath));
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("outputX", mReqThumbSizeWidth); 
		intent.putExtra("outputY", mReqThumbSizeHeight);
		intent.putExtra("fixedAspectRatio", true);	
		mActivity.startActivityForResult(intent, ReqCode.CROP_PHOTO);
	}

	@SuppressLint("InlinedApi")
	private Intent newPhotoPickerIntent()
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]
		{ "image/jpeg", "image/png" });
		return intent;
	}

	private Intent newPhotoCaptureIntent()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Calendar cal = Calendar.getInstance();
		// The file name is a timestamp to the second, so two captures in the same second get the
		// same path.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		String timeStamp = sdf.format(cal.getTime());
		String outputFilePath = Utils.CAMERA_ROLL + "/" + timeStamp + ".jpg";
		File subFolder = new File(outputFilePath);
		if (SystemInfo.Version.sdkAboveOrEqual(24))
		{
			MediaPickerDefinition.outputFileUri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider", subFolder);
		}
		else
		{
			MediaPickerDefinition.outputFileUri = Uri.fromFile(subFolder);
		}
		// The path is kept in a static field because onActivityResult() reads the file back from
		// it after the camera returns.
		MediaPickerDefinition.outputFilePath = outputFilePath;
		intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaPickerDefinition.outputFileUri);
		return intent;
	}

	@SuppressLint("InlinedApi")
	private Intent newMoviePickerIntent()
	{
		Intent intent;
		// ACTION_OPEN_DOCUMENT exists only from API 19, so older devices fall back to
		// ACTION_GET_CONTENT.
		if (SystemInfo.Version.sdkStrictlyBelow(19))
		{
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		}
		else
		{
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		}
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		intent.setType("video/*");		
		
		return intent;
	}
	
	private Intent newPhotoMovieIntent()
	{
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// The limit set through SELECTION_OPTION_SET_LENGTH; EXTRA_DURATION_LIMIT is read in
		// seconds.
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mReqRecordingTime);
		// A quality of 0 asks for the lower of the two levels MediaStore defines.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 13179648L);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Decodes a photo file, downsampled so its longer side comes near PHOTO_TARGET_SIZE and
	 * rotated upright from its EXIF orientation; throws IOException if the file cannot be read.
	 */
	private Bitmap createPhotoBitmap(String imagePath) throws IOException
	{
		File imageFile = new File(imagePath);
		FileInputStream fis = new FileInputStream(imageFile);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions; the stream is then used up, so it is closed
		// and the file is opened again for the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(fis, null, options);
		fis.close();
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		int sampleSize = 1;
		// Example: a 2000x1500 image is landscape, 2000 / 720 = 2.78 rounds to 3, so inSampleSize
		// is 3; an image of 720 or less on its longer side keeps a sample size of 1.
		if (imageWidth > imageHeight)
		{
			if (imageWidth > PHOTO_TARGET_SIZE)
			{
				int heightRatio = (float) imageWidth / (float) PHOTO_TARGET_SIZE > 1 ? 
						Math.round((float) imageWidth / (float) PHOTO_TARGET_SIZE) : 1;
				sampleSize = heightRatio > 1 ? heightRatio : 1;
			}
		}
		else
		{
			if (imageHeight > PHOTO_TARGET_SIZE)
			{
				int widthRatio = (float) imageHeight / (float) PHOTO_TARGET_SIZE > 1 ? 
						Math.round((float) imageHeight / (float) PHOTO_TARGET_SIZE) : 1;
				sampleSize = widthRatio > 1 ? widthRatio : 1;
			}
		}
		ExifInterface ei = new ExifInterface(imagePath);
		// A missing orientation tag gives -1, which matches no case and leaves the matrix null, as
		// do flipped orientations.
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		Matrix matrix = null;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
		{
			matrix = new Matrix();
			matrix.postRotate(90);
		}
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
		{
			matrix = new Matrix();
			matrix.postRotate(180);
		}
		else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
		{
			matrix = new Matrix();
			matrix.postRotate(270);
		}
		
		fis = new FileInputStream(imageFile); 
		Bitmap photoBitmap;
		// With no downsampling the image is decoded without the options object, which still has
		// inJustDecodeBounds set.
		if (sampleSize == 1)
		{
			photoBitmap = BitmapFactory.decodeStream(fis);
		}
		else
		{
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			photoBitmap = BitmapFactory.decodeStream(fis, null, options);
		}
		fis.close();
		if (matrix != null)
		{
			// The rotated copy replaces the decoded bitmap, which is recycled so only one full
			// image stays in memory.
			Bitmap rotatedBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
			photoBitmap.recycle();
			return rotatedBitmap;
		}
		return photoBitmap;
	}

	/**
	 * Scales the shorter side to the requested thumbnail size and crops the centre; the input
	 * bitmap is always recycled, which is why callers pass a copy of mPhotoBitmap.
	 */
	private Bitmap createThumbnailBitmap(Bitmap photoBitmap)
	{
		Bitmap thumbBitmap;
		if (photoBitmap.getWidth() > photoBitmap.getHeight())
		{
			// Example with a 128x128 request: a 960x720 photo scales to 170x128 (integer
			// division), then leftX = 85 - 64 = 21 and rightX = 149 give a 128-pixel-wide centre
			// crop.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(photoBitmap, photoBitmap.getWidth() * mReqThumbSizeHeight / photoBitmap.getHeight(),
					mReqThumbSizeHeight, true);
			photoBitmap.recycle();
			// In this branch only mReqThumbSizeHeight is used, so the crop is square even when the
			// requested width differs.
			int leftX = scaledBitmap.getWidth() / 2 - scaledBitmap.getHeight() / 2;
			int rightX = scaledBitmap.getWidth() / 2 + scaledBitmap.getHeight() / 2;
			Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, leftX, 0, rightX - leftX, scaledBitmap.getHeight());
			scaledBitmap.recycle();
			thumbBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());
			croppedBitmap.recycle();
		}
		else if (photoBitmap.getWidth() < photoBitmap.getHeight())
		{
			// The portrait branch mirrors the landscape one and uses only mReqThumbSizeWidth.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(photoBitmap, mReqThumbSizeWidth,
					photoBitmap.getHeight() * mReqThumbSizeWidth / photoBitmap.getWidth(), true);
			photoBitmap.recycle();
			int topY = scaledBitmap.getHeight() / 2 - scaledBitmap.getWidth() / 2;
			int bottomY = scaledBitmap.getHeight() / 2 + scaledBitmap.getWidth() / 2;
			Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, 0, topY, scaledBitmap.getWidth(), bottomY - topY);
			scaledBitmap.recycle();
			thumbBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());
			croppedBitmap.recycle();
		}
		else
		{
			// Only a square photo is scaled to both requested sides.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(photoBitmap, mReqThumbSizeWidth, mReqThumbSizeHeight, true);
			photoBitmap.recycle();
			thumbBitmap = scaledBitmap;
		}
		return thumbBitmap;
	}

	/**
	 * Reads the thumbnail MediaStore keeps for a video, taking the Uri's last path segment as the
	 * video id; a segment that is not a number throws NumberFormatException, which the movie
	 * result handler catches.
	 */
	private Bitmap createThumbnailBitmap(Uri uri)
	{
		final int thumbnailKind = 1;
		int thumbnailId = Integer.parseInt(uri.getLastPathSegment());
		ContentResolver resolver = mActivity.getContentResolver();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		return MediaStore.Video.Thumbnails.getThumbnail(resolver, thumbnailId, thumbnailKind, opts);
	}

	/**
	 * SELECTION_TYPE_NULL and unknown types match no case and start nothing.
	 */
	public void action()
	{
		switch (mSelectionType)
		{
		case SELECTION_TYPE_CAP_STILL:
			startPhotoCapture();
			break;
		case SELECTION_TYPE_PICK_STILL:
			//fall through
		case SELECTION_TYPE_PICK_STILL_C:
			startPhotoPicker();
			break;
		case SELECTION_TYPE_CAP_MOVIE:
			startMovieCapture();
			break;
		case SELECTION_TYPE_PICK_MOVIE:
			startMoviePicker();
			break;
		}
	}
	
	public void destroy()
	{
		reset();
	}

	/**
	 * Must be called from the host activity's onActivityResult() for every result; request codes
	 * not handled here are ignored.
	 */
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("BaseFragmentActivity", "PhotoSelector >>>>>>>>>>>>> onActivityResult >> requestCode: " + requestCode);
		switch (requestCode)
		{
		//captured photo
		case ReqCode.CAPT_PHOTO:
			if (resultCode == Activity.RESULT_OK)
			{
				File imageFile = new File(MediaPickerDefinition.outputFilePath);
				if (imageFile.exists())
				{
					try
					{
						// The broadcast asks the media scanner to index the new file so it appears
						// in the gallery.
						mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
						ByteArrayOutputStream bos;
						if (mPhotoBitmap != null)
						{
							mPhotoBitmap.recycle();
						}
						mPhotoBitmap = createPhotoBitmap(MediaPickerDefinition.outputFilePath);
						bos = new ByteArrayOutputStream();
						// Every photo and thumbnail in this class is stored as JPEG at quality 80.
						mPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						mPhotoByteArray = bos.toByteArray();
						bos.close();
						// Only the crop and thumbnail options go on past encoding the photo, so
						// with any other option the listener is not called here.
						if (mSelectionOption == SELECTION_OPTION_WITH_CROP)
						{
							try
							{
								// When the cropper starts, the listener is called later from the
								// CROP_PHOTO case; if it cannot be started, a centre-cropped
								// thumbnail is made here instead.
								startImageCroperActivity(MediaPickerDefinition.outputFilePath);
							}
							catch (ActivityNotFoundException e)
							{
								if (mThumbnailBitmap != null)
								{
									mThumbnailBitmap.recycle();
								}
								mThumbnailBitmap = createThumbnailBitmap(mPhotoBitmap.copy(mPhotoBitmap.getConfig(), true));
								bos = new ByteArrayOutputStream();
								mThumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
								mThumbnailByteArray = bos.toByteArray();
								bos.close();
								if (mResultListener != null)
								{
									mResultListener.onPhotoSelectionResult(mSelectionType);
								}
							}
						}
						else if (mSelectionOption == SELECTION_OPTION_WITH_THUMB)
						{
							if (mThumbnailBitmap != null)
							{
								mThumbnailBitmap.recycle();
							}
							mThumbnailBitmap = createThumbnailBitmap(mPhotoBitmap.copy(mPhotoBitmap.getConfig(), true));
							bos = new ByteArrayOutputStream();
							mThumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
							mThumbnailByteArray = bos.toByteArray();
							bos.close();
							if (mResultListener != null)
							{
								mResultListener.onPhotoSelectionResult(mSelectionType);
							}
						}
					}
					catch (FileNotFoundException e)
					{
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_photo_not_supported), Toast.LENGTH_SHORT).show();
						mThumbnailByteArray = null;
						mPhotoByteArray = null;
					}
					catch (IOException e)
					{
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_photo_not_supported), Toast.LENGTH_SHORT).show();
						mThumbnailByteArray = null;
						mPhotoByteArray = null;
					}
				}
			}
			break;
		//captured movie
		case ReqCode.CAPT_MOVIE:
			// fall through
		//picked movie
		case ReqCode.PICK_MOVIE:
			// Capture and pick share this path: both only need the returned Uri to build a
			// thumbnail, and no photo bytes are made for a video.
			if (resultCode == Activity.RESULT_OK)
			{
				if (data != null)
				{
					mSelectedUri = data.getData();
				}
				// If the result carries no Intent, the Uri left by an earlier result is used;
				// setSelectionType() clears it to null, which skips this block.
				if (mSelectedUri != null)
				{
					try
					{
						if (mThumbnailBitmap != null)
						{
							mThumbnailBitmap.recycle();
						}
						// The MediaStore thumbnail is passed on to the square crop, which recycles
						// it once the thumbnail is made.
						mThumbnailBitmap = createThumbnailBitmap(createThumbnailBitmap(mSelectedUri));
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						mThumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						mThumbnailByteArray = bos.toByteArray();
						bos.close();
						if (mResultListener != null)
						{
							mResultListener.onPhotoSelectionResult(mSelectionType);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
			}
			break;
		//picked photo
		case ReqCode.PICK_PHOTO:
			if (resultCode == Activity.RESULT_OK)
			{
				String imagePath = null;
				if (data != null)
				{
					mSelectedUri = data.getData();
					Log.i("BaseFragmentActivity", "PhotoSelector >>>>>>>>>>>>> onActivityResult >> PICK_PHOTO:  " + mSelectedUri);
					Log.i("BaseFragmentActivity", "PhotoSelector >>>>>>>>>>>>> onActivityResult >> getPathFromURI ");
					// The picked Uri is turned into a file path because createPhotoBitmap() and
					// ExifInterface work on paths; without a path nothing is decoded.
					imagePath = SynapseUtils.Path.getPathFromURI(mActivity, mSelectedUri);
				}
				if (mSelectedUri != null && imagePath != null)
				{
					try
					{
						ByteArrayOutputStream bos;
						if (mPhotoBitmap != null)
						{
							mPhotoBitmap.recycle();
						}
						mPhotoBitmap = createPhotoBitmap(imagePath);
						bos = new ByteArrayOutputStream();
						mPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						mPhotoByteArray = bos.toByteArray();
						bos.close();
						if (mSelectionOption == SELECTION_OPTION_WITH_CROP)
						{
							try
							{
								startImageCroperActivity(imagePath);
							}
							catch (ActivityNotFoundException e)
							{
								if (mThumbnailBitmap != null)
								{
									mThumbnailBitmap.recycle();
								}
								mThumbnailBitmap = createThumbnailBitmap(mPhotoBitmap.copy(mPhotoBitmap.getConfig(), true));
								bos = new ByteArrayOutputStream();
								mThumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
								mThumbnailByteArray = bos.toByteArray();
								bos.close();
								if (mResultListener != null)
								{
									mResultListener.onPhotoSelectionResult(mSelectionType);
								}
							}
						}
						else if (mSelectionOption == SELECTION_OPTION_WITH_THUMB)
						{
							if (mThumbnailBitmap != null)
							{
								mThumbnailBitmap.recycle();
							}
							mThumbnailBitmap = createThumbnailBitmap(mPhotoBitmap.copy(mPhotoBitmap.getConfig(), true));
							bos = new ByteArrayOutputStream();
							mThumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
							mThumbnailByteArray = bos.toByteArray();
							bos.close();
							if (mResultListener != null)
							{
								mResultListener.onPhotoSelectionResult(mSelectionType);
							}
						}
					}
					catch (FileNotFoundException e)
					{
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_photo_not_supported), Toast.LENGTH_SHORT).show();
						mThumbnailByteArray = null;
						mPhotoByteArray = null;
					}
					catch (IOException e)
					{
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_photo_not_supported), Toast.LENGTH_SHORT).show();
						mThumbnailByteArray = null;
						mPhotoByteArray = null;
					}
				}
			}
			break;
			//cropped photo
		case ReqCode.CROP_PHOTO:
			// The cropper returns the thumbnail as the "data" extra and the full-size result
			// through the static LargeBitmap.
			if(resultCode == Activity.RESULT_OK && data != null)
			{
				Bundle bundleExtra = data.getExtras();
				if(bundleExtra != null)
				{
					if (mThumbnailBitmap != null)
					{
						mThumbnailBitmap.recycle();
					}
					mThumbnailBitmap = bundleExtra.getParcelable("data");
					if (ImageCroperActivity.LargeBitmap != null)
					{
						// The static bitmap is copied so it can be recycled and set to null below,
						// freeing the cropper's memory.
						mPhotoBitmap = ImageCroperActivity.LargeBitmap.copy(ImageCroperActivity.LargeBitmap.getConfig(), false);
					}
					ByteArrayOutputStream bos;
					try
					{
						bos = new ByteArrayOutputStream();
						mThumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						mThumbnailByteArray = bos.toByteArray();
						bos.close();
						if (ImageCroperActivity.LargeBitmap != null)
						{
							bos = new ByteArrayOutputStream();
							mPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
							mPhotoByteArray = bos.toByteArray();
							bos.close();
							ImageCroperActivity.LargeBitmap.recycle();
							ImageCroperActivity.LargeBitmap = null;
						}
						if (mResultListener != null)
						{
							mResultListener.onPhotoSelectionResult(mSelectionType);
						}
					}
					catch (IOException e)
					{
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.toast_photo_not_supported), Toast.LENGTH_SHORT).show();
						mThumbnailByteArray = null;
						mPhotoByteArray = null;
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Base-2 logarithm by change of base; for example log2(8) is 3 up to floating-point rounding.
	 */
	public double log2(double d)
	{
	    return Math.log (d)/Math.log(2);
	}
	
	/**
	 * Frees both bitmaps, clears all results and sets the type and option back to NULL; requested
	 * sizes and recording time keep their values.
	 */
	public void reset()
	{
		mSelectionType = SELECTION_TYPE_NULL;
		mSelectionOption = SELECTION_OPTION_NULL;
		if (mThumbnailBitmap != null)
		{
			mThumbnailBitmap.recycle();
		}
		mThumbnailBitmap = null;
		if (mPhotoBitmap != null)
		{
			mPhotoBitmap.recycle();
		}
		mPhotoBitmap = null;
		mThumbnailByteArray = null;
		mPhotoByteArray = null;
		mSelectedUri = null;
		// The reference shared with the cropper is dropped so a later CROP_PHOTO result does not
		// see a bitmap from this selection.
		ImageCroperActivity.LargeBitmap = null;
	}

	public byte[] getThumbnailByteArray()
	{
		return mThumbnailByteArray;
	}
	
	public byte[] getPhotoByteArray()
	{
		return mPhotoByteArray;
	}
	
	public void setResultListener(ResultListener listener)
	{
		mResultListener = listener;
	}
	
	/**
	 * Must be called before setSelectionOption(), which decides how to read its arguments from the
	 * stored type.
	 */
	public void setSelectionType(int type)
	{
		mSelectedUri = null;
		mSelectionType = type;
	}
	
	public int getSelectionType()
	{
		return mSelectionType;
	}
	
	/**
	 * Stores the option for every type, but stores sizes or a time only for combinations listed
	 * below; any other pair leaves earlier sizes and time unchanged.
	 */
	public void setSelectionOption(int option, int reqWidthOrTime, int reqHeight)
	{
		mSelectionOption = option;
		switch (mSelectionType)
		{
		case SELECTION_TYPE_CAP_STILL:
			if (option == SELECTION_OPTION_WITH_THUMB)
			{
				mReqThumbSizeWidth = reqWidthOrTime;
				mReqThumbSizeHeight = reqHeight;
			}
			else if(option == SELECTION_OPTION_WITH_CROP)
			{
				// Crop with both sizes zero falls back to 128x128; the thumbnail option has no
				// default, so it needs real sizes.
				if(reqWidthOrTime == 0 && reqHeight == 0)
				{
					mReqThumbSizeWidth = THUMBNAIL_WIDTH;
					mReqThumbSizeHeight = THUMBNAIL_HEIGHT;
				}
				else
				{
					mReqThumbSizeWidth = reqWidthOrTime;
					mReqThumbSizeHeight = reqHeight;
				}
			}
			break;
		case SELECTION_TYPE_CAP_MOVIE:
			if (option == SELECTION_OPTION_SET_LENGTH)
			{
				mReqRecordingTime = reqWidthOrTime;
			}
			else if(option == SELECTION_OPTION_WITH_THUMB)
			{
				mReqThumbSizeWidth = reqWidthOrTime;
				mReqThumbSizeHeight = reqHeight;
			}
			break;
		case SELECTION_TYPE_PICK_STILL:
			// fall through
		case SELECTION_TYPE_PICK_STILL_C:
			if(option == SELECTION_OPTION_WITH_THUMB)
			{
				mReqThumbSizeWidth = reqWidthOrTime;
				mReqThumbSizeHeight = reqHeight;
			}
			else if(option == SELECTION_OPTION_WITH_CROP)
			{
				if(reqWidthOrTime == 0 && reqHeight == 0)
				{
					mReqThumbSizeWidth = THUMBNAIL_WIDTH;
					mReqThumbSizeHeight = THUMBNAIL_HEIGHT;
				}
				else
				{
					mReqThumbSizeWidth = reqWidthOrTime;
					mReqThumbSizeHeight = reqHeight;
				}
			}
			break;
		case SELECTION_TYPE_PICK_MOVIE:
			// The time stored for a picked movie is read only by newPhotoMovieIntent(), which only
			// the capture type uses.
			if (option == SELECTION_OPTION_SET_LENGTH)
			{
				mReqRecordingTime = reqWidthOrTime;
			}
			else if(option == SELECTION_OPTION_WITH_THUMB)
			{
				mReqThumbSizeWidth = reqWidthOrTime;
				mReqThumbSizeHeight = reqHeight;
			}
			break;
		}
	}
	
	public Bitmap getPhotoBitmap()
	{
		return mPhotoBitmap;
	}
	
	public Uri getSelectedFileUri()
	{
		return mSelectedUri;
	}
	
	/**
	 * Starts the chosen activity at once; no listener is set, so the caller has to call
	 * setResultListener() or use the getters after forwarding results.
	 */
	public PhotoSelector(Activity activity, int selectionType, int selectionOption, int reqWidthOrTime, int reqHeight)
	{
		mActivity = activity;
		setSelectionType(selectionType);
		setSelectionOption(selectionOption, reqWidthOrTime, reqHeight);
		action();
	}

	public Bitmap getThumbnailBitmap()
	{
		return mThumbnailBitmap;
	}
	
	/**
	 * Lets the caller replace the stored results; the bitmaps are left untouched.
	 */
	public void setPhotoByteArray(byte[] photoByteArray)
	{
		mPhotoByteArray = photoByteArray;
	}
	
	public void setThumbnailByteArray(byte[] thumbByteArray)
	{
		mThumbnailByteArray = thumbByteArray;
	}
}

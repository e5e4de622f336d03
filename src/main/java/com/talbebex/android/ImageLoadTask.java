package com.talbebex.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Decodes a local image file into a bitmap off the UI thread, downsampled to the target view's
 * size. The weak reference keeps the task from holding the view alive.
 */
class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
	
	private final WeakReference<ImageView> imageViewRef;
	private int sampleSize=0;
	 
	public ImageLoadTask(ImageView imageView) {
		imageViewRef = new WeakReference<ImageView>(imageView);
		// The view keeps its latest task, so an older task for a recycled row does not draw.
		imageView.setTag(this);
	}
	
	// Decode image in background.
	@Override
	protected Bitmap doInBackground(String... params) {
		return decodeSampled(params);
	}

	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		showBitmap(bitmap);
	}

	
	/**
	 * paths[0] is a file path. Returns null if the file is missing or the view has been collected.
	 */
	protected Bitmap decodeSampled(String... paths) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		try (FileInputStream in = new FileInputStream(new File(paths[0]))) {
			// The bounds-only pass fills outWidth/outHeight without allocating pixels. The stream
			// is used up, so a new one is opened for the real decode.
			BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		ImageView imageView;
		if (imageViewRef != null) imageView = imageViewRef.get();
		else  imageView = null;
		if(imageView != null){
			int imageMeasuredWidth    = imageView.getMeasuredWidth();
			int imageMeasuredHeight    = imageView.getMeasuredHeight();
			// A view that has not been measured yet reports 0, so a 2048×1536 target is used
			// instead.
			if(imageMeasuredWidth == 0 || imageMeasuredHeight == 0) {
				imageMeasuredWidth = 2048;
				imageMeasuredHeight = 1536;
			}
			// Calculate inSampleSize
			options.inSampleSize  = calculateInSampleSize(options, imageMeasuredWidth, imageMeasuredHeight);
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inInputShareable   = true;
			options.inPurgeable        = true;
			try (FileInputStream in = new FileInputStream(new File(paths[0]))) {
				return BitmapFactory.decodeStream(in, null, options);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	
	}
	
	
	/**
	 * Runs on the UI thread. Does nothing if decoding failed, the view is gone or a newer task
	 * (or a rebind) has taken the view.
	 */
	protected void showBitmap(Bitmap bitmap) {
		if (imageViewRef != null && bitmap != null) {
		    final ImageView imageView = imageViewRef.get();
		    if (imageView != null && imageView.getTag() == this) {
		    	imageView.setImageBitmap(bitmap);
		    	imageView.invalidate();
		    }
		}
	}

	
	 /**
	  * Gives 1 when the image fits. For a 4000×3000 image and a 1000×1000 target, the ratios are 3
	  * and 4, so the smaller, 3, is used.
	  */
	 public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
	
		if (height > reqHeight || width > reqWidth) {
	
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
	
			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	
		}
	
		return inSampleSize;
	}

}

/*
 * Shows a portrait camera preview with a semi-transparent overlay image, takes a picture, draws
 * the overlay onto it and returns the result to the calling activity. onCreate reads the overlay
 * path and the fill, aspect and capture-mode extras. onResume opens the camera, and surfaceChanged
 * picks a picture size, sizes the preview view and overlay, and starts the preview. A shutter tap
 * calls takePicture. photoCallback then runs onPictureTake on a new thread, which rotates and
 * composites the photo and saves it as a DCIM file ("url"), a Base64 string ("base64") or a media
 * library entry before finishing. surfaceChanged writes AdjustedPreviewSize, and onPictureTake
 * reads it to scale the overlay.
 */
package jp.co.seltazo.html5app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.dorrinia.jguidest.R;

@SuppressLint("NewApi")
public class CaptureOverlay extends WebActivity implements View.OnClickListener {
	
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	/**
	 * Opened in onResume and released and nulled in onPause; the surface callbacks dereference it
	 * without a check, so they rely on running between those two calls.
	 */
	private Camera camera = null;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reads it to restart the
	 * preview on a surface that survived the pause.
	 */
	private boolean hasSurface = false;
	/**
	 * True only after startPreview and before the next stopPreview or takePicture; it gates the
	 * shutter and every stopPreview call.
	 */
	private boolean inPreview = false;
	
	String OverlayImage;
	String FillOverlay;
	String KeepAspectRatio;
	/**
	 * Parsed from the lowercased extras; together they pick one of the three overlay sizing modes
	 * in PreviewOverlay.
	 */
	boolean Fill;
	boolean KeepAR;
	String CaptureMode;
	ImageView image;
	/**
	 * Shown by photoCallback on the camera callback and dismissed at the end of onPictureTake.
	 */
	ProgressDialog dialog; 

	/**
	 * Points at the same Size object as the preview size read in surfaceChanged. SetPreviewSize
	 * then overwrites its height with the usable screen height, and onPictureTake divides the
	 * photo height by it.
	 */
	private Camera.Size AdjustedPreviewSize;
	Camera.Size mPreviewSize;
	
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView: a window feature cannot be requested once content has been
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		
		// Получаем настройки оверлея из намерения
		
		OverlayImage = getIntent().getStringExtra("OverlayImage");
		// FillOverlay, KeepAspectRatio and CaptureMode must be present, since toLowerCase is
		// called on them unchecked; lowercasing lets "YES" or "URL" match the comparisons below.
		FillOverlay = getIntent().getStringExtra("FillOverlay");
		FillOverlay = FillOverlay.toLowerCase();
		KeepAspectRatio = getIntent().getStringExtra("KeepAspectRatio");
		KeepAspectRatio = KeepAspectRatio.toLowerCase();
		CaptureMode = getIntent().getStringExtra("CaptureMode");
		CaptureMode = CaptureMode.toLowerCase();
		Fill = getStringBoolean(FillOverlay);
		KeepAR = getStringBoolean(KeepAspectRatio);
		
	    preview = (SurfaceView) findViewById(R.id.surface);
	    previewHolder = preview.getHolder();
	    previewHolder.addCallback(surfaceCallback);
	    // Camera preview surfaces needed this type on older platform releases; later releases set
	    // it themselves and ignore the call.
	    previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	
	    ImageView shutter = (ImageView) findViewById(R.id.imageShutter);
	    shutter.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// The preview stops while a picture is taken, so a second tap waits for none.
	    		if (inPreview) {
	    			inPreview = false;
	    			camera.takePicture(null, null, photoCallback);
	    		}
	    	}
	    });
	}

	/**
	 * Only the exact strings "true" and "yes" give true; empty or any other text gives false, and
	 * null throws.
	 */
	boolean getStringBoolean(String str)
	{
		if (str.equals("true") || str.equals("yes"))
			return true;
		else
			return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
	    // Key code 4 is Back; it ends the activity as RESULT_OK with CaptureMethod 0 and an empty
	    // CaptureJSON.
	    if (event.getKeyCode() == 4) {
	    	Intent data = new Intent(_self, WebActivity.class);
	    	data.putExtra("CaptureMethod", 0);
	    	data.putExtra("CaptureJSON", "");
	    	setResult(RESULT_OK, data);
			System.gc();
	    	finish();
	    	return false;
	    }
	    return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Opens the first back-facing camera; onPause releases it, so each resume opens it afresh.
	    camera = Camera.open();
	    // A surface that outlived the pause gets no surfaceChanged, so the preview starts here.
	    if (hasSurface) {
	    	surfaceCallback.surfaceCreated(previewHolder);
	    	surfaceCallback.surfaceChanged(previewHolder, PixelFormat.UNKNOWN, preview.getWidth(), preview.getHeight());
	    }
	}

	
	@Override
	public void onPause() {
		if (inPreview) {
			camera.stopPreview();
			inPreview = false;
		}
		// The camera onResume opened is given back whether or not the preview ran.
		if (camera != null) {
			// Drops the preview callback installed in surfaceCreated before the camera is
			// released.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		super.onPause();
	}
	
	// Общий способ для: обработать данные скриншота, наложить на него оверлейный рисунок и сохранить в указанном формате
	// или выполнить действие с медиатекой
	
	public void onPictureTake(byte[] data, Camera camera) {
		// The first decode reads only the dimensions. Above 640x640 pixels the sample size is
		// floor(sqrt(pixels / target)) + 1; for example 4000x3000 gives sqrt(12000000 / 409600) ≈
		// 5.41, so a sample size of 6 is requested.
		int sampleSize = 1;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		int pixels = opt.outWidth * opt.outHeight;
		int target = 640*640;
		    
		if (pixels > target)
			sampleSize = (int)((Math.sqrt( (double)pixels / (target) )) + 1);
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sampleSize;
		Bitmap photoSrc = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

		Bitmap overlay = null;
		Bitmap photo = null;
		Bitmap stuck = null;
		
		try
		{
			// For a BitmapDrawable this is the drawable's own bitmap, which is recycled once
			// compositing is done.
			overlay = drawableToBitmap(Drawable.createFromPath(OverlayImage));
			if (photoSrc != null)
			{
				int sw = photoSrc.getWidth();
				int sh = photoSrc.getHeight();
				Matrix mtx = new Matrix();
				// The sensor image is landscape while the preview is shown turned 90 degrees in
				// portrait, so the photo gets the same quarter turn.
				mtx.postRotate(90);
				photo = Bitmap.createBitmap(photoSrc, 0, 0, sw, sh, mtx, true);
				photoSrc.recycle();
				photoSrc = null;
			}

			Matrix ovMtx = new Matrix();
			Camera.Size prev = AdjustedPreviewSize;
			// Rescales the overlay from preview size to photo size; a photo 1333 pixels tall
			// against an adjusted preview height of 1777 gives 0.75. If the photo or overlay
			// failed to load, the resulting exception is caught and stuck stays null.
			float scale = (float)photo.getHeight() / (float)AdjustedPreviewSize.height;
			ovMtx.postScale(scale, scale);
			Bitmap scaledSrc = Bitmap.createBitmap(overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), ovMtx, true);
			 
			stuck = scaledSrc;
		} catch (Exception e) {
			stuck = null;
			Log.e("Error", "Cannot stick image and overlay together: " + e.toString());
		}
		
		// Draws into photo itself; with a null photo or overlay, putOverlay only logs, and photo
		// is then saved without an overlay.
		putOverlay(photo, stuck, getStringBoolean(FillOverlay), getStringBoolean(KeepAspectRatio));
		
		if (overlay != null)
			overlay.recycle();
		
		
		if (photo != null)
		{
			if (CaptureMode.toLowerCase().equals("url"))
			{
            	long tsLong = System.currentTimeMillis();
            	String targetDir = Environment.getExternalStoragePublicDirectory(
            			Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
        
            	File filePath = new File(targetDir);
            	   
            	if(!filePath.exists()) {
            	    filePath.mkdirs();
            	}
        
            	Date d = new Date(tsLong);
            	// The name is the current date and time down to milliseconds (the S field), so two
            	// captures in the same second get different files.
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_S");
            	String dateStr = sdf.format(d);
                File pictureFile = new File(targetDir + "/" + dateStr + ".jpg");
                
                FileOutputStream fos = null;
                // Ends true only when the write succeeded and neither flush nor close failed.
                boolean saved = false;
                try {
					fos = new FileOutputStream(pictureFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
                
                if(fos != null)
                {
                	ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                	photo.compress(Bitmap.CompressFormat.JPEG, 90, baos);  
                	try
                	{
                		fos.write(baos.toByteArray());
                		saved = true;
                	} catch (IOException e) {
                		e.printStackTrace();
                	}
                }
                
                if (fos != null)
                {
                	try {
                		fos.flush();
                	} catch (IOException e) {
                		e.printStackTrace();
                		saved = false;
                	}
                	try {
                		fos.close();
                	} catch (IOException e) {
                		e.printStackTrace();
                		saved = false;
                	}
                }
                
                String resJSON = pictureFile.getAbsolutePath();
            	Intent resData = new Intent(_self, WebActivity.class);
            	resData.putExtra("CaptureMethod", 2);
            	resData.putExtra("CaptureJSON", resJSON);
            	// Only a photo written whole is returned; otherwise the caller gets no result.
            	if (saved)
            		setResult(RESULT_OK, resData);
            } else if (CaptureMode.toLowerCase().equals("base64")) {
				try
				{
	            	ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	            	photo.compress(Bitmap.CompressFormat.JPEG, 90, baos);  
	            	byte[] b = baos.toByteArray();
	            	
					String resJSON;
					// NO_WRAP emits the whole JPEG as one line with no line breaks.
					resJSON = Base64.encodeToString(b, Base64.NO_WRAP);
	            	
                	Intent resData = new Intent(_self, WebActivity.class);
                	resData.putExtra("CaptureMethod", 3);
                	resData.putExtra("CaptureJSON", resJSON);
                	setResult(RESULT_OK, resData);
				} catch (Exception e) {
					Log.e("Error", "Cannot create image base64 representation: " + e.toString());
				}
            } else {
				try
				{
					// Empty title and description; CaptureMethod 1 carries no path, only that the
					// insert did not throw.
					MediaStore.Images.Media.insertImage(getContentResolver(), photo, "", "");
	            	Intent resData = new Intent(_self, WebActivity.class);
	            	resData.putExtra("CaptureMethod", 1);
	            	resData.putExtra("CaptureJSON", "");
	            	setResult(RESULT_OK, resData);
				} catch (Exception e) {
					Log.e("Error", "Cannot save image to the library: " + e.toString());
				}
            }
		}
		

		System.gc();
		dialog.dismiss();
	    finish();
	}
	
	@Override
	public void onClick(View arg0) {
		
	}

	@Override
	public void closeView() {
		
	}
	
	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		public void onPictureTaken(final byte[] data, final Camera camera) {
			// Picture callbacks arrive on the thread that opened the camera, here the UI thread,
			// so the dialog can be shown directly.
			dialog = ProgressDialog.show(CaptureOverlay.this, "", getResources().getString(R.string.LabelSavingAfterCapture));
			// Decoding, compositing and saving run on a new thread after a one-second pause, which
			// keeps the UI thread free while the dialog shows.
			new Thread() {
				public void run() {
					try {Thread.sleep(1000);} catch (Exception e) {}
					onPictureTake(data, camera);
				}
			}.start();
		}
	};
	
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// The parameters below are applied with the preview stopped; a running preview is
			// halted first and restarted at the end.
			if (inPreview) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				inPreview = false;
			}

			setOrientation();
	        Camera.Parameters parameters = camera.getParameters();
	        Camera.Size previewSize = parameters.getPreviewSize();
	        // The picture size is matched to the preview's aspect ratio, so the saved photo frames
	        // roughly what the preview shows.
	        Camera.Size pictureSize = getBestPictureSize(previewSize, parameters);
	        
	        float splitWidth = (float)GetScreenSize().widthPixels / GetScreenSize().heightPixels;
	        // The picture's height over its width is compared with the screen's width over its
	        // height, because the landscape picture is shown turned into portrait.
	        float splitR = (float)pictureSize.height / pictureSize.width;
	        float sw, sh;
	        float scaleFactor;

	        if (splitWidth < splitR)
	        {
	        	sw = GetScreenSize().heightPixels;
	        	sh = pictureSize.width;
	        }
	        else
	        {
	        	sw = GetScreenSize().widthPixels;
	        	sh = pictureSize.height;
	        }
   	       // Example: a 1080x1920 screen (0.5625) and picture 4000x3000 (0.75) take the first
   	       // branch. The scale is 1920/4000 = 0.48, giving 1920 by 1440: the preview fills the
   	       // screen's height.
   	       scaleFactor = sw / sh;
   	       
       	   float adjPrevW = scaleFactor * pictureSize.width;
       	   float adjPrevH = scaleFactor * pictureSize.height;
       	   
       	   // Width and height are swapped for portrait, so the existing example's 1920 by 1440
       	   // becomes width 1440 and height 1920. All three names point at one Size object. That
       	   // object is not passed back through setPreviewSize, so the camera's preview size stays
       	   // as it was.
       	   AdjustedPreviewSize = previewSize;
       	   AdjustedPreviewSize.width = (int)adjPrevH;
       	   AdjustedPreviewSize.height = (int)adjPrevW;
   	       mPreviewSize = previewSize;
	       
	       // SetPreviewSize lays out the surface view, and PreviewOverlay sizes the overlay to the
	       // surface's reported width and height.
	       SetPreviewSize(AdjustedPreviewSize.width, AdjustedPreviewSize.height);
	       PreviewOverlay(width, height);
	        
	        if (previewSize != null) {
	        	int w = pictureSize.width;
	        	int h = pictureSize.height;
	        	
		        parameters.setPictureSize(w, h);
		        // Turns the landscape sensor preview upright for the portrait screen.
		        camera.setDisplayOrientation(90);
		        
		        camera.setParameters(parameters);
		        try {
		        	camera.setPreviewDisplay(previewHolder);
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
		        camera.startPreview();
		        // Re-enables the shutter.
		        inPreview = true;
	        }
	        
	        if (holder.getSurface() == null) {}
		}
	
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			hasSurface = true;
			try {
				// Needs camera to be open already; onResume opens it before calling this itself.
				// The empty PreviewCallback is cleared again in surfaceChanged and onPause.
				camera.setPreviewDisplay(holder);
				camera.setPreviewCallback(new Camera.PreviewCallback() {
					public void onPreviewFrame(byte[] data, Camera camera){
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			hasSurface = false;
		}
	
		// Корректировка показа в зависимости от ориентации (ландшафт/портрет)
		
		protected void setOrientation() {
			// Pins the activity to portrait, which the 90-degree rotations and width/height swaps
			// assume.
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		private DisplayMetrics GetScreenSize()
		{
			DisplayMetrics dm = new DisplayMetrics();
			// Each call builds a new DisplayMetrics, so surfaceChanged and SetPreviewSize read the
			// display afresh on every call.
			getWindowManager().getDefaultDisplay().getMetrics( dm );
			return dm;
		}

		private int GetStatusBarHeight()
		{
			Rect rectgle= new Rect();
			Window window= getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
			// The top of the visible frame equals the status bar height while the bar is shown,
			// and 0 when it is hidden.
			return rectgle.top;
		}
		
		private void SetPreviewSize(int sw, int sh)
		{
			DisplayMetrics screenDM = GetScreenSize();
			RelativeLayout bottomRow = (RelativeLayout)findViewById(R.id.BottomRow);
			float sf = 1.0f;
			float sh2 = sh;
			float screenHCorr = screenDM.heightPixels - bottomRow.getHeight() - GetStatusBarHeight();

			if (sh2 > screenHCorr)
				sf = screenHCorr / sh2;
			sw = (int)(sw * sf);
			sh = (int)(sh * sf);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sw, sh);
			lp.leftMargin = (screenDM.widthPixels - sw) / 2;
			lp.topMargin = ((screenDM.heightPixels - bottomRow.getHeight() - GetStatusBarHeight()) - sh) / 2;
	   	    // Only the height is replaced with the usable height; the width keeps the unscaled
	   	    // value, and onPictureTake uses this height for its overlay scale.
	   	    AdjustedPreviewSize.height = screenDM.heightPixels - bottomRow.getHeight() - GetStatusBarHeight();
			preview.setLayoutParams(lp);
		}
		
		// Установка размера снимка
		
	    private Camera.Size getBestPictureSize(Camera.Size s, Camera.Parameters p) {
	    	// The first size whose aspect ratio is nearest the preview's. 1920x1080 and 1280x720
	    	// both give the same 16/9 value, so an exact match wins when there is one.
	    	float aspectPrev = (float)s.width / (float)s.height;
	    	
			// Ties keep the earlier entry because the comparison is strict; an empty list returns
			// null.
			List<Camera.Size> psz = p.getSupportedPictureSizes();
			Camera.Size res = null;
			float resDiff = Float.MAX_VALUE;
			for(int i = 0; i < psz.size(); i++)
			{
				Camera.Size ps = psz.get(i);
				float aspectPic = (float)ps.width / (float)ps.height;
				if (Math.abs(aspectPrev - aspectPic) < resDiff)
				{
					res = ps;
					resDiff = Math.abs(aspectPrev - aspectPic);
				}
			}
			return res;
	    }
	
	};
	
	// Вставка оверлея поверх скриншота
	
	public void putOverlay(Bitmap source, Bitmap overlay, boolean fill, boolean ar)
	{
		try {
			int resh = source.getHeight();
			int resw = source.getWidth();
			int oh = overlay.getHeight();
			int ow = overlay.getWidth();
			Canvas canvas = new Canvas(source);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	
			RectF outRect = new RectF(0, 0, ow, oh);
			RectF dstRect = new RectF(0, 0, resw, resh);
			Matrix m = new Matrix();
			if (fill)
			{
				m.setRectToRect(outRect, dstRect,
						ar ? Matrix.ScaleToFit.CENTER : Matrix.ScaleToFit.FILL);
			}
			else
			{
				float dx = dstRect.centerX() - outRect.centerX();
				float dy = dstRect.centerY() - outRect.centerY();
				m.postTranslate(dx, dy);
			}
			canvas.drawBitmap(overlay, m, paint);
		}
		catch(Exception e)
		{
			Log.e("Error", "Cannot put overlay onto a static image: " + e.toString());
		}
	}
	
	private void PreviewOverlay(int width, int height)
	{
		Bitmap scaledOverlay = null;
		Drawable ovdb = Drawable.createFromPath(OverlayImage);
		image = (ImageView)findViewById(R.id.imageOverlay);
		Bitmap ovb;
		// Fits inside width by height while keeping its aspect. For example, a 600x800 overlay
		// (1.333) on a 1080x1920 surface (1.778) takes the first branch and becomes 1080 by 1440.
		if (Fill && KeepAR)
		{
			ovb = ((BitmapDrawable)ovdb).getBitmap();
			float aspect = (float)ovb.getHeight() / (float)ovb.getWidth();
			float targetW, targetH;
			float showAspect = (float)height / (float)width;
			if (showAspect > aspect)
			{
				targetW = width;
				targetH = targetW * aspect;
			}
			else
			{
				targetH = height;
				targetW = targetH / aspect;
			}
			int w = (int)targetW;
			int h = (int)targetH;
			scaledOverlay = Bitmap.createScaledBitmap(ovb, w, h, true);
			// At the same size createScaledBitmap hands back ovb itself, which is shown.
			if (scaledOverlay != ovb)
				ovb.recycle();
		} else if (Fill && !KeepAR) {
			ovb = ((BitmapDrawable)ovdb).getBitmap();
			scaledOverlay = Bitmap.createScaledBitmap(ovb, width, height, true);
			if (scaledOverlay != ovb)
				ovb.recycle();
		} else {
			// Without fill, the overlay is shown at its natural size.
			scaledOverlay = CaptureOverlay.drawableToBitmap(ovdb);
		}
		image.setImageBitmap(scaledOverlay);
		// Both branches give 80 percent opacity: 204 of 255 equals 0.8.
		if (android.os.Build.VERSION.SDK_INT >= 11)
			image.setAlpha((float)0.8);
	    else
	    	image.setAlpha((int)204);
	}

	/**
	 * A BitmapDrawable yields its own backing bitmap; any other drawable is drawn into a new ARGB
	 * bitmap of its intrinsic size. A null drawable, or one without an intrinsic size, throws
	 * inside the try and returns null.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
		    return ((BitmapDrawable)drawable).getBitmap();
		}
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap); 
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		} catch (Exception e) {
			Log.e("Error", "Cannot create bitmap: " + e.toString());
		}
		
		return bitmap;
	}
	
	/**
	 * Returns the largest-area supported preview size that fits within width by height; on equal
	 * areas the first one wins, and null is returned when none fits.
	 */
	private Camera.Size getBestPreviewSize(int width, int height,	Camera.Parameters parameters) {
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

						if (newArea > resultArea)
							result = size;
				}
			}
		}

		return (result);
	}
	
}

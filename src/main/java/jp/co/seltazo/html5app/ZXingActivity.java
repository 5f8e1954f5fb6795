/*
 * A QR scanning screen built in code. onCreate lays out a camera SurfaceView, a marked scan
 * square, a header, an explanation and a cancel button, all sized from a 320-unit-wide design
 * scaled to the screen width. The surface callbacks and onResume open the back camera, choose a
 * preview size and start the preview. Timer tasks that hop back to the UI thread then run an
 * autofocus loop and a loop of one-shot preview callbacks. Each frame is cropped to the scan
 * square and decoded with ZXing; a success returns the text to the caller, and onPause releases
 * the camera.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.common.util.AppUtil;
import jp.co.seltazo.html5app.common.SystemController;
import jp.dorrinia.jguidest.R;

public class ZXingActivity extends Activity implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback {
	/**
	 * Pixel-count bounds used by findPreviewPoint. For example, 640x480 = 307200 lies between
	 * 76800 and 384000.
	 */
	private static final int MAX_PREVIEW_PIXCELS = 800 * 480;
	private static final int MIN_PREVIEW_PIXCELS = 320 * 240;
	private static final String TAG = "ZXingTest";
	private Camera myCamera;
	private SurfaceView surfaceView;
	/**
	 * Records whether the surface currently exists, so onResume can open the camera at once
	 * instead of waiting for surfaceCreated.
	 */
	private Boolean hasSurface;
	private Boolean initialized;
	private Point screenPoint;
	private Point previewPoint;
	private String barcodeResult;

	SystemController _sys;
	ZXingActivity _self;
	LinearLayout _rootLayout;
	RelativeLayout _baseLayout;
	RelativeLayout _overlayLayout;
	Handler _handler = new Handler();
	boolean _isSurfaceInit = false;

	/**
	 * Design units: every layout value is given in a 320-wide space. baseH can be recomputed in
	 * onCreate to match the screen's aspect ratio.
	 */
	float baseW = 320;
	float baseH = 480;
	int displayWidth;
	int displayHeight;
	private View centerView;




	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		_sys = SystemController.getInstance();
		_self = this;

		_rootLayout = new LinearLayout(this);
		_rootLayout.setOrientation(LinearLayout.VERTICAL);
		_rootLayout.setBackgroundColor(Color.BLACK);
		_rootLayout.setGravity(Gravity.CENTER);
		setContentView(_rootLayout, new LinearLayout.LayoutParams(_sys.FP, _sys.FP));

		// ベースレイアウト
		_baseLayout = new RelativeLayout(this);
		_baseLayout.setBackgroundColor(Color.WHITE);
		_rootLayout.addView(_baseLayout, new LinearLayout.LayoutParams(_sys.FP, _sys.FP));


		// スクリーンのサイズ取得
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int windowWidth = metrics.widthPixels;
		int windowHeight = metrics.heightPixels;


		displayWidth = windowWidth;
		// A negative statusBarH derives the height from the 320x480 design ratio. Otherwise baseH
		// is fitted to the area below the status bar: for a 1080x1920 window and a status bar of
		// 72, displayHeight is 1848 and baseH is (int)(1848*320/1080) = 547.
		if(_sys.statusBarH < 0) {
			displayHeight = (int)(baseH * windowWidth / baseW);
		}
		else {
			displayHeight = (int)(windowHeight - _sys.statusBarH);
			baseH = (int)(displayHeight * baseW / displayWidth);

		}

		_isSurfaceInit = false;

		surfaceView = new SurfaceView(this);
		_baseLayout.addView(surfaceView, createParam(0f, 0f, baseW, baseH));

		// 真ん中のエッジ部分用の真ん中
		centerView = new View(this);
		// An invisible view that marks the scan square, 240 units wide, 100 units down and centred
		// at x = (320-240)/2 = 40. onPreviewFrame crops frames by this view's position, so it must
		// keep the same rectangle as qr_frame.
		_baseLayout.addView(centerView, createParam((baseW - 240) / 2, 100, 240, 240));



		// トリミング枠
		ImageView qr_frame = new ImageView(this);
		qr_frame.setImageResource(R.drawable.qr_frame);
		qr_frame.setScaleType(ScaleType.FIT_XY);
		_baseLayout.addView(qr_frame, createParam((baseW - 240) / 2, 100, 240, 240));


		// 上の部分
		ImageView qr_top = new ImageView(this);
		qr_top.setImageResource(R.drawable.qr_top);
		qr_top.setScaleType(ScaleType.FIT_XY);
		// The int overload scales the same way as the float one; only the rounding differs.
		_baseLayout.addView(qr_top, createParam(0, 0, 320, 49));

		String title = getResources().getString(R.string.LabelQRTitle);
		TextView titleLabel = AppUtil.createTextView(this, title, 20, Color.WHITE, Gravity.CENTER);
		_baseLayout.addView(titleLabel, _sys.createParam(0, 0, 320, 49));



		// 一番した
		ImageView qr_bottom = new ImageView(this);
		qr_bottom.setImageResource(R.drawable.qr_bottom);
		qr_bottom.setScaleType(ScaleType.FIT_XY);
		// Anchored to the bottom of the design height. With baseH 547 it starts at y = 379.
		_baseLayout.addView(qr_bottom, createParam(0, baseH - 169 + 1, 320, 169));


		String qr_explanation = getResources().getString(R.string.LabelQRExplanation);
		TextView titleExplanation = AppUtil.createTextView(this, qr_explanation, 15, Color.WHITE, Gravity.CENTER);
		_baseLayout.addView(titleExplanation, _sys.createParam(0, baseH - 169 + 1 + 30, 320, 60));


		Button bt = new Button(this);
		bt.setText(getResources().getString(R.string.LabelButtonCancel));
		bt.setTextColor(Color.WHITE);
		bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.qr_button));
		// The cancel button finishes without calling setResult, so the caller gets the default
		// RESULT_CANCELED.
		_baseLayout.addView(bt, createParam(21, baseH - 47 - 20, 278, 47));

		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ZXingActivity.this.finish();
			}
		});


		hasSurface = false;
		initialized = false;

	}



	private void initCamera(SurfaceHolder holder) {
		try {
			// Failures are only logged. myCamera then stays null, which surfaceChanged turns into
			// the error dialog.
			openCamera(holder);
		} catch (Exception e) {
			_sys.log(e.getMessage());
		}
	}

	private void openCamera(SurfaceHolder holder) throws IOException {
		if (myCamera == null) {
			myCamera = Camera.open();
			// Camera.open() returns null when the device has no back-facing camera.
			if (myCamera == null) {
				throw new IOException();
			}
		}

		// The preview must be bound to this surface before surfaceChanged calls startPreview.
		myCamera.setPreviewDisplay(holder);

		if (!initialized) {
			initialized = true;
		}

		// A rotation of 90 degrees shows the sensor's landscape image upright on a portrait
		// screen.
		if (isPortrait()) {
			myCamera.setDisplayOrientation(90);
		} else {
			myCamera.setDisplayOrientation(0);
		}
	}

	private void closeCamera() {
		if (myCamera != null) {
			myCamera.stopPreview();
			myCamera.release();
			myCamera = null;
		}
	}

	protected boolean isPortrait() {
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public void onAutoFocus(boolean success, Camera camera) {
		// This re-arms the next autofocus 3 s after a success or 1 s after a failure, which makes
		// it a loop. Once onPause has nulled myCamera, the scheduled call throws inside its empty
		// catch and the loop stops.
		callAutoFocus(success ? 3000 : 1000);

	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		try {

			Camera.Size size = camera.getParameters().getPreviewSize();


			int x = 0;
			int y = 0;
			int width = 0;
			int height = 0;
			if (isPortrait()) {
				// Preview data stays in sensor orientation whatever setDisplayOrientation says, so
				// in portrait the view's top and height map to buffer x and width. For example, a
				// top of 337 px on an 1848 px surface with a 1280-wide preview gives x =
				// 337*1280/1848 = 233.
				x = centerView.getTop() * size.width / surfaceView.getHeight();
				y = centerView.getLeft() * size.height / surfaceView.getWidth();
				width = centerView.getHeight() * size.width / surfaceView.getHeight();
				height = centerView.getWidth() * size.height / surfaceView.getWidth();
			} else {
				x = centerView.getLeft() * size.width / surfaceView.getWidth();
				y = centerView.getTop() * size.height / surfaceView.getHeight();
				width = centerView.getWidth() * size.width / surfaceView.getWidth();
				height = centerView.getHeight() * size.height / surfaceView.getHeight();
			}

			// The crop must lie inside the frame, or this constructor throws. Errors in this outer
			// block are logged without requesting another frame.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
				data,
				size.width, size.height,
				x, y, width, height,
				false);

			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			MultiFormatReader reader = new MultiFormatReader();
			try {
				// decode throws when no code is found. The catch below then asks for the next
				// frame after 100 ms, and repeating that is the scan loop.
				barcodeResult = reader.decode(bitmap).getText();
				// No further frame is requested after a success, so scanning stops during the 2 s
				// delay before the result is returned.
				callBackBarcodeResult();

			} catch (Exception e) {
				_sys.log(e.getMessage());
				callOnPreviewFrame(100);

			}
		}
		catch (Exception e) {
			_sys.log(e.getMessage());

		}

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		// A null camera means opening failed. The dialog cannot be cancelled, so only OK closes
		// it, and that finishes the activity.
		if(myCamera == null) {

			AlertDialog.Builder errorDialog = new AlertDialog.Builder(_self);
			errorDialog.setCancelable(false);
			errorDialog.setTitle("エラー");
			errorDialog.setMessage("背面カメラがないため起動できません。");
			errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ZXingActivity.this.finish();
				}
			});
			errorDialog.show();

			return;
		}
		Camera.Parameters parameters = myCamera.getParameters();
		boolean isPortrait = isPortrait();

		if (isPortrait) {
			myCamera.setDisplayOrientation(90);
		} else {
			myCamera.setDisplayOrientation(0);
		}

		// Picks the supported size with the largest height that does not exceed prev_h, which is
		// the screen width in portrait. For example, with a width of 1080 and sizes 1920x1080,
		// 1280x720 and 640x480, it picks 1920x1080. On ties the earlier entry wins, because the
		// comparison is strict.
		List<Camera.Size> size_list = parameters.getSupportedPreviewSizes();
		Camera.Size size = null;
		int prev_h = (isPortrait ? displayWidth: displayHeight);
		for (int i = 0, j = size_list.size(); i < j; ++i) {


			if(size_list.get(i).height <= prev_h) {
				if(size == null) {
					size = size_list.get(i);
				}
				else if(size.height < size_list.get(i).height) {
					size = size_list.get(i);
				}
			}

		}
		// When no size fits, the first listed size is used.
		if(size == null) {
			size = size_list.get(0);
		}

		parameters.setPreviewSize(size.width, size.height);

		surfaceView.getLayoutParams();

		myCamera.setParameters(parameters);
		// These two timers start the autofocus loop and the frame-decoding loop once the preview
		// is running.
		myCamera.startPreview();
		callAutoFocus(500);
		callOnPreviewFrame(1000);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The guard stops a second camera setup while the surface stays alive.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is not released here; closeCamera in onPause does that.
		hasSurface = false;
	}


	protected void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder = surfaceView.getHolder();

		if (hasSurface) {
			initCamera(surfaceHolder);
			// A surface that stayed gets no surfaceChanged, so the preview and scanning start here.
			surfaceChanged(surfaceHolder, PixelFormat.UNKNOWN, surfaceView.getWidth(), surfaceView.getHeight());
		} else {
			// Without a surface yet, the registered callbacks open the camera in surfaceCreated
			// and start the preview in surfaceChanged.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

	}

	protected void onPause() {
		// The camera is released on every pause and reopened in onResume.
		closeCamera();
		if (!hasSurface) {
			surfaceView.getHolder().removeCallback(this);
		}

		super.onPause();
	}

	// 自動フォーカス関連
	private void callAutoFocus(long duration) {
		// Each call makes its own Timer and therefore its own thread. The cancel inside run ends
		// that thread after its single task.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// One run each: the timer's thread ends with it.
				timer.cancel();
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							// Passing _self routes the result to onAutoFocus, which schedules the
							// next focus.
							myCamera.autoFocus(_self);
						}
						catch (Exception e) {
						}
					}
				});
			}
		}, duration);
	}


	// 読み取り結果を返して終了
	private void callBackBarcodeResult() {
		// Waits 2000 ms, then returns the decoded text to the caller as the "barcode_result" extra
		// with RESULT_OK on the UI thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {

						Intent intent = new Intent();
	            		intent.putExtra("barcode_result", barcodeResult);
	            		setResult(RESULT_OK, intent);
	            		finish();
					}
				});
			}
		}, 2000);
	}


	// プレビューフレームの取得を予約
	private void callOnPreviewFrame(long duration) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// One run each: the timer's thread ends with it.
				timer.cancel();
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							// A one-shot callback delivers a single frame to onPreviewFrame and
							// then unregisters itself, so every further frame needs a new call.
							myCamera.setOneShotPreviewCallback(_self);
						}
						catch (Exception e) {
						}
					}
				});
			}
		}, duration);
	}



	// 基準のサイズから画面にあわせます
	private LinearLayout.LayoutParams createParam(float w, float h) {
		return new LinearLayout.LayoutParams((int)scaleToScreen(w), (int)scaleToScreen(h));
	}

	private LinearLayout.LayoutParams createParam(int w, int h) {
		return new LinearLayout.LayoutParams(scaleToScreen(w), scaleToScreen(h));
	}

	private RelativeLayout.LayoutParams createParam(int x, int y, int w, int h) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(scaleToScreen(w), scaleToScreen(h));
		param.setMargins(scaleToScreen(x), scaleToScreen(y), 0, 0);
		return param;
	}

	private float scaleToScreen(float n) {
		// The scale factor is displayWidth/baseW. For example, 1080/320 = 3.375, so 240 units
		// become 810 px.
		return n * displayWidth / baseW;
	}

	private int scaleToScreen(int n) {
		// n*displayWidth is an int product; dividing by the float baseW gives a float that is then
		// truncated. For example, 49*1080/320 = 165.375 becomes 165.
		return (int)(n * displayWidth / baseW);
	}

	/**
	 * Each of the four values is scaled and then truncated separately.
	 */
	public RelativeLayout.LayoutParams createParam(float x, float y, float w, float h) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)scaleToScreen(w), (int)scaleToScreen(h));
		param.setMargins((int)scaleToScreen(x), (int)scaleToScreen(y), 0, 0);
		return param;
	}


	private void initFromCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();

		// 画面の幅と高さを取得
		WindowManager manager = (WindowManager)getApplication().getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// Swapping puts the long side first, so screenPoint is landscape-shaped in any
		// orientation.
		if(width < height){
			int tmp = width;
			width = height;
			height = tmp;
		}

		screenPoint = new Point(width, height);

		previewPoint = findPreviewPoint(parameters, screenPoint, false);

	}

	private Point findPreviewPoint(Camera.Parameters parameters, Point screen, boolean portrait) {
		// プレビュー画面のサイズを求める
		List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();

		Point ret = null;
		// Chooses the supported size within the pixel bounds whose aspect ratio comes closest to
		// the screen's. The ratios are compared by cross-multiplying instead of dividing.
		int diff = Integer.MAX_VALUE;
		for (Camera.Size size : rawSupportedSizes) {
			int pixcels = size.width * size.height;
			if (pixcels < MIN_PREVIEW_PIXCELS || pixcels > MAX_PREVIEW_PIXCELS) {
				continue;
			}

			int supportedWidth = portrait ? size.height : size.width;
			int supportedHeight = portrait ? size.width : size.height;
			// Zero means an exact ratio match and ends the search. For example, a 1920x1080 screen
			// against 640x360 gives |1920*360 - 640*1080| = 0, while against 800x480 it gives
			// 57600.
			int tmp = Math.abs(screen.x * supportedHeight - supportedWidth * screen.y);
			if (tmp == 0) {
				ret = new Point(supportedWidth, supportedHeight);
				break;
			}
			if (tmp < diff) {
				ret = new Point(supportedWidth, supportedHeight);
				diff = tmp;
			}
		}

		// When no size falls within the bounds, the camera's current preview size is used.
		if (ret == null) {
			Camera.Size defaultSize = parameters.getPreviewSize();
			ret = new Point(defaultSize.width, defaultSize.height);
		}

		return ret;
	}


	private void setCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// previewPoint must already have been set by initFromCameraParameters.
		parameters.setPreviewSize(previewPoint.x, previewPoint.y);
		camera.setParameters(parameters);
	}
}

/*
 * Runs a live camera preview and decodes each preview frame with ZXing until a code is read, then
 * returns its text to the caller and closes. onCreate registers the surface callbacks only when
 * the device reports a camera. surfaceCreated opens and configures the camera and sizes the
 * preview views, surfaceChanged attaches the surface and feeds frames into a callback, and
 * surfaceDestroyed releases the camera. The frame callback uses _IsProcessing so only one frame is
 * decoded at a time. _IsCameraPreview and _Camera gate decoding, so frames that arrive around
 * teardown are ignored.
 */
package com.jaldemex.mycamview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class QRCodeScanActivity extends AppCompatActivity implements SurfaceHolder.Callback {

	private SurfaceView _previewBackground = null;
	private SurfaceView _cameraPreview = null;
	private SurfaceHolder _previewSurfaceHolder = null;
	private TextView _QRCodeResult = null;

	private Camera _Camera = null;
	/**
	 * True only between startPreview and the next stop or release; DetectQRCode refuses to decode
	 * while it is false.
	 */
	private boolean _IsCameraPreview = false;
	/**
	 * Set while a frame is being decoded. It is left true after a successful read, so no further
	 * frames are handled while the activity closes.
	 */
	private boolean _IsProcessing = false;

// ---------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {	
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.qrcode_scan);

			// Without the camera feature no callback is registered, so the camera is never opened
			// and _QRCodeResult stays null.
			if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				// Register callback to initialize camera preview,
				// and get notified if data changes
				getWindow().setFormat(PixelFormat.UNKNOWN);
				_QRCodeResult = (TextView) findViewById(R.id.txtQRCodeResult);
				// Stays hidden until DetectQRCode finds a result; FinishWithResult later reads the
				// decoded text back from this view.
				_QRCodeResult.setVisibility(View.INVISIBLE);

				_previewBackground = (SurfaceView) findViewById(R.id.previewBackground);
				_cameraPreview = (SurfaceView) findViewById(R.id.imageCamPreview);
				_previewSurfaceHolder = _cameraPreview.getHolder();
				_previewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				_previewSurfaceHolder.addCallback(this);
			}

		} catch(Exception e){}
	}

//---------------------------------------------------------------------------------------------
	private void FinishWithResult() {
		// Sends the same text two ways: as the activity result under the key "data", and through
		// the static AddDeviceActivity.UpdateQRCode. The camera is released before finish so that
		// no further preview callbacks run.
		try {			
			// 導回呼叫的Activity
			synchronized (this) {
				Bundle bundle = new Bundle();
				bundle.putString("data", _QRCodeResult.getText().toString() );
				Intent intent = new Intent();
				intent.putExtras(bundle);
				this.setResult(RESULT_OK, intent);				
				AddDeviceActivity.UpdateQRCode(_QRCodeResult.getText().toString());
						
				// 清除Camera
				surfaceDestroyed(_previewSurfaceHolder);
				// 結束Activity
				QRCodeScanActivity.this.finish();
			}
		}
		catch (Exception e) {}	
	}

//---------------------------------------------------------------------------------------------
	public String DetectQRCode(byte[] data, Camera camera) {
		// Returns the decoded text or null. Null covers a null frame, a stopped or released
		// camera, a frame that fails to convert, and a frame with no readable code. In the last
		// case ZXing's decode throws NotFoundException, and the catch below swallows it.
		String _QRCodeString = null;

		if (data == null) return null;

		try {
			if (!_IsCameraPreview || _Camera == null) return null;

			// The frame's size and format are read from the current camera parameters, so the byte
			// array has to match the preview size set in surfaceCreated.
			Camera.Parameters parameters = _Camera.getParameters();
			int previewWidth = parameters.getPreviewSize().width;
			int previewHeight = parameters.getPreviewSize().height;

			// YUV image由Camera物件取得的原始影像資料
			YuvImage yuvimage= new YuvImage(data,
					parameters.getPreviewFormat(), previewWidth, previewHeight, null);

			// Convert to Bitmap
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Rect rect = new Rect(0, 0, previewWidth, previewHeight);
			// The YUV frame goes through JPEG at quality 50 to get a Bitmap that ZXing's
			// RGBLuminanceSource can read.
			yuvimage.compressToJpeg(rect, 50, baos);

			Bitmap bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());

			if (bmp != null) {
				// Converting bitmap to pixels
				int[] pixels = new int[previewWidth * previewHeight];

				// pixels is sized from the preview dimensions, which match the bitmap decoded from
				// the full-frame rect; the row stride equals the bitmap width.
				bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

				// Create LuminanceSource
				LuminanceSource LS = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels);

				// Convert to BinaryBitmap
				BinaryBitmap binary1 = new BinaryBitmap(new HybridBinarizer(LS));

				// With no hints, MultiFormatReader tries every format it supports, so other
				// barcode types can be read as well as QR codes.
				MultiFormatReader reader = new MultiFormatReader();

				// 解析QRCode
				Result result = reader.decode(binary1);

				if (result != null) {
					_QRCodeString = result.getText();
					// 呈現解析的QRCode
					_QRCodeResult.setText(result.getText());
					_QRCodeResult.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
		}
		return _QRCodeString;
	}

// ---------------------------------------------------------------------------------------------
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			// Does nothing until surfaceCreated has opened the camera.
			if (_Camera == null) return;

			// A running preview is stopped first because the display surface is attached again
			// below.
			if (_IsCameraPreview) {
				_Camera.stopPreview();
				_IsCameraPreview = false;
			}

			// Attach to surface
			_Camera.setPreviewDisplay(holder);

			// 預覽方向
			_Camera.setDisplayOrientation(90); //Portrait=90, Landscape=0

			// 預覽回呼
			_Camera.setPreviewCallback(new Camera.PreviewCallback() {

				// 此為程式自動callback
				// data = YUV, camera=Camera硬體物件
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					// 避免重疊處理
					if (!_IsProcessing) {
						String ret;
						_IsProcessing = true;
						// Detect QRCode
						ret = DetectQRCode(data, camera);
						// Only non-null text ends the scan; a null result, including any swallowed
						// failure, clears the flag so the next frame is decoded.
						if (ret != null)
							//Close this Activity
							FinishWithResult();
						else 
							_IsProcessing = false;
					}
				}
			});

			// Start camera
			if (_Camera != null) {
				// Start preview
				_Camera.startPreview();
				// Set only after startPreview returns; if that call throws, the flag stays false
				// and DetectQRCode ignores all frames.
				_IsCameraPreview = true;
			}
		} catch(Exception e){}
	}

// ---------------------------------------------------------------------------------------------
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		// Picks the supported size whose pixel area is closest to width × height, ignoring aspect
		// ratio, and a tie keeps the earlier entry. For example, against 800 × 600 (480000), 640 ×
		// 480 (diff 172800) beats 1280 × 720 (diff 441600). Any failure, such as an empty list,
		// returns null.
		try{
			Camera.Size result = null;
			List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
			result = supportedPreviewSizes.get(0);
	
			final int dstArea = width * height;
	
			int diff;
			int resultDiff = Integer.MAX_VALUE;
	
			for (Camera.Size size : supportedPreviewSizes) {
				diff = Math.abs((size.width * size.height) - dstArea);
				if (diff < resultDiff) {
					result = size;
					resultDiff = diff;
				}
			}
			return result;
		}catch(Exception e){
			return null;
		}
	}

// ---------------------------------------------------------------------------------------------
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the first back-facing camera and picks a preview size near 800 × 600. It applies
		// zoom, focus and frame rate in a single setParameters call; the surface is attached later
		// in surfaceChanged.
		try {
			// 開啟相機
			_Camera = Camera.open();

			// 設置相機參數
			Camera.Parameters parameters = _Camera.getParameters();

			// 設置影像擷取分析大小(畫質越小，計算越快)
			Camera.Size previewSize = getBestPreviewSize(800, 600, parameters);

			// 數位變焦
			if (parameters.getMaxZoom() > 2) {
				// Zoom steps are indices, not ratios; a maxZoom of 60, for example, sets step 30.
				parameters.setZoom(parameters.getMaxZoom() / 2);
			}

			parameters.setPreviewSize(previewSize.width, previewSize.height);

			// 對焦模式 (the mode and the rate below only where the camera offers them, or
			// setParameters rejects all the settings)
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

			// 分析的影像(預覽)更新每秒8幀，與畫質無關
			List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
			if (frameRates != null && frameRates.contains(8))
				parameters.setPreviewFrameRate(8);

			_Camera.setParameters(parameters);

			// Set the preview view size
			ViewGroup.LayoutParams params = _cameraPreview.getLayoutParams();
			// Preview sizes are landscape, and the display is rotated 90°, so the view height
			// becomes width × previewWidth / previewHeight. For example, a 720 px wide view with a
			// 640 × 480 preview gets 960 px; the integer division truncates.
			params.height = params.width * previewSize.width / previewSize.height;
			_cameraPreview.setLayoutParams(params);

			// Set the preview background size
			ViewGroup.LayoutParams params2 = _previewBackground.getLayoutParams();
			// The background is made 8 px wider and 8 px taller than the preview view.
			params2.width = params.width + 8;
			params2.height = params.height + 8;
			_previewBackground.setLayoutParams(params2);
		} catch(Exception e){
			// No camera could be opened (another app holds it, or there is none): say so and go back.
			if (_Camera == null) {
				Toast.makeText(this, R.string.tips_phone_camera_unavailable, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

// ---------------------------------------------------------------------------------------------
	// 當SurfaceHolder釋放Surface會呼叫此方法
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			// The null check makes a second call do nothing; this method is called directly by
			// FinishWithResult and onBackPressed as well as by the surface holder.
			if (_Camera != null) {
				// 清除預覽的回呼運算
				_Camera.setPreviewCallback(null);
				
				// 停止預覽
				_Camera.stopPreview();
				
				// 釋放相機
				_Camera.release();
				// Cleared so that surfaceChanged and DetectQRCode stop using the released camera.
				_Camera = null;
				_IsCameraPreview = false;
			}
		} catch(Exception e){
		}
	}

// ---------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// The camera is released here, before finish, instead of waiting for the surface to be
		// torn down.
		surfaceDestroyed(_previewSurfaceHolder);
		QRCodeScanActivity.this.finish();
	}

}

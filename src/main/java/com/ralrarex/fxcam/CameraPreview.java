/*
 * Shows a camera preview through a chosen effect filter: the camera fills two callback buffers,
 * onPreviewFrame queues each one as a type 1 Frame, and the CaptureDriver thread converts it into
 * whichever of the two bitmaps is not on screen, flips displayIndex, returns the buffer to the
 * camera and requests a redraw. onDraw then paints the current bitmap stretched over the surface
 * through the filter's colour matrix, followed by the filter's tiled canvas and optional centre
 * marks. surfaceCreated must run first to register the buffers and start the thread and preview,
 * and surfaceDestroyed sends a type 9 Frame to end the thread. The lock field keeps a snapshot
 * capture from overlapping a screen draw.
 */
package com.ralrarex.fxcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback, Camera.PreviewCallback {

	volatile Camera camera;
	/**
	 * Index into bitmaps of the frame to show; it is -1 until the capture thread finishes its
	 * first frame, and onDraw and saveSnapshot do nothing while it is negative.
	 */
	volatile int displayIndex = -1;
	volatile Filter filter;
	SurfaceHolder holder;
	Bitmap[] bitmaps;
	int bufferSize;
	/**
	 * Holds at most two pending frames in fair order; enqueueFrame uses offer, so a frame arriving
	 * while two are already waiting is not added.
	 */
	BlockingQueue<Frame> frameQueue = new ArrayBlockingQueue<Frame>(2, true);
	Thread captureThread;
	Camera.Size previewSize;
	boolean running;
	String[] filterNames;
	int filterIndex;
	Rect destRect;
	Paint gridPaint;
	Paint filterPaint;
	boolean gridVisible;
	Object lock;
	Matrix mirrorMatrix;
	List<byte[]> buffers;

	public CameraPreview(Context context, Camera camera, Camera.Size previewSize,
			int bufferSize) {
		super(context);

		// SurfaceView skips onDraw by default; this enables it, since frames are painted here
		// rather than by the camera.
		setWillNotDraw(false);
		lock = new Object();

		this.camera = camera;
		this.previewSize = previewSize;
		this.bufferSize = bufferSize;

		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		bitmaps = new Bitmap[2];
		bitmaps[0] = Bitmap.createBitmap(previewSize.width, previewSize.height,
				Bitmap.Config.ARGB_8888);
		bitmaps[1] = Bitmap.createBitmap(previewSize.width, previewSize.height,
				Bitmap.Config.ARGB_8888);

		// Left and top stay 0; surfaceChanged sets right and bottom so each frame is stretched
		// over the whole surface.
		destRect = new Rect();

		filterPaint = new Paint();

		gridPaint = new Paint();
		gridPaint.setColor(Color.GREEN);
		gridPaint.setStrokeWidth(5);

		filterNames = Filter.listFilterNames();
		reloadFilter();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (camera == null || bitmaps == null || filter == null
				|| displayIndex < 0)
			return;

		// serialize drawing with snapshot capture
		synchronized (lock) {

			// read the index once, the capture thread may change it
			int index = displayIndex;
			Bitmap frameBitmap = bitmaps[index];

			// grab the lock to ensure not currently updating frame
			synchronized (frameBitmap) {

				Bitmap bmp;

				// mirror image
				if (mirrorMatrix != null) {
					// Mirroring needs a temporary bitmap of frame size, because mirrorMatrix
					// translates by previewSize.width. The colour filter is applied once, below.
					bmp = Bitmap.createBitmap(frameBitmap.getWidth(),
							frameBitmap.getHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas mirrorCanvas = new Canvas(bmp);
					mirrorCanvas.drawBitmap(frameBitmap,
							mirrorMatrix, null);
					// filterPaint carries the colour matrix from updateColorFilter, so the
					// filter's offset, scale and saturation are applied while the frame is scaled
					// into destRect.
					canvas.drawBitmap(bmp, null, destRect, filterPaint);
					bmp.recycle();
				} else {
					canvas.drawBitmap(frameBitmap, null, destRect,
							filterPaint);
				}

			}

			// draw overlay
			filter.canvas.draw(canvas);

			// draw grid
			if (gridVisible) {
				// These are integer halves of the view size, and each corner mark is 25 pixels
				// long because 50 / 2 is integer division. Example: a 1080x1920 view gives centre
				// (540, 960), and the top-left mark runs from (490, 910) right to (515, 910) and
				// down to (490, 935).
				float cx = getWidth() / 2;
				float cy = getHeight() / 2;
				float[] pts = {
						// top left
						cx - 50, cy - 50, cx - 50 / 2, cy - 50,
						cx - 50, cy - 50, cx - 50, cy - 50 / 2,
						// top right
						cx + 50, cy - 50, cx + 50 / 2, cy - 50,
						cx + 50, cy - 50, cx + 50, cy - 50 / 2,
						// bottom left
						cx - 50, cy + 50, cx - 50 / 2, cy + 50,
						cx - 50, cy + 50, cx - 50, cy + 50 / 2,
						// bottom right
						cx + 50, cy + 50, cx + 50 / 2, cy + 50,
						cx + 50, cy + 50, cx + 50, cy + 50 / 2, };
				canvas.drawLines(pts, gridPaint);
			}

		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Type 1 carries preview data and type 9 tells CaptureDriver to leave its loop; the timestamp
	 * is passed on to Capture.frame.
	 */
	void enqueueFrame(int type, byte[] data) {
		Frame frame = new Frame(this);
		frame.type = type;
		frame.data = data;
		frame.timestamp = System.currentTimeMillis();

		try {
			frameQueue.offer(frame);
		} catch (Exception e) {
			Log.e("CamView", "offer", e);
		}
	}

	void startCaptureThread() {
		// clear queue
		frameQueue.clear();

		// start thread
		captureThread = new Thread(new CaptureDriver(this));
		captureThread.start();
	}

	void stopCaptureThread() {
		// clear queue
		frameQueue.clear();

		// stop thread
		if (captureThread != null && captureThread.isAlive()) {
			// The marker carries no data; it wakes the take() in CaptureDriver, which then exits.
			// The thread is not joined here.
			enqueueFrame(9, null); // end
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null)
			return;

		try {
			// register for frame streams
			camera.setPreviewDisplay(null);
			camera.setPreviewCallbackWithBuffer(this);

			// allocate buffers for preview
			buffers = new ArrayList<byte[]>(2);
			for (int i = 0; i < 2; ++i) {
				byte[] buf = new byte[bufferSize];
				buffers.add(buf);
			}
			// hand the buffers to the camera
			for (int i = 0; i < 2; ++i) {
				// Only buffers handed over here receive preview data, and CaptureDriver returns
				// each one after converting it, so at most two frames are in flight.
				camera.addCallbackBuffer(buffers.get(i));
			}

			// start consumer thread to process preview queue
			startCaptureThread();

			// start camera
			camera.startPreview();
			running = true;

		} catch (Exception e) {
			// running is set only after startPreview returns, so on any failure it stays false.
			Log.e("CamView", "Start preview", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// resize the drawable to fit the canvas
		if (filter != null)
			filter.setBounds(new Rect(0, 0, width, height));

		// resize destination rectangle for frames
		destRect.right = width;
		destRect.bottom = height;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		running = false;

		// stop consumer
		stopCaptureThread();

		// stop camera preview
		if (camera != null)
			camera.stopPreview();

		// release buffers
		if (buffers != null) {
			buffers.clear();
			buffers = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] frame, Camera camera) {
		if (frame != null && this.camera != null) {
			enqueueFrame(1, frame);
		}
	}

	public void setFilterIndex(int idx) {
		// Out-of-range indices are ignored and the current filter is kept.
		if (idx >= 0 && idx < filterNames.length) {
			filterIndex = idx;
			reloadFilter();
		}
	}

	public int nextFilter() {
		// Wraps around: with three filters, index 2 goes to 0.
		if (++filterIndex >= filterNames.length)
			filterIndex = 0;
		reloadFilter();
		return filterIndex;
	}

	public int previousFilter() {
		// Wraps around: with three filters, index 0 goes to 2.
		if (--filterIndex < 0)
			filterIndex = filterNames.length - 1;
		reloadFilter();
		return filterIndex;
	}

	void reloadFilter() {
		filter = Filter.loadFilter(filterNames[filterIndex]);
		// When called from the constructor the view has no size yet, so the bounds are 0x0 until
		// surfaceChanged sets them again.
		filter.setBounds(new Rect(0, 0, getWidth(), getHeight()));
		updateColorFilter();
	}

	void updateColorFilter() {
		ColorMatrix m1 = new ColorMatrix();
		m1.setSaturation(filter.saturation);

		ColorMatrix m2 = new ColorMatrix();
		m2.setScale(filter.scale, filter.scale, filter.scale, 1f);

		ColorMatrix m3 = new ColorMatrix();
		setLumaOffset(m3, filter.offset);
		// postConcat applies its argument after the existing matrix, so colours get the offset
		// first, then the scale, then the saturation. Example: offset 20 and scale 1.5 turn a
		// channel value of 100 into 180 before saturation.
		m3.postConcat(m2);
		m3.postConcat(m1);

		filterPaint.setColorFilter(new ColorMatrixColorFilter(m3));
	}

	void resetFilterLevels() {
		filter.resetToDefaults();
		updateColorFilter();
	}

	/**
	 * Indices 4, 9 and 14 are the constant column for R, G and B in the 4x5 matrix; alpha is left
	 * alone.
	 */
	void setLumaOffset(ColorMatrix matrix, float offset) {
		float[] m = matrix.getArray();
		m[4] = m[9] = m[14] = offset;
		matrix.set(m);
	}

	String getFilterName() {
		return filter.name;
	}

	final Filter getFilter() {
		return filter;
	}

	/**
	 * Threshold is read by the capture thread for each frame, not by the colour matrix; saturation
	 * keeps its loaded value.
	 */
	void setFilterLevels(int threshold, float offset, float scale) {
		filter.threshold = threshold;
		filter.offset = offset;
		filter.scale = scale;
		updateColorFilter();
	}

	void setGridVisible(boolean visible) {
		gridVisible = visible;
	}

	boolean getGridVisible() {
		return gridVisible;
	}

	void setCamera(Camera camera) {
		// CaptureDriver holds the same monitor while it checks camera and returns a buffer, so a
		// swap here cannot land between that check and the call.
		synchronized (this) {
			this.camera = camera;
		}
	}

	void setMirrored(boolean mirrored) {
		if (mirrored) {
			mirrorMatrix = new Matrix();
			// Scaling and then translating maps x to previewSize.width - x: with a width of 640, x
			// 0 lands at 640 and x 640 lands at 0.
			mirrorMatrix.postScale(-1, 1);
			mirrorMatrix.postTranslate(previewSize.width, 0);
		} else {
			mirrorMatrix = null;
		}
	}

	/**
	 * Returns false when no frame has been shown yet, on any exception, or when compress reports
	 * failure; the saved image is the whole view, including the overlay and the grid.
	 */
	boolean saveSnapshot(String path, boolean rotate) {

		boolean ok = false;

		if (camera == null || bitmaps == null || filter == null
				|| displayIndex < 0)
			return ok;

		try {
			// create bitmap
			Bitmap snapImage = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas snapCanvas = new Canvas(snapImage);

			// draw screen to bitmap
			synchronized (lock) {
				// draw runs onDraw into the snapshot bitmap; onDraw takes lock again, which Java
				// monitors allow for the same thread.
				draw(snapCanvas);
			}

			// rotate image if necessary
			Bitmap modImage = snapImage;
			if (rotate) {
				// The output swaps width and height; the translate centres the original in it, and
				// the rotation turns it 90 degrees about that centre. Example: a 480x800 view
				// gives an 800x480 image, translated by (160, -160) and then rotated about (400,
				// 240).
				int w = getHeight();
				int h = getWidth();
				modImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas modCanvas = new Canvas(modImage);

				Paint paint = new Paint();
				Matrix matrix = new Matrix();
				matrix.setTranslate((float) (w - snapImage.getWidth()) / 2,
						(float) (h - snapImage.getHeight()) / 2);
				matrix.postRotate(90, (float) w / 2, (float) h / 2);
				modCanvas.drawBitmap(snapImage, matrix, paint);
			}

			// save snapshot
			File pictureFile = new File(path);
			FileOutputStream fos = new FileOutputStream(pictureFile);
			boolean written = modImage.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.close();

			// success only when the JPEG was written whole
			ok = written;

		} catch (Exception e) {
			Log.e("CamView", "grab", e);
		}

		return ok;

	}

}

package com.ralrarex.fxcam;

import android.graphics.Bitmap;
import android.util.Log;

import com.ralrarex.lib.Capture;

/**
 * Consumer loop for frameQueue. It runs until a type 9 frame arrives or any exception occurs.
 */
class CaptureDriver implements Runnable {

	final CameraPreview view;

	CaptureDriver(CameraPreview view) {
		this.view = view;
	}

	@Override
	public void run() {

		boolean done = false;

		while (!done) {
			try {
				Frame frame = view.frameQueue.take();

				switch (frame.type) {
				case 1: // new frame

					// we will display the buffer not currently displayed
					int bufIndex = view.displayIndex == 0 ? 1 : 0;
					Bitmap bmp = view.bitmaps[bufIndex];

					// lock the bitmap so onDraw does not read it while it
					// is being filled
					synchronized (bmp) {
						Capture.frame(view.previewSize.width,
								view.previewSize.height, frame.timestamp,
								frame.data, bmp, view.filter.threshold,
								view.filter.color, view.filter.luma,
								view.filter.reverse, view.filter.edge);
					}

					// Set only after the bitmap is filled, so onDraw always sees a complete frame.
					view.displayIndex = bufIndex;
					view.postInvalidate();

					synchronized (view) {
						if (view.camera != null)
							view.camera.addCallbackBuffer(frame.data);
					}
					break;
				case 9: // end thread
					done = true;
					break;
				}
			} catch (Exception e) {
				Log.e("CamView", "CaptureDriver", e);
				done = true;
			}
		}
	}

}

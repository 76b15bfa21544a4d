/*
 * Robolectric tests that build and set up a CamActivity, then drive its preview as a device would.
 * surface() fires the holder's callbacks, and deliver() feeds NV21 frames through the shadow
 * camera's preview callback. Results are read from the preview's bitmaps or from drawing it onto a
 * bitmap. Frames are processed on the preview's capture thread, so deliver polls until that thread
 * returns the buffer. The After method brings the surface down and joins the thread, so no thread
 * outlives its test.
 */
package com.ralrarex.fxcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, from its start, through the activity's controls and the preview. */
@RunWith(RobolectricTestRunner.class)
public class CamActivityTest {

	ActivityController<CamActivity> controller;
	CamActivity activity;
	CameraPreview preview;

	@Before
	public void start() {
		// setup runs create, start and resume, so onResume sees the camera already open.
		controller = Robolectric.buildActivity(CamActivity.class).setup();
		activity = controller.get();
		preview = activity.preview;
	}

	@After
	public void endCaptureThread() throws Exception {
		// surfaceDestroyed is what ends the capture thread, so a test that leaves the surface up
		// gets it taken down here.
		if (preview.running)
			surface(false);
		if (preview.captureThread != null)
			preview.captureThread.join(5000);
	}

	/** Brings the preview's surface up or down, as the device does. */
	void surface(boolean up) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Every registered callback is called, not just the preview's, as the device does.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (up)
				callback.surfaceCreated(holder);
			else
				callback.surfaceDestroyed(holder);
		}
		if (up)
			holder.emitSurfaceChanged(PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
	}

	/** An NV21 frame with luma left on its left half and right on its right half, no colour. */
	byte[] frame(int left, int right) {
		int w = preview.previewSize.width, h = preview.previewSize.height;
		byte[] data = new byte[preview.bufferSize];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i >= w * h ? 128 : i % w < w / 2 ? left : right);
		return data;
	}

	/** Hands a frame to the camera's callback and waits until the capture thread gives it back. */
	void deliver(byte[] data) throws Exception {
		shadowOf(activity.camera).invokePreviewCallback(data);
		// Polls up to 500 times, 10 ms apart, so about five seconds. Seeing the buffer added back
		// shows the capture thread finished with the frame.
		for (int i = 0; i < 500 && !shadowOf(activity.camera).getAddedCallbackBuffers().contains(data); i++)
			Thread.sleep(10);
		assertTrue("buffer handed back", shadowOf(activity.camera).getAddedCallbackBuffers().contains(data));
	}

	Bitmap drawn() {
		Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(bitmap));
		return bitmap;
	}

	String shownName() {
		return ((TextView) activity.findViewById(R.id.filter_name)).getText().toString();
	}

	@Test
	public void startShowsPreviewWithFirstFilter() {
		assertNotNull(CamApplication.getInstance());
		assertTrue(preview.isShown());
		Camera.Size size = activity.camera.getParameters().getPreviewSize();
		assertEquals(size, preview.previewSize);
		assertEquals(size.width * size.height * 3 / 2, preview.bufferSize);
		// A threshold of 128 puts luma 60 below it and 200 above, so the left half turns black and
		// the right half white.
		assertEquals("Colour", preview.getFilterName()); // filters/color.json, first by file name
		assertEquals(preview.getFilterName(), shownName());
		assertNotNull(preview.getFilter().canvas);
	}

	@Test
	public void frameReachesBitmapThroughFilter() throws Exception {
		preview.setFilterIndex(1); // black and white, threshold 128
		surface(true);
		assertTrue(shadowOf(activity.camera).isPreviewing());
		deliver(frame(60, 200));
		// displayIndex selects which of the preview's bitmaps is the one on show.
		Bitmap shown = preview.bitmaps[preview.displayIndex];
		assertEquals(Color.BLACK, shown.getPixel(10, 10));
		assertEquals(Color.WHITE, shown.getPixel(shown.getWidth() - 10, 10));
	}

	@Test
	public void nextAndPreviousWrapAndFilterSurvivesRecreate() {
		String first = shownName();
		// Going back from the first filter wraps to the last, and with three filters two nexts
		// lead from the first to the last.
		activity.findViewById(R.id.previous).performClick();
		String last = shownName();
		assertEquals("Pencil Sketch", last);
		// Changing the filter also moves the sliders, checked here on the scale slider.
		assertEquals(activity.scaleMapper.toPosition(preview.getFilter().scale),
				((SeekBar) activity.findViewById(R.id.scale)).getProgress());
		activity.findViewById(R.id.next).performClick();
		assertEquals(first, shownName());
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.next).performClick();
		assertEquals(last, shownName());
		activity.findViewById(R.id.next).performClick();
		assertEquals(first, shownName());
		// Leaves the last filter selected, so the check after recreate shows the saved index was
		// restored rather than reset.
		activity.findViewById(R.id.previous).performClick();

		// recreate builds a new activity and preview, so both references are fetched again.
		controller.recreate();
		activity = controller.get();
		preview = activity.preview;
		assertEquals(last, shownName());
		assertEquals(last, preview.getFilterName());
	}

	@Test
	public void sliderSetsLevelAndResetRestoresIt() {
		preview.setFilterIndex(1);
		activity.showFilter();
		SeekBar bar = (SeekBar) activity.findViewById(R.id.threshold);
		int asset = preview.getFilter().threshold;
		int position = bar.getProgress();
		assertEquals(activity.thresholdMapper.toPosition(asset), position);

		// A key press changes progress as the user would, so fromUser is true and the level is
		// applied. A setProgress call would be ignored.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertNotEquals(position, bar.getProgress());
		assertEquals((int) activity.thresholdMapper.toValue(bar.getProgress()), preview.getFilter().threshold);
		assertNotEquals(asset, preview.getFilter().threshold);

		// Reset returns the threshold to the asset's value, and showLevels puts the slider back at
		// its old position.
		activity.findViewById(R.id.reset).performClick();
		assertEquals(asset, preview.getFilter().threshold);
		assertEquals(position, bar.getProgress());
	}

	@Test
	public void offsetThenScaleOnColourMatrix() {
		assertEquals(1f, preview.getFilter().saturation, 0f);
		Bitmap grey = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(100, 100, 100));
		Bitmap out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

		// With offset 10 and scale 2, grey 100 becomes (100+10)*2 = 220, so the offset is added
		// before scaling. Scaling first would give 210.
		preview.setFilterLevels(0, 10, 2);
		new Canvas(out).drawBitmap(grey, 0, 0, preview.filterPaint);
		assertEquals(Color.rgb(220, 220, 220), out.getPixel(0, 0));

		preview.setFilterLevels(0, 0, 1);
		new Canvas(out).drawBitmap(grey, 0, 0, preview.filterPaint);
		assertEquals(Color.rgb(100, 100, 100), out.getPixel(0, 0));
	}

	@Test
	public void gridTogglesGreenMarks() throws Exception {
		surface(true);
		deliver(frame(0, 0));
		// A point 40 left and 50 above the centre, where the test expects a green grid mark on the
		// all-black frame.
		int x = preview.getWidth() / 2 - 40, y = preview.getHeight() / 2 - 50;
		activity.findViewById(R.id.grid).performClick();
		assertEquals(Color.GREEN, drawn().getPixel(x, y));
		activity.findViewById(R.id.grid).performClick();
		assertNotEquals(Color.GREEN, drawn().getPixel(x, y));
	}

	@Test
	public void mirrorFlipsFrame() throws Exception {
		// Scale 1.5 widens the gap between the dark left half and the bright right half.
		preview.setFilterLevels(0, 0, 1.5f);
		surface(true);
		deliver(frame(20, 230));
		Bitmap plain = drawn();
		int right = preview.getWidth() - 5;
		assertTrue(Color.red(plain.getPixel(5, 5)) < Color.red(plain.getPixel(right, 5)));
		activity.findViewById(R.id.mirror).performClick();
		Bitmap mirrored = drawn();
		// A tolerance of 2 allows for rounding when the frame is drawn flipped.
		assertEquals(Color.green(plain.getPixel(right, 5)), Color.green(mirrored.getPixel(5, 5)), 2);
		assertEquals(Color.green(plain.getPixel(5, 5)), Color.green(mirrored.getPixel(right, 5)), 2);
	}

	@Test
	public void snapWritesRotatedJpeg() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers enough available blocks for the free space to exceed MIN_FREE_MB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		File dir = new File(StorageUtil.getAppDirectory());
		activity.findViewById(R.id.snap).performClick();
		// No frame has been delivered yet, and the test expects the snap to fail in that case.
		assertEquals(activity.getString(R.string.snap_failed), ShadowToast.getTextOfLatestToast());

		surface(true);
		deliver(frame(60, 200));
		activity.findViewById(R.id.snap).performClick();
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertEquals(files[0].getPath(), ShadowToast.getTextOfLatestToast());
		Bitmap jpeg = BitmapFactory.decodeFile(files[0].getPath());
		// Width and height come out swapped because the activity runs in portrait, so snap asks
		// for rotation.
		assertEquals(preview.getHeight(), jpeg.getWidth());
		assertEquals(preview.getWidth(), jpeg.getHeight());
	}

	@Test
	public void snapRefusesUnmountedOrFullStorage() throws Exception {
		// The storage state is left unset, which StorageUtil treats as not mounted.
		surface(true);
		deliver(frame(60, 200));
		activity.findViewById(R.id.snap).performClick();
		assertEquals(activity.getString(R.string.no_storage), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted but no stats registered, the free space falls below MIN_FREE_MB.
		activity.findViewById(R.id.snap).performClick();
		assertEquals(activity.getString(R.string.storage_full), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(StorageUtil.getAppDirectory()).exists());
	}

	@Test
	public void pauseReleasesCameraAndResumeBringsFramesBack() throws Exception {
		surface(true);
		Camera old = activity.camera;
		// pause runs onPause, which releases this camera and clears the preview's reference to it.
		controller.pause().stop();
		assertTrue(shadowOf(old).isReleased());
		assertNull(preview.camera);
		// Bringing the surface down ends the capture thread, which the join and isAlive check
		// confirm.
		surface(false);
		preview.captureThread.join(5000);
		assertFalse(preview.captureThread.isAlive());

		// Resume goes through onResume's null check, so a new camera is opened and attached to the
		// preview.
		controller.restart().resume();
		assertNotEquals(old, activity.camera);
		assertSame(activity.camera, preview.camera);
		surface(true);
		deliver(frame(0, 255));
		Bitmap shown = preview.bitmaps[preview.displayIndex];
		assertEquals(Color.BLACK, shown.getPixel(0, 0));
		assertEquals(Color.WHITE, shown.getPixel(shown.getWidth() - 1, 0));
	}
}

/*
 * Opens the camera, sizes a buffer for one NV21 preview frame, and gives both to a CameraPreview
 * that it places in the preview frame. The buttons and the three sliders then drive the preview's
 * filter choice, grid, mirror, levels and snapshot. showLevels keeps the sliders matched to the
 * current filter's levels, and each RangeMapper converts between a level and a slider position.
 * onPause detaches the camera from the preview before releasing it, and onResume reopens and
 * reattaches it. The filter index outlives recreation through the saved instance state.
 */
package com.ralrarex.fxcam;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * The launcher activity: opens the camera, shows its CameraPreview and joins the controls to it.
 */
public class CamActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Free megabytes that snap requires before it writes anything, compared with
	 * StorageUtil.getFreeSpaceMb.
	 */
	static final float MIN_FREE_MB = 10;

	/**
	 * Null between onPause and onResume, and onResume relies on that null to know it must reopen.
	 */
	Camera camera;
	CameraPreview preview;
	TextView filterName;
	SeekBar thresholdBar;
	SeekBar offsetBar;
	SeekBar scaleBar;
	/**
	 * Each mapper converts a slider position to a level in its range and back. The tests show
	 * positions 0 to 100, so position 50 gives threshold 127.5, which onProgressChanged truncates
	 * to 127.
	 */
	RangeMapper thresholdMapper = new RangeMapper(0, 255, false);
	RangeMapper offsetMapper = new RangeMapper(-100, 100, false);
	RangeMapper scaleMapper = new RangeMapper(0, 3, false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		camera = Camera.open();
		// NV21 has 12 bits per pixel, so a 640 by 480 preview needs 640*480*12/8 = 460800 bytes,
		// the width*height*3/2 the tests check. Multiplying before dividing by 8 keeps the count
		// exact.
		Camera.Size previewSize = camera.getParameters().getPreviewSize();
		// one whole NV21 frame
		int bufferSize = previewSize.width * previewSize.height
				* ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
		preview = new CameraPreview(this, camera, previewSize, bufferSize);
		((FrameLayout) findViewById(R.id.preview)).addView(preview);

		filterName = (TextView) findViewById(R.id.filter_name);
		thresholdBar = (SeekBar) findViewById(R.id.threshold);
		offsetBar = (SeekBar) findViewById(R.id.offset);
		scaleBar = (SeekBar) findViewById(R.id.scale);
		thresholdBar.setOnSeekBarChangeListener(this);
		offsetBar.setOnSeekBarChangeListener(this);
		scaleBar.setOnSeekBarChangeListener(this);
		int[] buttons = { R.id.previous, R.id.next, R.id.grid, R.id.mirror,
				R.id.reset, R.id.snap };
		for (int id : buttons)
			findViewById(id).setOnClickListener(this);

		// Restored before showFilter, so the name and sliders describe the restored filter and not
		// the first one.
		if (savedInstanceState != null)
			preview.setFilterIndex(savedInstanceState.getInt("filter"));
		showFilter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs straight after onCreate, while the camera is still open, so the null
		// check stops a second open.
		if (camera == null) {
			camera = Camera.open();
			preview.setCamera(camera);
		}
	}

	/**
	 * The preview lets go of the camera first, so the capture thread hands no buffer back to a
	 * released camera; surfaceDestroyed then ends the thread.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		preview.setCamera(null);
		camera.release();
		camera = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreate.
		outState.putInt("filter", preview.filterIndex);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.previous) {
			preview.previousFilter();
			showFilter();
		} else if (id == R.id.next) {
			preview.nextFilter();
			showFilter();
		} else if (id == R.id.grid) {
			preview.setGridVisible(!preview.getGridVisible());
		} else if (id == R.id.mirror) {
			// A null mirrorMatrix means the preview is not mirrored, so this passes true to turn
			// mirroring on and false to turn it off.
			preview.setMirrored(preview.mirrorMatrix == null);
		} else if (id == R.id.reset) {
			preview.resetFilterLevels();
			showLevels();
		} else if (id == R.id.snap) {
			snap();
		}
		// Runs after every click, including snap, so the preview redraws with the new state.
		preview.invalidate();
	}

	void showFilter() {
		filterName.setText(preview.getFilterName());
		showLevels();
	}

	/**
	 * setProgress here reaches onProgressChanged with fromUser false, which ignores it, so placing
	 * the sliders never writes levels back.
	 */
	void showLevels() {
		Filter filter = preview.getFilter();
		thresholdBar.setProgress(thresholdMapper.toPosition(filter.threshold));
		offsetBar.setProgress(offsetMapper.toPosition(filter.offset));
		scaleBar.setProgress(scaleMapper.toPosition(filter.scale));
	}

	/**
	 * Only the slider the user moved changes its level; placing the sliders changes none.
	 */
	@Override
	public void onProgressChanged(SeekBar bar, int pos, boolean fromUser) {
		if (!fromUser)
			return;
		// The two sliders the user did not move pass the filter's current levels through
		// unchanged.
		Filter filter = preview.getFilter();
		preview.setFilterLevels(
				bar == thresholdBar ? (int) thresholdMapper.toValue(pos) : filter.threshold,
				bar == offsetBar ? offsetMapper.toValue(pos) : filter.offset,
				bar == scaleBar ? scaleMapper.toValue(pos) : filter.scale);
		preview.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}

	/**
	 * Checks run in order: mount, then free space, then directory creation. A refusal therefore
	 * creates no directory, and the toast shows either the saved path or the failure message.
	 */
	void snap() {
		if (!StorageUtil.isStorageMounted()) {
			toast(getString(R.string.no_storage));
			return;
		}
		if (StorageUtil.getFreeSpaceMb() < MIN_FREE_MB) {
			toast(getString(R.string.storage_full));
			return;
		}
		File dir = new File(StorageUtil.getAppDirectory());
		dir.mkdirs();
		String path = dir + "/" + System.currentTimeMillis() + ".jpg";
		// A portrait screen asks saveSnapshot to rotate, so the saved image has the preview's
		// width and height swapped.
		boolean rotate = getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT;
		toast(preview.saveSnapshot(path, rotate) ? path
				: getString(R.string.snap_failed));
	}

	void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}

/*
 * Describes one effect loaded from a JSON asset under filters/: colour-matrix values (saturation,
 * offset, scale), values the capture thread passes to Capture.frame (threshold, color, luma,
 * reverse, edge) and a tiled overlay image from canvases/. loadFilter reads and parses the asset,
 * then loadCanvas loads the image named by its canvas key. resetToDefaults restores the values
 * remembered at parse time.
 */
package com.ralrarex.fxcam;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONObject;

public class Filter {

	String name;
	String canvasName;
	BitmapDrawable canvas;
	BitmapDrawable overlay;
	float saturation;
	float offset;
	float scale;
	int alpha;
	int threshold;
	int defaultThreshold;
	float defaultOffset;
	float defaultScale;
	int color;
	int luma;
	boolean reverse;
	boolean edge;

	static Filter loadFilter(final String name) {
		AssetManager assets = CamApplication.getInstance().getAssets();
		Filter filter = null;
		try {
			InputStream stream = assets.open(String.format("%s/%s", "filters",
					name), AssetManager.ACCESS_BUFFER);
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file as one string.
			String json = new Scanner(stream).useDelimiter("\\A").next();
			stream.close();
			filter = new Filter();
			filter.parseJson(json);
			filter.loadCanvas();
		} catch (Exception e) {
			Log.e("Filter", "load", e);
		}
		// This is null when the asset cannot be opened or read; parse errors are logged inside
		// parseJson, and fields set before the failing key keep their values.
		return filter;
	}

	static String[] listFilterNames() {
		String[] names = null;
		AssetManager assets = CamApplication.getInstance().getAssets();
		try {
			// Returns null if listing fails, because the exception is swallowed.
			names = assets.list("filters");
			Arrays.sort(names);
		} catch (Exception e) {
		}
		return names;
	}

	void resetToDefaults() {
		threshold = defaultThreshold;
		offset = defaultOffset;
		scale = defaultScale;
	}

	void setBounds(Rect rect) {
		canvas.setBounds(rect);
		if (overlay != null)
			overlay.setBounds(rect);
	}

	void loadCanvas() {
		AssetManager assets = CamApplication.getInstance().getAssets();
		try {
			final InputStream stream = assets.open(String.format("%s/%s",
					"canvases", canvasName), AssetManager.ACCESS_BUFFER);
			canvas = (BitmapDrawable) Drawable
					.createFromStream(stream, null);
			stream.close();
			canvas.setAlpha(alpha);
			canvas.setTileModeX(Shader.TileMode.REPEAT);
			canvas.setTileModeY(Shader.TileMode.REPEAT);
		} catch (Exception e) {
		}
	}

	void parseJson(String jsonString) {

		try {
			JSONObject json = new JSONObject(jsonString);

			name = json.getString("name");
			canvasName = json.getString("canvas");
			alpha = json.getInt("alpha");
			threshold = json.getInt("thres");
			// Only threshold, offset and scale record defaults, so resetToDefaults leaves
			// saturation and the other fields as they are.
			defaultThreshold = threshold;
			color = json.getInt("color");
			luma = json.getInt("luma");
			reverse = json.getBoolean("rev");
			edge = json.getBoolean("edge");
			offset = (float) json.getDouble("offset");
			defaultOffset = offset;
			scale = (float) json.getDouble("scale");
			defaultScale = scale;
			saturation = (float) json.getDouble("sat");

		} catch (Exception e) {
			Log.e("Filter", "parseJson", e);
		}
	}

}

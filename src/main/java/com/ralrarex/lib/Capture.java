/*
 * Static bindings to a native library, loaded once at class initialization, which receives
 * lifecycle calls and per-frame camera data.
 */
package com.ralrarex.lib;

import android.graphics.Bitmap;

public class Capture
{
	static
	{
		// The shared C++ runtime is loaded first so that Capture's dependency on it resolves.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("Capture");
	}

	public static native void onCreate(Object in_ability, Object in_assetsManager, String in_storagePath);
	public static native void onResume();
	public static native void onPause();
	public static native int  frame(int in_width, int in_height, long in_timestamp, byte[] in_YUV, Bitmap in_bitmap, int in_threshold, int in_color, int in_luma, boolean in_reverse, boolean in_edge);
	public static native void onDestroy();
	public static native void play(String in_option);
}

/*
 * Queue message for CaptureDriver: type 1 carries preview data and type 9 stops it.
 */
package com.ralrarex.fxcam;

class Frame {

	final CameraPreview owner;
	int type;
	byte[] data;
	long timestamp;

	Frame(CameraPreview owner) {
		this.owner = owner;
	}
}

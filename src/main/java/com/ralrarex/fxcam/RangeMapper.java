/*
 * Maps a slider position from 0 to 100 linearly onto min..max and back, optionally reversed.
 */
package com.ralrarex.fxcam;

public class RangeMapper {
		
	int min;
	int max;
	boolean inverted;

	RangeMapper(int min, int max, boolean inverted) {
		this.min = min;
		this.max = max;
		this.inverted = inverted;
	}

	float clamp(float value, float min, float max) {
		if (value > max) value = max; else if (value < min) value = min;
		return value;
	}

	/**
	 * Example: with min 0 and max 200, position 25 gives 50, or 150 when inverted; toPosition(50)
	 * gives 25.
	 */
	float toValue(int pos) {
		if (inverted) pos = 100 - pos;
		return clamp(min + ((float) pos * (max - min)/100f), min, max);
	}

	int toPosition(float value) {
		int pos = (int) clamp((value - min) * 100f/((float) max - min), 0, 100);
		return inverted ? 100 - pos : pos;
	}

}

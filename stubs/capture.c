/*
 * Stand-in for the maker's native libCapture.so: only Capture.frame, the one member the app calls.
 * It renders one NV21 preview frame into the bitmap with the filter's threshold, colour, luma,
 * reverse and edge settings, as CaptureDriver passes them.
 */
#include <jni.h>
#include <stdlib.h>

static int clamp(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

JNIEXPORT jint JNICALL Java_com_ralrarex_lib_Capture_frame(JNIEnv *env, jclass cls,
		jint width, jint height, jlong timestamp, jbyteArray frame, jobject bitmap,
		jint threshold, jint color, jint luma, jboolean reverse, jboolean edge)
{
	jbyte *data = (*env)->GetByteArrayElements(env, frame, NULL);
	const unsigned char *y = (const unsigned char *) data;
	const unsigned char *vu = y + width * height;
	jint *pixels = malloc(sizeof(jint) * width * height);

	for (int j = 0; j < height; j++) {
		for (int i = 0; i < width; i++) {
			int p = j * width + i;
			int v = clamp(y[p] + luma);
			if (edge) {
				int dx = i + 1 < width ? abs(y[p + 1] - y[p]) : 0;
				int dy = j + 1 < height ? abs(y[p + width] - y[p]) : 0;
				v = 255 - clamp(dx + dy);
			}
			if (reverse)
				v = 255 - v;
			if (threshold > 0)
				v = v >= threshold ? 255 : 0;
			int r = v, g = v, b = v;
			if (color) {
				/* NV21: V then U for each 2x2 block, BT.601 */
				const unsigned char *c = vu + (j / 2) * width + (i / 2) * 2;
				int cv = c[0] - 128, cu = c[1] - 128;
				r = clamp(v + (1436 * cv >> 10));
				g = clamp(v - ((352 * cu + 731 * cv) >> 10));
				b = clamp(v + (1815 * cu >> 10));
			}
			pixels[p] = (jint) (0xff000000u | r << 16 | g << 8 | b);
		}
	}
	(*env)->ReleaseByteArrayElements(env, frame, data, JNI_ABORT);

	jintArray array = (*env)->NewIntArray(env, width * height);
	(*env)->SetIntArrayRegion(env, array, 0, width * height, pixels);
	free(pixels);
	jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap),
			"setPixels", "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, width, 0, 0, width, height);
	(*env)->DeleteLocalRef(env, array);
	return 0;
}

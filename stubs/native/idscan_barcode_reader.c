/*
 * Stand-in for the maker's native PDF417 decoder "idscan_barcode_reader", which can't be had here.
 * It implements the native methods of net.wellenix.android.barcodereader.BarcodeReader so that the
 * class loads. Its licence check always refuses (no valid key exists), and decoding answers an error.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define STATUS_INVALID_LICENSE_KEY 1
#define FLAG_ERROR 8

struct reader {
	const char *error;
};

JNIEXPORT jlong JNICALL
Java_net_wellenix_android_barcodereader_BarcodeReader_nativeCreateInstance(JNIEnv *env, jobject self)
{
	struct reader *r = calloc(1, sizeof *r);
	if (r != NULL)
		r->error = "The barcode reader has no valid licence key.";
	return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL
Java_net_wellenix_android_barcodereader_BarcodeReader_nativeDestroyInstance(JNIEnv *env, jobject self, jlong handle)
{
	free((struct reader *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL
Java_net_wellenix_android_barcodereader_BarcodeReader_nativeSetupLicenseKey(JNIEnv *env, jobject self, jlong handle,
		jobject context, jbyteArray license_key)
{
	return STATUS_INVALID_LICENSE_KEY;
}

JNIEXPORT jlong JNICALL
Java_net_wellenix_android_barcodereader_BarcodeReader_nativeDecode(JNIEnv *env, jobject self, jlong handle,
		jbyteArray image_data, jint image_width, jint image_height, jint color_format)
{
	return FLAG_ERROR;
}

JNIEXPORT jfloatArray JNICALL
Java_net_wellenix_android_barcodereader_BarcodeReader_nativeGetLocation(JNIEnv *env, jobject self, jlong handle)
{
	return NULL;
}

JNIEXPORT jbyteArray JNICALL
Java_net_wellenix_android_barcodereader_BarcodeReader_nativeGetData(JNIEnv *env, jobject self, jlong handle)
{
	return NULL;
}

JNIEXPORT jstring JNICALL
Java_net_wellenix_android_barcodereader_BarcodeReader_nativeGetError(JNIEnv *env, jobject self, jlong handle)
{
	return (*env)->NewStringUTF(env, ((struct reader *) (intptr_t) handle)->error);
}

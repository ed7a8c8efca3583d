/*
 * Stand-in for the bank's native comm libraries CCBComm and CCBCommInet (Windows libraries in the
 * original, loaded by com.symetor.wlpt.jni.CCBComm and CCBCommInet). There is no Windows HTTP
 * stack or certificate store here: each call is handed on to the project's own Java HTTPS
 * transport (com.symetor.wlpt.httpcomm.HttpsComm), which does the real work. The client
 * certificate installed in the system store is stood in for by the JVM's key store settings
 * javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword. Requests and file names are GB18030
 * bytes; a request is "URL?form", sent as a POST of the form to the URL.
 * stubs/pom.xml builds this file twice into lib/: libCCBComm.so, and with -DINET
 * libCCBCommInet.so (whose downloadFile takes no size).
 */
#include <jni.h>
#include <string.h>

#ifdef INET
#define FN(name) Java_com_symetor_wlpt_jni_CCBCommInet_##name
#else
#define FN(name) Java_com_symetor_wlpt_jni_CCBComm_##name
#endif

#define SIG2 "(Ljava/lang/String;Ljava/lang/String;)"

/* the one HttpsComm of this library, made at the first call */
static jobject comm;

static jstring property(JNIEnv *env, const char *key)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	return (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key));
}

static jobject transport(JNIEnv *env)
{
	if (comm == NULL) {
		jclass c = (*env)->FindClass(env, "com/symetor/wlpt/httpcomm/HttpsComm");
		if (c == NULL)
			return NULL;
		jmethodID init = (*env)->GetMethodID(env, c, "<init>", SIG2 "V");
		comm = (*env)->NewGlobalRef(env, (*env)->NewObject(env, c, init,
				property(env, "javax.net.ssl.keyStore"), property(env, "javax.net.ssl.keyStorePassword")));
	}
	return comm;
}

/* len bytes of b from off, decoded as GB18030 */
static jstring text(JNIEnv *env, jbyteArray b, jint off, jint len)
{
	jclass s = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, s, "<init>", "([BIILjava/lang/String;)V");
	return (*env)->NewObject(env, s, init, b, off, len, (*env)->NewStringUTF(env, "GB18030"));
}

/* s as GB18030 bytes; null for null or when the Java side threw (the exception goes on to the caller) */
static jbyteArray bytes(JNIEnv *env, jstring s)
{
	if (s == NULL || (*env)->ExceptionCheck(env))
		return NULL;
	jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes", "(Ljava/lang/String;)[B");
	return (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "GB18030"));
}

/* one of HttpsComm's (String, String) -> String calls */
static jbyteArray call(JNIEnv *env, const char *name, jstring a, jstring b)
{
	jobject o = transport(env);
	if (o == NULL)
		return NULL;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, SIG2 "Ljava/lang/String;");
	return bytes(env, (*env)->CallObjectMethod(env, o, m, a, b));
}

/* "URL?form": POSTs the form to the URL; without a '?' nothing is sent and the answer is empty */
JNIEXPORT jbyteArray JNICALL FN(sendRequest)(JNIEnv *env, jobject self, jbyteArray request, jint len, jint sslType)
{
	jbyte *b = (*env)->GetByteArrayElements(env, request, NULL);
	jbyte *q = memchr(b, '?', len);
	jint at = q == NULL ? -1 : (jint) (q - b);
	(*env)->ReleaseByteArrayElements(env, request, b, JNI_ABORT);
	if (at < 0)
		return (*env)->NewByteArray(env, 0);
	return call(env, "sendPost", text(env, request, 0, at), text(env, request, at + 1, len - at - 1));
}

/* sends the local file to "URL?form"; the answer is the server's */
JNIEXPORT jbyteArray JNICALL FN(uploadFile)(JNIEnv *env, jobject self, jbyteArray request, jint len, jbyteArray file, jint fileLen)
{
	return call(env, "uploadFile", text(env, request, 0, len), text(env, file, 0, fileLen));
}

/* appends what the URL (its query names the block) answers to the local file */
#ifdef INET
JNIEXPORT jbyteArray JNICALL FN(downloadFile)(JNIEnv *env, jobject self, jbyteArray request, jint len, jbyteArray file, jint fileLen, jint start)
#else
JNIEXPORT jbyteArray JNICALL FN(downloadFile)(JNIEnv *env, jobject self, jbyteArray request, jint len, jbyteArray file, jint fileLen, jint start, jint size)
#endif
{
	return call(env, "downloadFile", text(env, request, 0, len), text(env, file, 0, fileLen));
}

/* the client certificate's expiry date, yyyy-MM-dd; null before the first request */
JNIEXPORT jbyteArray JNICALL FN(getInvalidDate)(JNIEnv *env, jobject self)
{
	jobject o = transport(env);
	if (o == NULL)
		return NULL;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "getInvalidDate", "()Ljava/lang/String;");
	return bytes(env, (*env)->CallObjectMethod(env, o, m));
}

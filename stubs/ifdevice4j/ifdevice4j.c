/*
 * Stand-in for the native library libifdevice4j (JNI). Each native method that the Java code declares
 * (Device, TunnelNative, Producer, Verbosity, IFPONTO_config) forwards to the static method of the same
 * name and signature in com.pritadex.stubs.Ifdevice4jStub (stubs/src/main/java), which does the work.
 * Built by Maven (exec-maven-plugin, gcc) into target/native/libifdevice4j.so.
 */
#include <jni.h>

static jclass stub;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass c;

	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	c = (*env)->FindClass(env, "com/pritadex/stubs/Ifdevice4jStub");
	if (c == NULL) {
		(*env)->ExceptionClear(env);
		return JNI_ERR; /* System.loadLibrary -> UnsatisfiedLinkError: the callers fall back */
	}
	stub = (*env)->NewGlobalRef(env, c);
	return JNI_VERSION_1_6;
}

#define S "Ljava/lang/String;"
#define CALL(R, name, sig, ...) (*env)->CallStatic##R##Method(env, stub, (*env)->GetStaticMethodID(env, stub, name, sig), __VA_ARGS__)
#define FWD(T, R, fn, name, sig, params, ...) \
	JNIEXPORT T JNICALL Java_com_pritadex_##fn params { return (T)CALL(R, name, sig, __VA_ARGS__); }
#define VFWD(fn, name, sig, params, ...) \
	JNIEXPORT void JNICALL Java_com_pritadex_##fn params { CALL(Void, name, sig, __VA_ARGS__); }

/* ifponto.Device */
FWD(jlong, Long, ifponto_Device_initC, "initC", "(" S ")J", (JNIEnv *env, jclass c, jstring a), a)
FWD(jstring, Object, ifponto_Device_getModelsC, "getModelsC", "(" S ")" S, (JNIEnv *env, jclass c, jstring a), a)
FWD(jlong, Long, ifponto_Device_deviceNewC, "deviceNewC", "(" S ")J", (JNIEnv *env, jobject o, jstring a), a)
VFWD(ifponto_Device_deviceFreeC, "deviceFreeC", "(J)V", (JNIEnv *env, jobject o, jlong d), d)
FWD(jlong, Long, ifponto_Device_getTimeC, "getTimeC", "(JJ)J", (JNIEnv *env, jobject o, jlong d, jlong x), d, x)
VFWD(ifponto_Device_setTimeC, "setTimeC", "(JI)V", (JNIEnv *env, jobject o, jlong d, jint x), d, x)
FWD(jstring, Object, ifponto_Device_getInfoC, "getInfoC", "(JJ)" S, (JNIEnv *env, jobject o, jlong d, jlong x), d, x)
FWD(jstring, Object, ifponto_Device_getEventsC, "getEventsC", "(JI)" S, (JNIEnv *env, jobject o, jlong d, jint x), d, x)
FWD(jstring, Object, ifponto_Device_sendUsersC, "sendUsersC", "(J" S ")" S, (JNIEnv *env, jobject o, jlong d, jstring a), d, a)
FWD(jstring, Object, ifponto_Device_getUsersC, "getUsersC", "(J)" S, (JNIEnv *env, jobject o, jlong d), d)
FWD(jstring, Object, ifponto_Device_sendBioC, "sendBioC", "(J" S ")" S, (JNIEnv *env, jobject o, jlong d, jstring a), d, a)
FWD(jstring, Object, ifponto_Device_getBioC, "getBioC", "(J" S ")" S, (JNIEnv *env, jobject o, jlong d, jstring a), d, a)
FWD(jint, Int, ifponto_Device_getEndIterDelayC, "getEndIterDelayC", "(J)I", (JNIEnv *env, jobject o, jlong d), d)

/* utils.TunnelNative */
FWD(jlong, Long, utils_TunnelNative_server_1newC, "server_newC", "(" S ")J", (JNIEnv *env, jclass c, jstring a), a)
FWD(jint, Int, utils_TunnelNative_server_1openC, "server_openC", "(JI)I", (JNIEnv *env, jclass c, jlong p, jint x), p, x)
FWD(jlong, Long, utils_TunnelNative_server_1acceptC, "server_acceptC", "(J)J", (JNIEnv *env, jclass c, jlong p), p)
FWD(jstring, Object, utils_TunnelNative_peer_1getIPC, "peer_getIPC", "(J)" S, (JNIEnv *env, jclass c, jlong p), p)
VFWD(utils_TunnelNative_peer_1close, "peer_close", "(J)V", (JNIEnv *env, jclass c, jlong p), p)
FWD(jobjectArray, Object, utils_TunnelNative_server_1next_1messageC, "server_next_messageC", "(J[J)[" S,
	(JNIEnv *env, jclass c, jlong p, jlongArray a), p, a)
FWD(jint, Int, utils_TunnelNative_peer_1send_1messageC, "peer_send_messageC", "(J[" S ")I",
	(JNIEnv *env, jclass c, jlong p, jobjectArray a), p, a)
VFWD(utils_TunnelNative_server_1closeC, "server_closeC", "(J)V", (JNIEnv *env, jclass c, jlong p), p)
VFWD(utils_TunnelNative_server_1freeC, "server_freeC", "(J)V", (JNIEnv *env, jclass c, jlong p), p)
FWD(jobjectArray, Object, utils_TunnelNative_sendRecv, "sendRecv", "(" S S "[" S ")[" S,
	(JNIEnv *env, jclass c, jstring h, jstring p, jobjectArray a), h, p, a)

/* utils.Producer, utils.Verbosity, ifponto.IFPONTO_config */
FWD(jint, Int, utils_Producer_messageC, "messageC", "([J[" S "[[B)I",
	(JNIEnv *env, jobject o, jlongArray x, jobjectArray a, jobjectArray d), x, a, d)
VFWD(utils_Verbosity_verboseC, "verboseC", "(" S ")V", (JNIEnv *env, jclass c, jstring a), a)
VFWD(ifponto_IFPONTO_1config_initC, "initC", "([" S ")V", (JNIEnv *env, jclass c, jobjectArray a), a)

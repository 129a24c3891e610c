/*
 * Stand-in for the native frame walker library (frame) of com.ibm.jvm.dump.frame.FrameTraverser,
 * which belongs to the dumping JVM and is not here. Target memory is read back through the
 * traverser's readBytes callback.
 * - nativeTraverser walks the frame-pointer chain from the context: each frame holds the caller's
 *   frame pointer at bp and the return address one word above it. The word is 8 bytes when a
 *   context value needs more than 32 bits, else 4; the byte order is the one in which the saved
 *   frame pointer lies less than 1 MB above the current one. A frame is named by the load map holding its pc.
 * - javaTraverser needs the JVM's own Java stack walker: none here, it returns no frames.
 * - disassemble returns the bytes read from start to end as hex text.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_FRAMES 64

static jint readTarget(JNIEnv *env, jobject self, jlong addr, unsigned char *buf, jint len)
{
	jbyteArray b = (*env)->NewByteArray(env, len);
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "readBytes", "([BJI)I");
	jint n = 0;
	if (b == NULL || m == NULL)
		return 0;
	n = (*env)->CallIntMethod(env, self, m, b, addr, len);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		n = 0;
	}
	if (n > len)
		n = len;
	if (n > 0)
		(*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)buf);
	(*env)->DeleteLocalRef(env, b);
	return n;
}

static jlong word(const unsigned char *p, int size, int big)
{
	jlong v = 0;
	int i;
	for (i = 0; i < size; i++)
		v |= (jlong)p[big ? size - 1 - i : i] << (8 * i);
	return v;
}

static jlong contextField(JNIEnv *env, jobject tc, const char *name)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, tc), name, "J");
	return f == NULL ? 0 : (*env)->GetLongField(env, tc, f);
}

/* "name+0xoffset" of the load map of the traverser holding pc, or NULL */
static jbyteArray frameName(JNIEnv *env, jobject self, jlong pc)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jfieldID mapsF = (*env)->GetFieldID(env, cls, "maps", "[Lcom/ibm/jvm/dump/frame/LoadMap;");
	jobjectArray maps = mapsF == NULL ? NULL : (*env)->GetObjectField(env, self, mapsF);
	jsize i, n = maps == NULL ? 0 : (*env)->GetArrayLength(env, maps);
	for (i = 0; i < n; i++) {
		jobject map = (*env)->GetObjectArrayElement(env, maps, i);
		jclass mc = (*env)->GetObjectClass(env, map);
		jlong load = (*env)->GetLongField(env, map, (*env)->GetFieldID(env, mc, "loadAddress", "J"));
		jlong size = (*env)->GetLongField(env, map, (*env)->GetFieldID(env, mc, "size", "J"));
		if (pc >= load && pc < load + size) {
			jbyteArray path = (*env)->GetObjectField(env, map, (*env)->GetFieldID(env, mc, "pathname", "[B"));
			char text[512];
			jsize len = path == NULL ? 0 : (*env)->GetArrayLength(env, path);
			jbyteArray result;
			if (len > 400)
				len = 400;
			if (len > 0)
				(*env)->GetByteArrayRegion(env, path, 0, len, (jbyte *)text);
			len += snprintf(text + len, sizeof(text) - len, "+0x%llx", (unsigned long long)(pc - load));
			result = (*env)->NewByteArray(env, len);
			(*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *)text);
			return result;
		}
	}
	return NULL;
}

JNIEXPORT void JNICALL Java_com_ibm_jvm_dump_frame_FrameTraverser_setupTraverser(JNIEnv *env, jobject self, jint trace)
{
	if (trace > 0)
		printf("(frame stand-in: frame-pointer chain walker)\n");
}

JNIEXPORT jobjectArray JNICALL Java_com_ibm_jvm_dump_frame_FrameTraverser_javaTraverser(JNIEnv *env, jobject self, jobject tc)
{
	jclass jf = (*env)->FindClass(env, "com/ibm/jvm/dump/frame/JavaFrame");
	return jf == NULL ? NULL : (*env)->NewObjectArray(env, 0, jf, NULL);
}

JNIEXPORT jobjectArray JNICALL Java_com_ibm_jvm_dump_frame_FrameTraverser_nativeTraverser(JNIEnv *env, jobject self, jobject tc)
{
	jlong pc = contextField(env, tc, "pc"), sp = contextField(env, tc, "sp"), bp = contextField(env, tc, "bp");
	int size = ((pc | sp | bp) >> 32) != 0 ? 8 : 4;
	jlong pcs[MAX_FRAMES], sps[MAX_FRAMES];
	int count = 0, big = -1, i;
	jclass nf = (*env)->FindClass(env, "com/ibm/jvm/dump/frame/NativeFrame");
	jmethodID init, setPc, setSp, setName, setType;
	jobjectArray result;
	if (nf == NULL)
		return NULL;
	pcs[count] = pc;
	sps[count++] = sp;
	while (bp != 0 && count < MAX_FRAMES) {
		unsigned char buf[16];
		jlong next, ret;
		if (readTarget(env, self, bp, buf, 2 * size) < 2 * size)
			break;
		if (big < 0)
			big = (word(buf, size, 0) - bp > 0 && word(buf, size, 0) - bp < 0x100000) ? 0
				: (word(buf, size, 1) - bp > 0 && word(buf, size, 1) - bp < 0x100000);
		next = word(buf, size, big);
		ret = word(buf + size, size, big);
		if (ret == 0)
			break;
		pcs[count] = ret;
		sps[count++] = bp + 2 * size;
		if (next <= bp)
			break;
		bp = next;
	}
	init = (*env)->GetMethodID(env, nf, "<init>", "()V");
	setPc = (*env)->GetMethodID(env, nf, "setPc", "(J)V");
	setSp = (*env)->GetMethodID(env, nf, "setSp", "(J)V");
	setName = (*env)->GetMethodID(env, nf, "setName", "([B)V");
	setType = (*env)->GetMethodID(env, nf, "setFrameType", "(I)V");
	result = (*env)->NewObjectArray(env, count, nf, NULL);
	for (i = 0; i < count; i++) {
		jobject f = (*env)->NewObject(env, nf, init);
		(*env)->CallVoidMethod(env, f, setPc, pcs[i]);
		(*env)->CallVoidMethod(env, f, setSp, sps[i]);
		(*env)->CallVoidMethod(env, f, setName, frameName(env, self, pcs[i]));
		(*env)->CallVoidMethod(env, f, setType, 3);
		(*env)->SetObjectArrayElement(env, result, i, f);
	}
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_jvm_dump_frame_FrameTraverser_disassemble(JNIEnv *env, jobject self, jlong start, jlong end)
{
	unsigned char bytes[256];
	char text[2048];
	int len = (int)(end - start), n, i, at = 0;
	jbyteArray result;
	if (len <= 0)
		return NULL;
	if (len > (int)sizeof(bytes))
		len = sizeof(bytes);
	n = readTarget(env, self, start, bytes, len);
	if (n <= 0)
		return NULL;
	for (i = 0; i < n; i++) {
		if (i % 16 == 0)
			at += snprintf(text + at, sizeof(text) - at, "%s0x%llx:", i ? "\n" : "", (unsigned long long)(start + i));
		at += snprintf(text + at, sizeof(text) - at, " %02x", bytes[i]);
	}
	result = (*env)->NewByteArray(env, at);
	(*env)->SetByteArrayRegion(env, result, 0, at, (jbyte *)text);
	return result;
}

/*
 * Stand-in for the native jextract library (j9jextract) of the JVM that writes the dumps, which is
 * not here. Main.doJextract(Dump, String) writes <dump>.xml describing the Dump it is handed: its
 * name, word size, byte order and memory ranges, read through JNI calls on the Dump. Throws
 * java.io.IOException on failure.
 */
#include <jni.h>
#include <stdio.h>

static int fail(JNIEnv *env, const char *message)
{
	jclass io = (*env)->FindClass(env, "java/io/IOException");
	if (io != NULL)
		(*env)->ThrowNew(env, io, message);
	return 0;
}

static jlong callLong(JNIEnv *env, jobject o, const char *name)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, "()J");
	return m == NULL ? 0 : (*env)->CallLongMethod(env, o, m);
}

static jint callInt(JNIEnv *env, jobject o, const char *name)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, "()I");
	return m == NULL ? 0 : (*env)->CallIntMethod(env, o, m);
}

static jboolean callBoolean(JNIEnv *env, jobject o, const char *name)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, "()Z");
	return m == NULL ? JNI_FALSE : (*env)->CallBooleanMethod(env, o, m);
}

static void writeXml(JNIEnv *env, jobject dump, FILE *out)
{
	jclass cls = (*env)->GetObjectClass(env, dump);
	jmethodID getName = (*env)->GetMethodID(env, cls, "getDumpName", "()Ljava/lang/String;");
	jmethodID getRanges = (*env)->GetMethodID(env, cls, "getMemoryRanges",
		"()[Lcom/ibm/jvm/j9/dump/systemdump/MemoryRange;");
	jstring name;
	jobjectArray ranges;
	const char *chars;
	jsize i, n;

	if (getName == NULL || getRanges == NULL)
		return;
	name = (jstring)(*env)->CallObjectMethod(env, dump, getName);
	if ((*env)->ExceptionCheck(env) || name == NULL)
		return;
	chars = (*env)->GetStringUTFChars(env, name, NULL);
	fprintf(out, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	fprintf(out, "<dump name=\"%s\" wordsize=\"%d\" endian=\"%s\" systemtype=\"%d\">\n", chars,
		callBoolean(env, dump, "is32bit") ? 32 : 64,
		callBoolean(env, dump, "isLittleEndian") ? "little" : "big",
		(int) callInt(env, dump, "getSystemType"));
	(*env)->ReleaseStringUTFChars(env, name, chars);
	ranges = (jobjectArray)(*env)->CallObjectMethod(env, dump, getRanges);
	if ((*env)->ExceptionCheck(env) || ranges == NULL)
		return;
	n = (*env)->GetArrayLength(env, ranges);
	for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
		jobject range = (*env)->GetObjectArrayElement(env, ranges, i);
		fprintf(out, "  <memory vaddr=\"0x%llx\" size=\"0x%llx\" asid=\"0x%x\"/>\n",
			(unsigned long long) callLong(env, range, "getVaddr"),
			(unsigned long long) callLong(env, range, "getSize"),
			(unsigned int) callInt(env, range, "getAsid"));
		(*env)->DeleteLocalRef(env, range);
	}
	fprintf(out, "</dump>\n");
}

JNIEXPORT void JNICALL Java_com_ibm_jvm_j9_dump_extract_Main_doJextract(JNIEnv *env, jobject self,
	jobject dump, jstring outputFile)
{
	const char *path;
	FILE *out;
	char message[1024];

	if (dump == NULL || outputFile == NULL) {
		fail(env, "jextract: no dump or no output file");
		return;
	}
	path = (*env)->GetStringUTFChars(env, outputFile, NULL);
	out = fopen(path, "w");
	if (out == NULL) {
		snprintf(message, sizeof message, "jextract: cannot write %s", path);
		(*env)->ReleaseStringUTFChars(env, outputFile, path);
		fail(env, message);
		return;
	}
	writeXml(env, dump, out);
	if (fclose(out) != 0 && !(*env)->ExceptionCheck(env)) {
		snprintf(message, sizeof message, "jextract: error writing %s", path);
		fail(env, message);
	}
	(*env)->ReleaseStringUTFChars(env, outputFile, path);
}

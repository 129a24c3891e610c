/*
 * Stand-in for the native library svcdump of com.ibm.jvm.svcdump.DumpReader: the reader's own code
 * for reading an SVC dump held in a dataset of its host, which (like the host) is not here. A
 * dataset named //'NAME' is the file NAME in the directory named by the environment variable
 * SVCDUMP_DATASETS.
 * - open(path) opens that file, keeps its descriptor in the reader's field fp and sets blockSize
 *   and recordsPerBlock (one 4160-byte record a block); a name with no such file throws
 *   java.io.FileNotFoundException naming it.
 * - setpos(record) seeks to record * 4160; fread(byte[4160]) reads one record and returns the
 *   bytes read, 0 at the end.
 */
#include <jni.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define RECORD 4160

static void setInt(JNIEnv *env, jobject self, const char *name, jint value)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I");
	if (f != NULL)
		(*env)->SetIntField(env, self, f, value);
}

static jint getInt(JNIEnv *env, jobject self, const char *name)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I");
	return f == NULL ? -1 : (*env)->GetIntField(env, self, f);
}

JNIEXPORT void JNICALL Java_com_ibm_jvm_svcdump_DumpReader_open(JNIEnv *env, jobject self, jstring path)
{
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	const char *dir = getenv("SVCDUMP_DATASETS");
	char name[PATH_MAX], file[PATH_MAX], message[3 * PATH_MAX];
	size_t len;
	int fd = -1;

	if (chars == NULL)
		return;
	/* the dataset name inside //'...' */
	len = strlen(chars);
	if (len >= 4 && strncmp(chars, "//'", 3) == 0 && chars[len - 1] == '\'')
		snprintf(name, sizeof name, "%.*s", (int) (len - 4), chars + 3);
	else
		snprintf(name, sizeof name, "%s", chars);
	if (dir == NULL) {
		snprintf(message, sizeof message, "file %s not found: SVCDUMP_DATASETS is not set", chars);
	} else {
		snprintf(file, sizeof file, "%s/%s", dir, name);
		fd = open(file, O_RDONLY);
		snprintf(message, sizeof message, "file %s not found: no %s", chars, file);
	}
	(*env)->ReleaseStringUTFChars(env, path, chars);
	if (fd < 0) {
		jclass fnf = (*env)->FindClass(env, "java/io/FileNotFoundException");
		if (fnf != NULL)
			(*env)->ThrowNew(env, fnf, message);
		return;
	}
	setInt(env, self, "fp", fd);
	setInt(env, self, "blockSize", RECORD);
	setInt(env, self, "recordsPerBlock", 1);
}

JNIEXPORT void JNICALL Java_com_ibm_jvm_svcdump_DumpReader_setpos(JNIEnv *env, jobject self, jint record)
{
	lseek(getInt(env, self, "fp"), (off_t) record * RECORD, SEEK_SET);
}

JNIEXPORT jint JNICALL Java_com_ibm_jvm_svcdump_DumpReader_fread(JNIEnv *env, jobject self, jbyteArray b)
{
	jbyte buf[RECORD];
	jsize want = (*env)->GetArrayLength(env, b);
	ssize_t n, got = 0;
	int fd = getInt(env, self, "fp");

	if (want > RECORD)
		want = RECORD;
	while (got < want && (n = read(fd, buf + got, want - got)) > 0)
		got += n;
	if (got > 0)
		(*env)->SetByteArrayRegion(env, b, 0, (jsize) got, buf);
	return (jint) got;
}

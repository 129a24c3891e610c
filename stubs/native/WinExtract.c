/*
 * Stand-in for the native library WinExtract of the WinExtract class (001_com): it reads a Windows
 * minidump (the file named by WinExtract.minidumpName, set by -f) and answers the getters the
 * class calls from its streams: system info, thread list with thread contexts (x86 and AMD64),
 * module list, memory list (or memory64 list) and, for the current thread, the exception stream.
 * A minidump does not know a thread's Java execenv, so getExecEnv gives -1 (not a Java thread).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define THREAD_LIST 3
#define MODULE_LIST 4
#define MEMORY_LIST 5
#define EXCEPTION 6
#define SYSTEM_INFO 7
#define MEMORY64_LIST 9

static unsigned char *dump;
static long dumpSize;
static unsigned char *threads, *modules, *memory, *memory64, *sysinfo, *exception;

typedef struct { unsigned long long start, size, offset; } Range;
static Range *ranges;
static int rangeCount;

static unsigned int u32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int) p[3] << 24);
}

static unsigned long long u64(const unsigned char *p) {
    return u32(p) | ((unsigned long long) u32(p + 4) << 32);
}

/* The data at rva, or NULL when size bytes from there are not in the file. */
static unsigned char *at(unsigned long long rva, unsigned long long size) {
    return (rva + size <= (unsigned long long) dumpSize) ? dump + rva : NULL;
}

static int amd64(void) {
    return sysinfo != NULL && sysinfo[0] == 9 && sysinfo[1] == 0;
}

JNIEXPORT jint JNICALL Java_WinExtract_doExtract(JNIEnv *env, jobject self, jint trace) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetStaticFieldID(env, cls, "minidumpName", "Ljava/lang/String;");
    jstring jname = (jstring) (*env)->GetStaticObjectField(env, cls, fid);
    if (jname == NULL) return -1;
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    FILE *f = fopen(name, "rb");
    if (trace >= 2) printf("minidump %s\n", name);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (f == NULL) return -1;
    fseek(f, 0, SEEK_END);
    dumpSize = ftell(f);
    fseek(f, 0, SEEK_SET);
    dump = malloc(dumpSize > 0 ? dumpSize : 1);
    if (fread(dump, 1, dumpSize, f) != (size_t) dumpSize) dumpSize = 0;
    fclose(f);
    if (dumpSize < 32 || memcmp(dump, "MDMP", 4) != 0) return -2;

    unsigned int streams = u32(dump + 8);
    unsigned char *dir = at(u32(dump + 12), 12ULL * streams);
    if (dir == NULL) return -2;
    for (unsigned int i = 0; i < streams; i++) {
        unsigned char *data = at(u32(dir + 12 * i + 8), u32(dir + 12 * i + 4));
        switch (u32(dir + 12 * i)) {
            case THREAD_LIST: threads = data; break;
            case MODULE_LIST: modules = data; break;
            case MEMORY_LIST: memory = data; break;
            case EXCEPTION: exception = data; break;
            case SYSTEM_INFO: sysinfo = data; break;
            case MEMORY64_LIST: memory64 = data; break;
        }
    }
    if (memory != NULL) {
        rangeCount = u32(memory);
        ranges = calloc(rangeCount + 1, sizeof(Range));
        for (int i = 0; i < rangeCount; i++) {
            unsigned char *d = memory + 4 + 16 * i;
            ranges[i].start = u64(d);
            ranges[i].size = u32(d + 8);
            ranges[i].offset = u32(d + 12);
        }
    } else if (memory64 != NULL) {
        unsigned long long offset = u64(memory64 + 8);
        rangeCount = (int) u64(memory64);
        ranges = calloc(rangeCount + 1, sizeof(Range));
        for (int i = 0; i < rangeCount; i++) {
            unsigned char *d = memory64 + 16 + 16 * i;
            ranges[i].start = u64(d);
            ranges[i].size = u64(d + 8);
            ranges[i].offset = offset;
            offset += ranges[i].size;
        }
    }
    return 0;
}

/* SDFF architecture: 32 bit little endian (x86) or 64 bit little endian (AMD64). */
JNIEXPORT jint JNICALL Java_WinExtract_getArchitecture(JNIEnv *env, jobject self) {
    return amd64() ? 10 : 9;
}

/* SDFF subsystem from the Windows version: NT 4, 2000, XP; -1 otherwise. */
JNIEXPORT jint JNICALL Java_WinExtract_getSubsystem(JNIEnv *env, jobject self) {
    if (sysinfo == NULL) return -1;
    unsigned int major = u32(sysinfo + 8), minor = u32(sysinfo + 12);
    if (major == 4) return 1;
    if (major == 5 && minor == 0) return 2;
    if (major == 5 && minor == 1) return 6;
    return -1;
}

JNIEXPORT jint JNICALL Java_WinExtract_getMemoryRangeCount(JNIEnv *env, jobject self) {
    return rangeCount;
}

JNIEXPORT jlong JNICALL Java_WinExtract_getMemRangeStart(JNIEnv *env, jobject self, jint i) {
    return (i >= 0 && i < rangeCount) ? (jlong) ranges[i].start : 0;
}

JNIEXPORT jlong JNICALL Java_WinExtract_getMemRangeLength(JNIEnv *env, jobject self, jint i) {
    return (i >= 0 && i < rangeCount) ? (jlong) ranges[i].size : 0;
}

/* Copies range i into mem; returns the number of bytes copied. */
JNIEXPORT jlong JNICALL Java_WinExtract_getNextMem(JNIEnv *env, jobject self, jint i, jbyteArray mem) {
    if (i < 0 || i >= rangeCount) return 0;
    unsigned long long n = ranges[i].size;
    jsize room = (*env)->GetArrayLength(env, mem);
    if (n > (unsigned long long) room) n = room;
    unsigned char *data = at(ranges[i].offset, n);
    if (data == NULL) return 0;
    (*env)->SetByteArrayRegion(env, mem, 0, (jsize) n, (jbyte *) data);
    return (jlong) n;
}

static unsigned char *thread(int i) {
    return (threads != NULL && i >= 0 && (unsigned int) i < u32(threads)) ? threads + 4 + 48 * i : NULL;
}

static unsigned char *context(int i) {
    unsigned char *t = thread(i);
    return t == NULL ? NULL : at(u32(t + 44), amd64() ? 0x100 : 204);
}

JNIEXPORT jlong JNICALL Java_WinExtract_getThreadCount(JNIEnv *env, jobject self) {
    return threads == NULL ? 0 : u32(threads);
}

/* The id of the thread that raised the exception, else of the first thread. */
JNIEXPORT jlong JNICALL Java_WinExtract_getCurrThread(JNIEnv *env, jobject self) {
    if (exception != NULL) return u32(exception);
    unsigned char *t = thread(0);
    return t == NULL ? -1 : u32(t);
}

/* data: thread id, stack pointer, instruction pointer, execenv. */
JNIEXPORT jlong JNICALL Java_WinExtract_getThreadData(JNIEnv *env, jobject self, jint i, jlongArray data) {
    unsigned char *t = thread(i), *c = context(i);
    jlong v[4] = {0, 0, 0, -1};
    if (t == NULL) return -1;
    v[0] = u32(t);
    if (c != NULL) {
        v[1] = amd64() ? (jlong) u64(c + 0x98) : u32(c + 196);
        v[2] = amd64() ? (jlong) u64(c + 0xf8) : u32(c + 184);
    }
    (*env)->SetLongArrayRegion(env, data, 0, 4, v);
    return 0;
}

/* stackInfo: start and size of the thread's stack memory. */
JNIEXPORT jlong JNICALL Java_WinExtract_getStackTrace(JNIEnv *env, jobject self, jint i, jlongArray stackInfo) {
    unsigned char *t = thread(i);
    if (t == NULL) return -1;
    jlong v[2] = {(jlong) u64(t + 24), u32(t + 32)};
    (*env)->SetLongArrayRegion(env, stackInfo, 0, 2, v);
    return 0;
}

/* x86: eax ebx ecx edx esi edi ebp esp eip eflags cs ds es fs gs ss; AMD64: rax..r15. */
JNIEXPORT void JNICALL Java_WinExtract_getRegisters(JNIEnv *env, jobject self, jint i, jlongArray regs) {
    static const int x86[16] = {176, 164, 172, 168, 160, 156, 180, 196, 184, 192, 188, 152, 148, 144, 140, 200};
    unsigned char *c = context(i);
    jlong v[16] = {0};
    if (c == NULL) return;
    for (int r = 0; r < 16; r++) v[r] = amd64() ? (jlong) u64(c + 0x78 + 8 * r) : u32(c + x86[r]);
    (*env)->SetLongArrayRegion(env, regs, 0, 16, v);
}

JNIEXPORT jlong JNICALL Java_WinExtract_getExecEnv(JNIEnv *env, jobject self, jint i) {
    return -1;
}

static unsigned char *module(int i) {
    return (modules != NULL && i >= 0 && (unsigned int) i < u32(modules)) ? modules + 4 + 108 * i : NULL;
}

JNIEXPORT jlong JNICALL Java_WinExtract_getModuleCount(JNIEnv *env, jobject self) {
    return modules == NULL ? 0 : u32(modules);
}

/* data: base and size of module i; returns the byte length of its (UTF-16) name. */
JNIEXPORT jlong JNICALL Java_WinExtract_getModuleData(JNIEnv *env, jobject self, jint i, jlongArray data) {
    unsigned char *m = module(i);
    if (m == NULL) return 0;
    jlong v[2] = {(jlong) u64(m), u32(m + 8)};
    (*env)->SetLongArrayRegion(env, data, 0, 2, v);
    unsigned char *name = at(u32(m + 20), 4);
    return name == NULL ? 0 : u32(name);
}

/* Fills name with the UTF-16 characters of module i's name; returns their count. */
JNIEXPORT jlong JNICALL Java_WinExtract_getModuleName(JNIEnv *env, jobject self, jint i, jcharArray name) {
    unsigned char *m = module(i);
    if (m == NULL) return 0;
    unsigned char *s = at(u32(m + 20), 4);
    if (s == NULL) return 0;
    jsize n = u32(s) / 2, room = (*env)->GetArrayLength(env, name);
    if (n > room) n = room;
    if (at(u32(m + 20) + 4, 2ULL * n) == NULL) return 0;
    for (jsize k = 0; k < n; k++) {
        jchar ch = s[4 + 2 * k] | (s[5 + 2 * k] << 8);
        (*env)->SetCharArrayRegion(env, name, k, 1, &ch);
    }
    return n;
}

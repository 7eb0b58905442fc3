/*
 * The JNI library SSAManager: a two-tone FSK modem for SSTAudioGenerator and SSTAudioAnalyzer.
 *
 * Sound: 1200 bit/s, a 1 is 2400 Hz and a 0 is 3600 Hz, phase continuous. A lead-in of 1s comes
 * first; then each byte goes as a 0 start bit, 8 data bits (low bit first) and a 1 stop bit.
 * Frame: the sync byte, a 16-bit little-endian byte count, the bytes, and their 8-bit sum.
 * The analyzer tells the tones apart with one sliding DFT a tone over one bit's samples.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define PI 3.14159265358979323846
#define BAUD 1200.0
#define F_ONE 2400.0
#define F_ZERO 3600.0
#define AMPLITUDE 16000.0
#define LEAD_IN_BITS 24
#define TRAILER_BITS 4
#define SYNC 0xA7
#define MAX_FRAME (3 + 65535 + 1)
/* the least amplitude that counts as a tone */
#define CARRIER 1000.0
#define MAX_ANALYZERS 16

typedef struct {
	jobject owner;          /* the SSTAudioAnalyzer; NULL while the slot is free */
	jmethodID level;        /* its level method, or NULL */
	double bitLength;       /* samples a bit */
	int window;             /* samples in the sliding DFT */
	double step[2];         /* radians a sample, for the 0 tone and the 1 tone */
	double phase[2];
	double sum[2][2];       /* re, im of each tone over the window */
	double *ring;           /* what each sample of the window added: window * 4 */
	long index;             /* samples seen */
	int previous;           /* last decision: 1, 0, or -1 for no tone */
	int inByte;
	double next;            /* sample index at which the next bit is read */
	int bit;                /* 0 start, 1..8 data, 9 stop */
	int value;
	unsigned char frame[MAX_FRAME];
	int got;
} Analyzer;

static Analyzer analyzers[MAX_ANALYZERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The analyzer of this object; with create, a free slot is taken for it when it has none. */
static Analyzer *find(JNIEnv *env, jobject thiz, int create) {
	Analyzer *found = NULL;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_ANALYZERS && found == NULL; i++) {
		if (analyzers[i].owner != NULL && (*env)->IsSameObject(env, analyzers[i].owner, thiz)) {
			found = &analyzers[i];
		}
	}
	for (int i = 0; i < MAX_ANALYZERS && found == NULL && create; i++) {
		if (analyzers[i].owner == NULL) {
			found = &analyzers[i];
			memset(found, 0, sizeof(Analyzer));
			found->owner = (*env)->NewGlobalRef(env, thiz);
		}
	}
	pthread_mutex_unlock(&lock);
	return found;
}

static void reset(Analyzer *a) {
	a->inByte = 0;
	a->got = 0;
}

/* Takes a decoded byte; returns 1 when it completes a frame whose sum matches. */
static int take(Analyzer *a, int value) {
	if (a->got == 0 && value != SYNC) {
		return 0;
	}
	a->frame[a->got++] = (unsigned char) value;
	if (a->got < 3) {
		return 0;
	}
	int count = a->frame[1] | a->frame[2] << 8;
	if (a->got < 3 + count + 1) {
		return 0;
	}
	int sum = 0;
	for (int i = 0; i < count; i++) {
		sum += a->frame[3 + i];
	}
	a->got = 0;
	return (sum & 255) == a->frame[3 + count];
}

/* Feeds one sample; returns 1 when it completes a frame. */
static int feed(Analyzer *a, double x) {
	int slot = (int) (a->index % a->window);
	double *old = &a->ring[slot * 4];
	for (int t = 0; t < 2; t++) {
		double re = x * cos(a->phase[t]);
		double im = -x * sin(a->phase[t]);
		a->sum[t][0] += re - old[t * 2];
		a->sum[t][1] += im - old[t * 2 + 1];
		old[t * 2] = re;
		old[t * 2 + 1] = im;
		a->phase[t] = fmod(a->phase[t] + a->step[t], 2 * PI);
	}
	long i = a->index++;
	double zero = hypot(a->sum[0][0], a->sum[0][1]) * 2 / a->window;
	double one = hypot(a->sum[1][0], a->sum[1][1]) * 2 / a->window;
	int decision = zero + one < CARRIER ? -1 : (one > zero ? 1 : 0);
	int previous = a->previous;
	a->previous = decision;

	if (decision < 0) {
		reset(a);
		return 0;
	}
	if (!a->inByte) {
		if (previous == 1 && decision == 0) {
			/* half way into the start bit: read each bit when the window covers it */
			a->inByte = 1;
			a->bit = 0;
			a->value = 0;
			a->next = i + a->bitLength / 2;
		}
		return 0;
	}
	if (i < a->next) {
		return 0;
	}
	a->next += a->bitLength;
	if (a->bit == 0) {
		if (decision != 0) {
			reset(a);
		}
	} else if (a->bit <= 8) {
		a->value |= decision << (a->bit - 1);
	} else {
		a->inByte = 0;
		if (decision != 1) {
			reset(a);
			return 0;
		}
		return take(a, a->value);
	}
	a->bit++;
	return 0;
}

JNIEXPORT void JNICALL Java_jp_co_zaltelio_sst_SSTAudioAnalyzer_init(JNIEnv *env, jobject thiz,
		jint modelIndex, jstring levelMethodName) {
	/* the rate that the device table gives the model */
	jclass factory = (*env)->FindClass(env, "jp/co/zaltelio/sst/StreamConfigFactory");
	jmethodID lookup = (*env)->GetStaticMethodID(env, factory, "lookupConfig",
			"(I)Ljp/co/zaltelio/sst/StreamConfigFactory$SampleConfig;");
	jobject config = (*env)->CallStaticObjectMethod(env, factory, lookup, modelIndex);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	jfieldID rateField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, config), "sampleRate", "I");
	double rate = (*env)->GetIntField(env, config, rateField);

	Analyzer *a = find(env, thiz, 1);
	if (a == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
				"too many analyzers");
		return;
	}
	free(a->ring);
	a->bitLength = rate / BAUD;
	a->window = (int) (a->bitLength + 0.5);
	a->ring = calloc((size_t) a->window * 4, sizeof(double));
	a->step[0] = 2 * PI * F_ZERO / rate;
	a->step[1] = 2 * PI * F_ONE / rate;
	a->phase[0] = a->phase[1] = 0;
	memset(a->sum, 0, sizeof(a->sum));
	a->index = 0;
	a->previous = -1;
	reset(a);

	a->level = NULL;
	if (levelMethodName != NULL) {
		const char *name = (*env)->GetStringUTFChars(env, levelMethodName, NULL);
		a->level = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, "(F)V");
		(*env)->ReleaseStringUTFChars(env, levelMethodName, name);
		(*env)->ExceptionClear(env);
	}
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_zaltelio_sst_SSTAudioAnalyzer_addTone(JNIEnv *env,
		jobject thiz, jshortArray data, jint size) {
	Analyzer *a = find(env, thiz, 0);
	if (a == NULL || a->ring == NULL) {
		return NULL;
	}
	if (size > (*env)->GetArrayLength(env, data)) {
		size = (*env)->GetArrayLength(env, data);
	}
	jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
	jbyteArray result = NULL;
	double power = 0;
	for (int i = 0; i < size; i++) {
		power += (double) samples[i] * samples[i];
		if (feed(a, samples[i]) && result == NULL) {
			int count = a->frame[1] | a->frame[2] << 8;
			result = (*env)->NewByteArray(env, count);
			(*env)->SetByteArrayRegion(env, result, 0, count, (const jbyte *) &a->frame[3]);
		}
	}
	(*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);

	if (a->level != NULL) {
		double level = size > 0 ? sqrt(power / size) / 32768.0 : 0;
		(*env)->CallVoidMethod(env, thiz, a->level, (jfloat) (level > 1 ? 1 : level));
	}
	return result;
}

JNIEXPORT void JNICALL Java_jp_co_zaltelio_sst_SSTAudioAnalyzer_finish(JNIEnv *env, jobject thiz) {
	Analyzer *a = find(env, thiz, 0);
	if (a == NULL) {
		return;
	}
	pthread_mutex_lock(&lock);
	free(a->ring);
	a->ring = NULL;
	(*env)->DeleteGlobalRef(env, a->owner);
	a->owner = NULL;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jshortArray JNICALL Java_jp_co_zaltelio_sst_SSTAudioGenerator_generate(JNIEnv *env,
		jobject thiz, jbyteArray data, jint sampleRate) {
	int count = (*env)->GetArrayLength(env, data);
	if (count > 65535) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
				"more than 65535 bytes");
		return NULL;
	}
	unsigned char *frame = malloc((size_t) count + 4);
	frame[0] = SYNC;
	frame[1] = count & 255;
	frame[2] = count >> 8;
	(*env)->GetByteArrayRegion(env, data, 0, count, (jbyte *) &frame[3]);
	int sum = 0;
	for (int i = 0; i < count; i++) {
		sum += frame[3 + i];
	}
	frame[3 + count] = sum & 255;

	int bits = LEAD_IN_BITS + (count + 4) * 10 + TRAILER_BITS;
	double bitLength = sampleRate / BAUD;
	int total = (int) ceil(bits * bitLength);
	jshort *samples = malloc(sizeof(jshort) * (size_t) total);
	double phase = 0;
	for (int i = 0; i < total; i++) {
		int n = (int) (i / bitLength) - LEAD_IN_BITS;
		int bit = 1;
		if (n >= 0 && n < (count + 4) * 10) {
			int k = n % 10;
			bit = k == 0 ? 0 : k == 9 ? 1 : (frame[n / 10] >> (k - 1)) & 1;
		}
		samples[i] = (jshort) (AMPLITUDE * sin(phase));
		phase = fmod(phase + 2 * PI * (bit ? F_ONE : F_ZERO) / sampleRate, 2 * PI);
	}
	jshortArray result = (*env)->NewShortArray(env, total);
	(*env)->SetShortArrayRegion(env, result, 0, total, samples);
	free(samples);
	free(frame);
	return result;
}

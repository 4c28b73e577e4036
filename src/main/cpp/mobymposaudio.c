/*
 * mobymposaudio: F2F (biphase-mark) demodulator behind SquareDecode.Wave2Cmd.
 *
 * The samples are cut into intervals between level changes (sign with hysteresis). The lead
 * guide (a run of 1 cells, i.e. equal half-cell intervals h) gives the bit width; the first
 * full-cell interval is the start bit of the first byte. From there an interval of about h is
 * half of a 1 cell, about 2h a 0 cell. The burst ends when the level holds for more than 3h;
 * its last cell is a 0 (back guide). The bits, one 0/1 byte each, go to native_Command.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define TRANS_SUCCESS 0
#define TRANS_ERROR_NOT_OVER (-1)
#define TRANS_ERROR_MALLOC_MEMORY (-4)
#define TRANS_ERROR_PARAMS_INVALID (-6)

#define MAX_BITS 10240
#define LEAD_MIN_RUN 32
#define MIN_THRESHOLD 300

enum { ST_SEARCH, ST_LEAD, ST_DATA };

struct dstate {
	jweak owner;        /* the SquareDecode this state belongs to */
	unsigned long lastUse;
	int state;
	int level;          /* +1, -1, 0 unknown */
	long since;         /* samples since the last level change */
	int peak;
	int runLen;
	long runSum;
	double h;           /* half-cell width in samples */
	int halfPending;
	int nbits;
	unsigned char bits[MAX_BITS];
};

/*
 * One state per SquareDecode instance, found by its weak reference. States of collected decoders
 * are freed; when all slots are taken the least recently used state is given to the new decoder.
 */
#define MAX_DECODERS 32
static struct dstate *slots[MAX_DECODERS];
static unsigned long useCounter;
static pthread_mutex_t slotsLock = PTHREAD_MUTEX_INITIALIZER;

static struct dstate *find_state(JNIEnv *env, jobject thiz)
{
	struct dstate *found = NULL;
	int i, freeSlot = -1, oldest = 0;
	pthread_mutex_lock(&slotsLock);
	for (i = 0; i < MAX_DECODERS && found == NULL; i++) {
		if (slots[i] != NULL && (*env)->IsSameObject(env, slots[i]->owner, NULL)) {
			/* its decoder was collected */
			(*env)->DeleteWeakGlobalRef(env, slots[i]->owner);
			free(slots[i]);
			slots[i] = NULL;
		}
		if (slots[i] == NULL) {
			if (freeSlot < 0) {
				freeSlot = i;
			}
		} else if ((*env)->IsSameObject(env, slots[i]->owner, thiz)) {
			found = slots[i];
		} else if (slots[oldest] == NULL || slots[i]->lastUse < slots[oldest]->lastUse) {
			oldest = i;
		}
	}
	if (found == NULL) {
		if (freeSlot < 0) {
			freeSlot = oldest;
			(*env)->DeleteWeakGlobalRef(env, slots[freeSlot]->owner);
			free(slots[freeSlot]);
			slots[freeSlot] = NULL;
		}
		found = calloc(1, sizeof(struct dstate));
		if (found != NULL) {
			found->owner = (*env)->NewWeakGlobalRef(env, thiz);
			slots[freeSlot] = found;
		}
	}
	if (found != NULL) {
		found->lastUse = ++useCounter;
	}
	pthread_mutex_unlock(&slotsLock);
	return found;
}

static void reset_all(struct dstate *g)
{
	jweak owner = g->owner;
	unsigned long lastUse = g->lastUse;
	memset(g, 0, sizeof(*g));
	g->owner = owner;
	g->lastUse = lastUse;
}

static void restart_search(struct dstate *g, long interval)
{
	g->state = ST_SEARCH;
	g->runLen = interval > 0 ? 1 : 0;
	g->runSum = interval;
	g->halfPending = 0;
	g->nbits = 0;
}

static void add_bit(struct dstate *g, unsigned char b)
{
	if (g->nbits < MAX_BITS) {
		g->bits[g->nbits++] = b;
	}
}

/* 1: half cell, 2: full cell, 0: neither */
static int classify(struct dstate *g, long interval)
{
	double r = interval / g->h;
	if (r >= 0.5 && r < 1.5) {
		return 1;
	}
	if (r >= 1.5 && r < 2.6) {
		return 2;
	}
	return 0;
}

/* returns 1 when a burst of bits is complete */
static int on_interval(struct dstate *g, long interval)
{
	int kind;
	switch (g->state) {
	case ST_SEARCH:
		if (g->runLen > 0) {
			double avg = (double) g->runSum / g->runLen;
			double d = interval - avg;
			if (d < 0) {
				d = -d;
			}
			if (d <= avg * 0.35 + 0.5) {
				g->runLen++;
				g->runSum += interval;
			} else {
				g->runLen = 1;
				g->runSum = interval;
			}
		} else {
			g->runLen = 1;
			g->runSum = interval;
		}
		if (g->runLen >= LEAD_MIN_RUN && g->runSum >= 2L * g->runLen) {
			g->h = (double) g->runSum / g->runLen;
			g->state = ST_LEAD;
		}
		return 0;
	case ST_LEAD:
		kind = classify(g, interval);
		if (kind == 1) {
			g->h = (g->h * 15 + interval) / 16;
		} else if (kind == 2) {
			g->state = ST_DATA;
			g->nbits = 0;
			g->halfPending = 0;
			add_bit(g, 0);
		} else {
			restart_search(g, interval);
		}
		return 0;
	default:
		kind = classify(g, interval);
		if (kind == 1) {
			if (g->halfPending) {
				add_bit(g, 1);
				g->halfPending = 0;
			} else {
				g->halfPending = 1;
			}
		} else if (kind == 2 && !g->halfPending) {
			add_bit(g, 0);
		} else {
			/* broken cell: hand up what was read, the frame checks reject it */
			return g->nbits >= 11 ? 1 : (restart_search(g, interval), 0);
		}
		return g->nbits >= MAX_BITS ? 1 : 0;
	}
}

JNIEXPORT jint JNICALL Java_com_alnolix_audiodriver_comm_decode_SquareDecode_Wave2Cmd(JNIEnv *env,
		jobject thiz, jobject wave, jint first, jobject command)
{
	jclass waveCls, cmdCls;
	jfieldID fData, fLen, fPos, fCmd, fCmdLen;
	jshortArray dataArr;
	jbyteArray cmdArr;
	jint len, pos, cap, i;
	jshort *samples;
	int done = 0;
	struct dstate *g;

	if (wave == NULL || command == NULL) {
		return TRANS_ERROR_PARAMS_INVALID;
	}
	waveCls = (*env)->GetObjectClass(env, wave);
	cmdCls = (*env)->GetObjectClass(env, command);
	fData = (*env)->GetFieldID(env, waveCls, "mWaveData", "[S");
	fLen = (*env)->GetFieldID(env, waveCls, "mDataLength", "I");
	fPos = (*env)->GetFieldID(env, waveCls, "mDataPos", "I");
	fCmd = (*env)->GetFieldID(env, cmdCls, "mCommand", "[B");
	fCmdLen = (*env)->GetFieldID(env, cmdCls, "mCmdLength", "I");
	if (!fData || !fLen || !fPos || !fCmd || !fCmdLen) {
		return TRANS_ERROR_PARAMS_INVALID;
	}
	dataArr = (jshortArray) (*env)->GetObjectField(env, wave, fData);
	cmdArr = (jbyteArray) (*env)->GetObjectField(env, command, fCmd);
	len = (*env)->GetIntField(env, wave, fLen);
	pos = (*env)->GetIntField(env, wave, fPos);
	if (dataArr == NULL || cmdArr == NULL || len < 0 || pos < 0
			|| len > (*env)->GetArrayLength(env, dataArr)) {
		return TRANS_ERROR_PARAMS_INVALID;
	}
	cap = (*env)->GetArrayLength(env, cmdArr);
	g = find_state(env, thiz);
	if (g == NULL) {
		return TRANS_ERROR_MALLOC_MEMORY;
	}
	if (first) {
		reset_all(g);
	}

	samples = (*env)->GetShortArrayElements(env, dataArr, NULL);
	for (i = pos; i < len && !done; i++) {
		int s = samples[i];
		int a = s < 0 ? -s : s;
		int thr, lvl;

		g->peak -= g->peak >> 10;
		if (a > g->peak) {
			g->peak = a;
		}
		thr = g->peak / 4;
		if (thr < MIN_THRESHOLD) {
			thr = MIN_THRESHOLD;
		}
		lvl = g->level;
		if (s > thr) {
			lvl = 1;
		} else if (s < -thr) {
			lvl = -1;
		}
		g->since++;
		if (lvl != g->level) {
			long interval = g->since;
			int wasKnown = g->level != 0;
			g->level = lvl;
			g->since = 0;
			if (wasKnown) {
				done = on_interval(g, interval);
			}
		} else if (g->state != ST_SEARCH && g->since > (long) (3 * g->h + 1)) {
			/* level held past a full cell: end of the burst, its last cell was a 0 */
			if (g->state == ST_DATA && !g->halfPending) {
				add_bit(g, 0);
			}
			if (g->state == ST_DATA && g->nbits >= 11) {
				done = 1;
			} else {
				restart_search(g, 0);
			}
		}
	}
	(*env)->ReleaseShortArrayElements(env, dataArr, samples, JNI_ABORT);

	(*env)->SetIntField(env, wave, fPos, i);
	if (!done) {
		return TRANS_ERROR_NOT_OVER;
	}
	if (g->nbits > cap) {
		g->nbits = cap;
	}
	(*env)->SetByteArrayRegion(env, cmdArr, 0, g->nbits, (const jbyte *) g->bits);
	(*env)->SetIntField(env, command, fCmdLen, g->nbits);
	restart_search(g, 0);
	return TRANS_SUCCESS;
}

/*
 * Stand-in for the native sherpa-ncnn recognizer (libsherpa-ncnn-jni), which can't be had here.
 * It implements the ten native methods of com.k2fsa.sherpa.ncnn.SherpaNcnn: a recognizer is made
 * only when every model file that the config names can be opened; it takes and decodes samples and
 * finds endpoints by the config's rules, but recognizes no words, so its text stays empty.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

/* A sample under this magnitude counts as silence. */
#define SILENCE_LEVEL 0.01f

typedef struct {
    int enable_endpoint;
    float rule1_min_trailing_silence;
    float rule3_min_utterance_length;
    float *pending;            /* samples taken but not yet decoded */
    jsize num_pending;
    float sample_rate;         /* the config's, then that of the samples last taken */
    long utterance_samples;    /* decoded since the last reset */
    long trailing_silence_samples;
    int input_finished;
} Recognizer;

static const char *MODEL_FIELDS[] = {
    "encoderParam", "encoderBin", "decoderParam", "decoderBin", "joinerParam", "joinerBin", "tokens"
};
#define NUM_MODEL_FIELDS (sizeof(MODEL_FIELDS) / sizeof(MODEL_FIELDS[0]))

static jobject object_field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
}

static jfloat float_field(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"));
}

static Recognizer *new_recognizer(JNIEnv *env, jobject config) {
    jclass cls = (*env)->GetObjectClass(env, config);
    Recognizer *r = calloc(1, sizeof(Recognizer));
    r->enable_endpoint = (*env)->GetBooleanField(env, config,
        (*env)->GetFieldID(env, cls, "enableEndpoint", "Z"));
    r->sample_rate = float_field(env,
        object_field(env, config, "featConfig", "Lcom/k2fsa/sherpa/ncnn/FeatureExtractorConfig;"), "sampleRate");
    r->rule1_min_trailing_silence = float_field(env, config, "rule1MinTrailingSilence");
    /* Rule 2 applies once words have been decoded, which never happens here. */
    r->rule3_min_utterance_length = float_field(env, config, "rule3MinUtteranceLength");
    return r;
}

/* Calls open(name) for each model file, by path or through the AssetManager; 0 when one fails. */
static int model_files_open(JNIEnv *env, jobject assets, jobject config) {
    jobject model = object_field(env, config, "modelConfig", "Lcom/k2fsa/sherpa/ncnn/ModelConfig;");
    if (model == NULL) return 0;
    jmethodID open = assets == NULL ? NULL : (*env)->GetMethodID(env, (*env)->GetObjectClass(env, assets),
        "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    for (size_t i = 0; i < NUM_MODEL_FIELDS; i++) {
        jstring name = object_field(env, model, MODEL_FIELDS[i], "Ljava/lang/String;");
        if (name == NULL) return 0;
        if (assets != NULL) {
            jobject in = (*env)->CallObjectMethod(env, assets, open, name);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
                return 0;
            }
            jmethodID close = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "close", "()V");
            (*env)->CallVoidMethod(env, in, close);
            (*env)->ExceptionClear(env);
        } else {
            const char *path = (*env)->GetStringUTFChars(env, name, NULL);
            FILE *f = fopen(path, "rb");
            (*env)->ReleaseStringUTFChars(env, name, path);
            if (f == NULL) return 0;
            fclose(f);
        }
    }
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_k2fsa_sherpa_ncnn_SherpaNcnn_newFromFile(
        JNIEnv *env, jclass cls, jobject config) {
    if (config == NULL || !model_files_open(env, NULL, config)) return 0;
    return (jlong)(intptr_t)new_recognizer(env, config);
}

JNIEXPORT jlong JNICALL Java_com_k2fsa_sherpa_ncnn_SherpaNcnn_newFromAsset(
        JNIEnv *env, jclass cls, jobject assets, jobject config) {
    if (assets == NULL || config == NULL || !model_files_open(env, assets, config)) return 0;
    return (jlong)(intptr_t)new_recognizer(env, config);
}

JNIEXPORT void JNICALL Java_com_k2fsa_sherpa_ncnn_SherpaNcnn_delete(JNIEnv *env, jclass cls, jlong ptr) {
    Recognizer *r = (Recognizer *)(intptr_t)ptr;
    free(r->pending);
    free(r);
}

JNIEXPORT void JNICALL Java_com_k2fsa_sherpa_ncnn_SherpaNcnn_acceptWaveform(
        JNIEnv *env, jclass cls, jlong ptr, jfloatArray samples, jfloat sampleRate) {
    Recognizer *r = (Recognizer *)(intptr_t)ptr;
    jsize n = (*env)->GetArrayLength(env, samples);
    r->pending = realloc(r->pending, (r->num_pending + n) * sizeof(float));
    (*env)->GetFloatArrayRegion(env, samples, 0, n, r->pending + r->num_pending);
    r->num_pending += n;
    r->sample_rate = sampleRate;
}

JNIEXPORT void JNICALL Java_com_k2fsa_sherpa_ncnn_SherpaNcnn_inputFinished(JNIEnv *env, jclass cls, jlong ptr) {
    ((Recognizer *)(intptr_t)ptr)->input_finished = 1;
}

JNIEXPORT jboolean JNICALL Java_com_k2fsa_sherpa_ncnn_SherpaNcnn_isReady(JNIEnv *env, jclass cls, jlong ptr) {
    return ((Recognizer *)(intptr_t)ptr)->num_pending > 0;
}

JNIEXPORT void JNICALL Java_com_k2fsa_sherpa_ncnn_SherpaNcnn_decode(JNIEnv *env, jclass cls, jlong ptr) {
    Recognizer *r = (Recognizer *)(intptr_t)ptr;
    for (jsize i = 0; i < r->num_pending; i++) {
        r->utterance_samples++;
        r->trailing_silence_samples = fabsf(r->pending[i]) < SILENCE_LEVEL
            ? r->trailing_silence_samples + 1 : 0;
    }
    r->num_pending = 0;
}

JNIEXPORT jboolean JNICALL Java_com_k2fsa_sherpa_ncnn_SherpaNcnn_isEndpoint(JNIEnv *env, jclass cls, jlong ptr) {
    Recognizer *r = (Recognizer *)(intptr_t)ptr;
    return r->enable_endpoint
        && (r->trailing_silence_samples >= r->rule1_min_trailing_silence * r->sample_rate
            || r->utterance_samples >= r->rule3_min_utterance_length * r->sample_rate);
}

JNIEXPORT void JNICALL Java_com_k2fsa_sherpa_ncnn_SherpaNcnn_reset(
        JNIEnv *env, jclass cls, jlong ptr, jboolean recreate) {
    Recognizer *r = (Recognizer *)(intptr_t)ptr;
    r->utterance_samples = 0;
    r->trailing_silence_samples = 0;
}

JNIEXPORT jstring JNICALL Java_com_k2fsa_sherpa_ncnn_SherpaNcnn_getText(JNIEnv *env, jclass cls, jlong ptr) {
    return (*env)->NewStringUTF(env, "");
}

/* Stand-in for libllama_jni, the JNI wrapper of the llama.cpp engine that LlamaCppBridge loads.
 * Neither the engine nor a model can be had here: initModel checks that the file is GGUF and
 * remembers its name, infer answers with that name and the prompt's word count, free forgets it. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char model[4096];

JNIEXPORT jint JNICALL Java_com_alvitec_autoflow_1app_ai_LlamaCppBridge_initModel(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char magic[4] = {0};
    FILE *f = fopen(p, "rb");
    int rc = !f ? -1 : fread(magic, 1, 4, f) == 4 && memcmp(magic, "GGUF", 4) == 0 ? 0 : -2;
    if (f) fclose(f);
    model[0] = 0;
    if (rc == 0) snprintf(model, sizeof model, "%s", strrchr(p, '/') ? strrchr(p, '/') + 1 : p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return rc;
}

JNIEXPORT jstring JNICALL Java_com_alvitec_autoflow_1app_ai_LlamaCppBridge_infer(JNIEnv *env, jobject self, jstring prompt) {
    char reply[4200] = "";
    if (model[0]) {
        const char *p = (*env)->GetStringUTFChars(env, prompt, NULL);
        int words = 0;
        for (const char *c = p; *c; c++)
            if (*c != ' ' && (c == p || c[-1] == ' ')) words++;
        snprintf(reply, sizeof reply, "%s: %d words", model, words);
        (*env)->ReleaseStringUTFChars(env, prompt, p);
    }
    return (*env)->NewStringUTF(env, reply);
}

JNIEXPORT void JNICALL Java_com_alvitec_autoflow_1app_ai_LlamaCppBridge_free(JNIEnv *env, jobject self) {
    model[0] = 0;
}

/*
 * Stand-in for the vendor's native libSignEnc.so, which can't be had: the JNI function behind
 * kr.co.elviren.signenc.SignEnc.GetEncData. It encrypts sParamData into sParamEnc with a small
 * reversible cipher of its own (each byte XORed with a key stream, chained on the previous cipher byte),
 * returns the number of bytes written, and -1 when sParamEnc is too small.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_kr_co_elviren_signenc_SignEnc_GetEncData(JNIEnv *env, jobject self,
        jbyteArray sParamData, jbyteArray sParamEnc)
{
    jsize length = (*env)->GetArrayLength(env, sParamData);
    if ((*env)->GetArrayLength(env, sParamEnc) < length)
        return -1;
    jbyte *data = (*env)->GetByteArrayElements(env, sParamData, NULL);
    jbyte *enc = (*env)->GetByteArrayElements(env, sParamEnc, NULL);
    unsigned int state = 0x5EC2E7u;
    unsigned char previous = 0xA5;
    for (jsize i = 0; i < length; i++) {
        state = state * 1103515245u + 12345u;
        previous = (unsigned char) data[i] ^ (unsigned char) (state >> 16) ^ previous;
        enc[i] = (jbyte) previous;
    }
    (*env)->ReleaseByteArrayElements(env, sParamData, data, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, sParamEnc, enc, 0);
    return length;
}

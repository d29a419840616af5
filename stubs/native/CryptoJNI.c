/*
 * STAND-IN, not part of the SDK: replaces the proprietary native library libCryptoJNI.so (libCryptoJNI-arm.so on
 * aarch64) that com.talrinor.key.server.jni.AKSNativeCryptoService loads from the classpath root on Linux.
 *
 * One JNI function for each native that the SDK reaches; the natives it never reaches have none. Each passes its
 * arguments unchanged to the static Java method of the same name and signature on standin.NativeStandIn
 * (stubs/standin/NativeStandIn.java), which does the work with BouncyCastle, and returns its result. Java exceptions
 * stay pending and surface in the caller. The build compiles this file with gcc (pom.xml, exec-maven-plugin) into
 * target/test-classes.
 */
#include <jni.h>
#include <stdarg.h>

#define STAND_IN_CLASS "standin/NativeStandIn"

static jclass stand_in_class = NULL;

/* The stand-in class (global reference, looked up once) and the static method of that name and signature. */
static jmethodID stand_in_method(JNIEnv *env, const char *name, const char *sig, jclass *cls) {
    if (stand_in_class == NULL) {
        jclass local = (*env)->FindClass(env, STAND_IN_CLASS);
        if (local == NULL) {
            return NULL; /* NoClassDefFoundError pending */
        }
        stand_in_class = (jclass) (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }
    *cls = stand_in_class;
    return (*env)->GetStaticMethodID(env, stand_in_class, name, sig); /* NULL: NoSuchMethodError pending */
}

static jobject call_object(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls;
    jmethodID mid = stand_in_method(env, name, sig, &cls);
    jobject result = NULL;
    if (mid != NULL) {
        va_list args;
        va_start(args, sig);
        result = (*env)->CallStaticObjectMethodV(env, cls, mid, args);
        va_end(args);
    }
    return result;
}

static jint call_int(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls;
    jmethodID mid = stand_in_method(env, name, sig, &cls);
    jint result = -1;
    if (mid != NULL) {
        va_list args;
        va_start(args, sig);
        result = (*env)->CallStaticIntMethodV(env, cls, mid, args);
        va_end(args);
    }
    return result;
}

static jlong call_long(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls;
    jmethodID mid = stand_in_method(env, name, sig, &cls);
    jlong result = 0;
    if (mid != NULL) {
        va_list args;
        va_start(args, sig);
        result = (*env)->CallStaticLongMethodV(env, cls, mid, args);
        va_end(args);
    }
    return result;
}

/* ---- init() and key loading ---- */

JNIEXPORT jint JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_init(JNIEnv *env, jclass cls, jstring confPath) {
    return call_int(env, "init", "(Ljava/lang/String;)I", confPath);
}

JNIEXPORT jint JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_putKey(JNIEnv *env, jclass cls, jstring token, jstring aliasName, jbyteArray value) {
    return call_int(env, "putKey", "(Ljava/lang/String;Ljava/lang/String;[B)I", token, aliasName, value);
}

JNIEXPORT jlong JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_addKey(JNIEnv *env, jclass cls, jstring appid) {
    return call_long(env, "addKey", "(Ljava/lang/String;)J", appid);
}

JNIEXPORT jint JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_addRootCert(JNIEnv *env, jclass cls, jstring rootCertB64) {
    return call_int(env, "addRootCert", "(Ljava/lang/String;)I", rootCertB64);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_loginByHsmsys(JNIEnv *env, jclass cls, jstring appid, jstring addressList, jint timeoutMs, jobject keys) {
    return (jbyteArray) call_object(env, "loginByHsmsys", "(Ljava/lang/String;Ljava/lang/String;ILjava/util/List;)[B", appid, addressList, timeoutMs, keys);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_getKeysByHsmsys(JNIEnv *env, jclass cls, jstring appid, jobject keys, jobject certs) {
    return (jbyteArray) call_object(env, "getKeysByHsmsys", "(Ljava/lang/String;Ljava/util/List;Ljava/util/List;)[B", appid, keys, certs);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_login(JNIEnv *env, jclass cls, jstring appid, jstring addressList, jstring sysid, jint timeoutMs, jint family, jobject keys) {
    return (jbyteArray) call_object(env, "login", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IILjava/util/List;)[B", appid, addressList, sysid, timeoutMs, family, keys);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_getKeys(JNIEnv *env, jclass cls, jstring appid, jobject keys, jobject certs) {
    return (jbyteArray) call_object(env, "getKeys", "(Ljava/lang/String;Ljava/util/List;Ljava/util/List;)[B", appid, keys, certs);
}

/* ---- the natives the jobs reach ---- */

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_encrypt(JNIEnv *env, jclass cls, jint alg, jint mode, jint padding, jbyteArray aliasName, jbyteArray iv, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "encrypt", "(III[B[B[B)[B", alg, mode, padding, aliasName, iv, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_decrypt(JNIEnv *env, jclass cls, jint alg, jint mode, jint padding, jbyteArray aliasName, jbyteArray iv, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "decrypt", "(III[B[B[B)[B", alg, mode, padding, aliasName, iv, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_encrypt_1ex(JNIEnv *env, jclass cls, jint alg, jint mode, jint padding, jbyteArray key, jbyteArray iv, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "encrypt_ex", "(III[B[B[B)[B", alg, mode, padding, key, iv, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_decrypt_1ex(JNIEnv *env, jclass cls, jint alg, jint mode, jint padding, jbyteArray key, jbyteArray iv, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "decrypt_ex", "(III[B[B[B)[B", alg, mode, padding, key, iv, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_private_1key_1decrypt(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "private_key_decrypt", "([B[B)[B", aliasName, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_private_1key_1decrypt_1ex(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "private_key_decrypt_ex", "([B[B)[B", key, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_private_1key_1encrypt(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "private_key_encrypt", "([B[B)[B", aliasName, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_public_1key_1decrypt(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray recipCert, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "public_key_decrypt", "([B[B[B)[B", aliasName, recipCert, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_public_1key_1encrypt(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray recipCert, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "public_key_encrypt", "([B[B[B)[B", aliasName, recipCert, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_getPublicKeyN(JNIEnv *env, jclass cls, jbyteArray aliasName) {
    return (jbyteArray) call_object(env, "getPublicKeyN", "([B)[B", aliasName);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_symm_1encrypt(JNIEnv *env, jclass cls, jbyteArray aliasName, jint alg, jint mode, jint padding, jbyteArray iv, jbyteArray srcData, jbyteArray nonce) {
    return (jbyteArray) call_object(env, "symm_encrypt", "([BIII[B[B[B)[B", aliasName, alg, mode, padding, iv, srcData, nonce);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_symm_1decrypt(JNIEnv *env, jclass cls, jbyteArray aliasName, jint alg, jint mode, jint padding, jbyteArray iv, jbyteArray srcData, jbyteArray nonce) {
    return (jbyteArray) call_object(env, "symm_decrypt", "([BIII[B[B[B)[B", aliasName, alg, mode, padding, iv, srcData, nonce);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_getKeyAliasFromCiphertext(JNIEnv *env, jclass cls, jbyteArray src_data) {
    return (jbyteArray) call_object(env, "getKeyAliasFromCiphertext", "([B)[B", src_data);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_hash_1handle(JNIEnv *env, jclass cls, jint alg, jbyteArray in) {
    return (jbyteArray) call_object(env, "hash_handle", "(I[B)[B", alg, in);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_createIndex(JNIEnv *env, jclass cls, jstring aliasName, jint alg, jbyteArray in) {
    return (jbyteArray) call_object(env, "createIndex", "(Ljava/lang/String;I[B)[B", aliasName, alg, in);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_encryptIndex(JNIEnv *env, jclass cls, jlong handle, jbyteArray in_data, jint segment_len) {
    return (jbyteArray) call_object(env, "encryptIndex", "(J[BI)[B", handle, in_data, segment_len);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_encryptByFF1(JNIEnv *env, jclass cls, jbyteArray aliasName, jint radix, jbyteArray tweak, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "encryptByFF1", "([BI[B[B)[B", aliasName, radix, tweak, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_decryptByFF1(JNIEnv *env, jclass cls, jbyteArray aliasName, jint radix, jbyteArray tweak, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "decryptByFF1", "([BI[B[B)[B", aliasName, radix, tweak, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_p1Sign(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "p1Sign", "([B[B)[B", aliasName, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_p1_1Verify(JNIEnv *env, jclass cls, jstring signedDataB64, jstring signedCertB64, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "p1_Verify", "(Ljava/lang/String;Ljava/lang/String;[B)[B", signedDataB64, signedCertB64, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_p7Sign(JNIEnv *env, jclass cls, jbyteArray aliasName, jboolean isDataFmt, jbyteArray signedCert, jbyteArray srcData, jboolean isFmtGM) {
    return (jbyteArray) call_object(env, "p7Sign", "([BZ[B[BZ)[B", aliasName, isDataFmt, signedCert, srcData, isFmtGM);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_p7Verify(JNIEnv *env, jclass cls, jboolean isDataFmt, jbyteArray signedData, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "p7Verify", "(Z[B[B)[B", isDataFmt, signedData, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_encryptEnvelop(JNIEnv *env, jclass cls, jint evpSymmAlg, jbyteArray recipCert, jbyteArray srcData, jint isFmtGM) {
    return (jbyteArray) call_object(env, "encryptEnvelop", "(I[B[BI)[B", evpSymmAlg, recipCert, srcData, isFmtGM);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_decryptEnvelop(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "decryptEnvelop", "([B[B)[B", aliasName, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_encryptSignedEnvelop(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray recipCert, jbyteArray reqCert, jint envelopSymmAlg, jbyteArray srcData, jint isFmtGM) {
    return (jbyteArray) call_object(env, "encryptSignedEnvelop", "([B[B[BI[BI)[B", aliasName, recipCert, reqCert, envelopSymmAlg, srcData, isFmtGM);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_decryptSignedEnvelop(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "decryptSignedEnvelop", "([B[B)[B", aliasName, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_encryptEvpWithSymm(JNIEnv *env, jclass cls, jint alg, jint mode, jint padding, jbyteArray rand_iv, jint evpSymmAlg, jbyteArray recipCert, jbyteArray srcData, jint isFmtGM) {
    return (jbyteArray) call_object(env, "encryptEvpWithSymm", "(III[BI[B[BI)[B", alg, mode, padding, rand_iv, evpSymmAlg, recipCert, srcData, isFmtGM);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_decryptEvpWithSymm(JNIEnv *env, jclass cls, jbyteArray aliasName, jint alg, jint mode, jint padding, jbyteArray rand_iv, jbyteArray evp, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "decryptEvpWithSymm", "([BIII[B[B[B)[B", aliasName, alg, mode, padding, rand_iv, evp, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_encryptPassword(JNIEnv *env, jclass cls, jbyteArray alias_symm, jbyteArray alias_asym, jbyteArray in_data) {
    return (jbyteArray) call_object(env, "encryptPassword", "([B[B[B)[B", alias_symm, alias_asym, in_data);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_verifyPassword(JNIEnv *env, jclass cls, jbyteArray alias_symm, jbyteArray alias_asym, jbyteArray encryptedAksPin, jbyteArray encryptedSalt) {
    return (jbyteArray) call_object(env, "verifyPassword", "([B[B[B[B)[B", alias_symm, alias_asym, encryptedAksPin, encryptedSalt);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_encryptPassword_1ex(JNIEnv *env, jclass cls, jbyteArray alias_symm, jbyteArray asym_key, jbyteArray in_data) {
    return (jbyteArray) call_object(env, "encryptPassword_ex", "([B[B[B)[B", alias_symm, asym_key, in_data);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_verifyPassword_1ex(JNIEnv *env, jclass cls, jbyteArray alias_symm, jbyteArray asym_key, jbyteArray encryptedAksPin, jbyteArray encryptedSalt) {
    return (jbyteArray) call_object(env, "verifyPassword_ex", "([B[B[B[B)[B", alias_symm, asym_key, encryptedAksPin, encryptedSalt);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_resetPasswordByAKS(JNIEnv *env, jclass cls, jbyteArray alias_symm, jbyteArray alias_asym, jbyteArray jdpin_appid, jbyteArray encryptedAksPin) {
    return (jbyteArray) call_object(env, "resetPasswordByAKS", "([B[B[B[B)[B", alias_symm, alias_asym, jdpin_appid, encryptedAksPin);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_resetPasswordByAKS_1ex(JNIEnv *env, jclass cls, jbyteArray alias_symm, jbyteArray asym_key, jbyteArray jdpin_appid, jbyteArray encryptedAksPin) {
    return (jbyteArray) call_object(env, "resetPasswordByAKS_ex", "([B[B[B[B)[B", alias_symm, asym_key, jdpin_appid, encryptedAksPin);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_checkPasswordByAKS(JNIEnv *env, jclass cls, jbyteArray alias_symm, jbyteArray alias_asym, jbyteArray jdpin_appid, jbyteArray encryptedAksPin, jbyteArray salt, jbyteArray pwd) {
    return (jbyteArray) call_object(env, "checkPasswordByAKS", "([B[B[B[B[B[B)[B", alias_symm, alias_asym, jdpin_appid, encryptedAksPin, salt, pwd);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_checkPasswordByAKS_1ex(JNIEnv *env, jclass cls, jbyteArray alias_symm, jbyteArray asym_key, jbyteArray jdpin_appid, jbyteArray encryptedAksPin, jbyteArray salt, jbyteArray pwd) {
    return (jbyteArray) call_object(env, "checkPasswordByAKS_ex", "([B[B[B[B[B[B)[B", alias_symm, asym_key, jdpin_appid, encryptedAksPin, salt, pwd);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_cleanPassword(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray jdpin, jbyteArray pw) {
    return (jbyteArray) call_object(env, "cleanPassword", "([B[B[B)[B", aliasName, jdpin, pw);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_resetPasswordByMD5(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray jdpin, jbyteArray pwdHashHex) {
    return (jbyteArray) call_object(env, "resetPasswordByMD5", "([B[B[B)[B", aliasName, jdpin, pwdHashHex);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_checkPasswordByMD5(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray jdpin, jbyteArray pwdHashHex, jbyteArray salt, jbyteArray pw) {
    return (jbyteArray) call_object(env, "checkPasswordByMD5", "([B[B[B[B[B)[B", aliasName, jdpin, pwdHashHex, salt, pw);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_decryptWithAsym_1offline(JNIEnv *env, jclass cls, jbyteArray aliasName, jbyteArray srcSessionKey, jint alg, jint mode, jint padding, jbyteArray iv, jbyteArray srcData) {
    return (jbyteArray) call_object(env, "decryptWithAsym_offline", "([B[BIII[B[B)[B", aliasName, srcSessionKey, alg, mode, padding, iv, srcData);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_checkPassword(JNIEnv *env, jclass cls, jboolean isCheckOTP, jstring aliasName, jstring encryptedAksPin) {
    return (jbyteArray) call_object(env, "checkPassword", "(ZLjava/lang/String;Ljava/lang/String;)[B", isCheckOTP, aliasName, encryptedAksPin);
}

JNIEXPORT jint JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_checkOTP(JNIEnv *env, jclass cls, jbyteArray OTP, jbyteArray pinBlock) {
    return call_int(env, "checkOTP", "([B[B)I", OTP, pinBlock);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_chkPayCode(JNIEnv *env, jclass cls, jbyteArray jdpin, jint radix, jbyteArray user_id, jbyteArray payCode, jint input_len, jbyteArray paycodePin, jbyteArray ek, jbyteArray sk_fk, jbyteArray sk_fk_seed, jlong t) {
    return (jbyteArray) call_object(env, "chkPayCode", "([BI[B[BI[B[B[B[BJ)[B", jdpin, radix, user_id, payCode, input_len, paycodePin, ek, sk_fk, sk_fk_seed, t);
}

JNIEXPORT jbyteArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_getSeedByPayCode(JNIEnv *env, jclass cls, jbyteArray jdpin, jint radix, jbyteArray user_id, jbyteArray payCode, jbyteArray sk_fk, jbyteArray sk_fk_seed) {
    return (jbyteArray) call_object(env, "getSeedByPayCode", "([BI[B[B[B[B)[B", jdpin, radix, user_id, payCode, sk_fk, sk_fk_seed);
}

JNIEXPORT jobjectArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_handshakeToMobile3(JNIEnv *env, jclass cls, jstring version, jstring aliasName, jstring rand_sign, jstring jdpinAlias, jbyteArray appidSign, jbyteArray timestamp, jlong keepaliveTime, jbyteArray clientRand, jint deviceId) {
    return (jobjectArray) call_object(env, "handshakeToMobile3", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[B[BJ[BI)[[B", version, aliasName, rand_sign, jdpinAlias, appidSign, timestamp, keepaliveTime, clientRand, deviceId);
}

JNIEXPORT jobjectArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_decodeMoblieMessage3(JNIEnv *env, jclass cls, jstring version, jstring aliasName, jstring rand_sign, jstring jdpinAlias, jbyteArray appidSign, jbyteArray timestamp, jlong keepaliveTime, jint count, jboolean isClean, jbyteArray serialNo, jbyteArray sd_ebusiness) {
    return (jobjectArray) call_object(env, "decodeMoblieMessage3", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[B[BJIZ[B[B)[[B", version, aliasName, rand_sign, jdpinAlias, appidSign, timestamp, keepaliveTime, count, isClean, serialNo, sd_ebusiness);
}

JNIEXPORT jobjectArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_encodeServerMessage3(JNIEnv *env, jclass cls, jstring clean, jstring aliasName, jbyteArray dgst, jbyteArray msig, jbyteArray mserial) {
    return (jobjectArray) call_object(env, "encodeServerMessage3", "(Ljava/lang/String;Ljava/lang/String;[B[B[B)[[B", clean, aliasName, dgst, msig, mserial);
}

JNIEXPORT jobjectArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_sessionExpiredToMobile(JNIEnv *env, jclass cls) {
    return (jobjectArray) call_object(env, "sessionExpiredToMobile", "()[[B");
}

JNIEXPORT jobjectArray JNICALL Java_com_talrinor_key_server_jni_AKSNativeCryptoService_antiCheatForSdk(JNIEnv *env, jclass cls, jstring extInfo) {
    return (jobjectArray) call_object(env, "antiCheatForSdk", "(Ljava/lang/String;)[Ljava/lang/String;", extInfo);
}

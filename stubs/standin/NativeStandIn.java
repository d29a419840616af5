/*
 * STAND-IN, not part of the SDK: the Java half of the stand-in for the proprietary native library libCryptoJNI.so
 * (see stubs/native/CryptoJNI.c). Each native of jni/AKSNativeCryptoService that the SDK reaches is forwarded by the
 * C library to the static method of the same name and signature here. Results use the library's formats:
 * 4-byte big-endian status code, then the payload or an ASCII error text.
 * Keys come from putKey (the key pool, as the real library holds them) and, for the offline init, from KeyVault,
 * which plays the HSM/Chips systems and is shared with the key-service stand-in.
 */
package standin;

import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.CertCache;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.CryptUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class NativeStandIn {

    private NativeStandIn() {
    }

    // ==== shared helpers ====

    /** Key pool: alias (and its part before "-") → raw symmetric key or PKCS#8 private key, as handed to putKey. */
    static final Map<String, byte[]> POOL = new ConcurrentHashMap<>();

    /** code 0 + payload. */
    static byte[] ok(byte[] payload) {
        return ByteBuffer.allocate(4 + payload.length).putInt(0).put(payload).array();
    }

    static byte[] ok(String payload) {
        return ok(payload.getBytes(StandardCharsets.UTF_8));
    }

    /** Non-zero code + ASCII error text. */
    static byte[] fail(int code, String message) {
        byte[] text = String.valueOf(message).getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(4 + text.length).putInt(code).put(text).array();
    }

    static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The pooled key of an alias (full alias first, then its part before "-"), or null when not loaded. */
    static byte[] poolKey(String alias) {
        if (alias == null) {
            return null;
        }
        byte[] key = POOL.get(alias);
        return key != null ? key : POOL.get(KeyVault.baseAlias(alias));
    }

    /** The pooled private key of an RSA/SM2 alias, or null when not loaded. */
    static PrivateKey privateKey(String alias) {
        byte[] pkcs8 = poolKey(alias);
        return pkcs8 == null ? null : KeyVault.privateKey(pkcs8);
    }

    // ==== library, key loading, symmetric/asymmetric/PKI natives ====

    /** Status codes of this stand-in (the real library's own numbers are not known; 20119 is, see symm_decrypt). */
    static final int CODE_NO_KEY = 20001;
    static final int CODE_BAD_INPUT = 20002;
    static final int CODE_FAILED = 20003;
    static final int CODE_NOT_VERSIONED = 20119;

    /** appid → index handle (addKey), and back. */
    private static final Map<String, Long> HANDLES = new ConcurrentHashMap<>();
    private static final Map<Long, String> HANDLE_APPS = new ConcurrentHashMap<>();
    /** appid → session token of the offline login (loginByHsmsys / login). */
    private static final Map<String, String> OFFLINE_SESSIONS = new ConcurrentHashMap<>();
    /** Trust anchors from addRootCert, for p1_Verify. */
    private static final List<X509Certificate> ROOTS = new CopyOnWriteArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A failure with the status code the native returns for it. */
    static final class NativeError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        NativeError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Op {
        byte[] run() throws Exception;
    }

    /** Runs an operation: its result, or code + error text for any failure (never less than 4 bytes). */
    private static byte[] guarded(Op op) {
        try {
            byte[] result = op.run();
            return result == null ? fail(CODE_FAILED, "no result") : result;
        } catch (NativeError e) {
            return fail(e.code, e.getMessage());
        } catch (Exception e) {
            return fail(CODE_FAILED, e.toString());
        }
    }

    /** The pooled key of an alias; NativeError CODE_NO_KEY when the SDK never put it. */
    private static byte[] needKey(String alias) throws NativeError {
        byte[] key = poolKey(alias);
        if (key == null) {
            throw new NativeError(CODE_NO_KEY, "key not loaded: " + alias);
        }
        return key;
    }

    private static PrivateKey needPrivateKey(String alias) throws NativeError {
        return KeyVault.privateKey(needKey(alias));
    }

    /** The public key of a pooled RSA or SM2 private key, derived from it. */
    static PublicKey publicKeyOf(String alias) throws Exception {
        PrivateKey key = needPrivateKey(alias);
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
            return KeyFactory.getInstance("RSA", KeyVault.BC).generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
        }
        org.bouncycastle.jce.interfaces.ECPrivateKey ec = (org.bouncycastle.jce.interfaces.ECPrivateKey) key;
        org.bouncycastle.jce.spec.ECParameterSpec spec = ec.getParameters();
        return KeyFactory.getInstance("EC", KeyVault.BC).generatePublic(
                new org.bouncycastle.jce.spec.ECPublicKeySpec(spec.getG().multiply(ec.getD()).normalize(), spec));
    }

    /** Public key from a certificate (DER/Base64/PEM) when one is given, else the alias' own. */
    private static PublicKey publicKeyOf(String alias, byte[] cert) throws Exception {
        return cert != null && cert.length > 0 ? KeyVault.parseCert(cert).getPublicKey() : publicKeyOf(alias);
    }

    static AlgEnum algOf(int id) throws NativeError {
        switch (id) {
            case 1: return AlgEnum.ALG_3DES;
            case 2: return AlgEnum.ALG_AES;
            case 3: return AlgEnum.ALG_AES192;
            case 4: return AlgEnum.ALG_AES256;
            case 5: return AlgEnum.ALG_SM4;
            case 11: return AlgEnum.ALG_RSA1024;
            case 12: return AlgEnum.ALG_RSA2048;
            case 13: return AlgEnum.ALG_SM2;
            default: throw new NativeError(CODE_BAD_INPUT, "unknown algorithm id " + id);
        }
    }

    static ModeEnum modeOf(int id) throws NativeError {
        switch (id) {
            case 1: return ModeEnum.MODE_ECB;
            case 2: return ModeEnum.MODE_CBC;
            default: throw new NativeError(CODE_BAD_INPUT, "unknown mode id " + id);
        }
    }

    static PaddingEnum paddingOf(int id) throws NativeError {
        switch (id) {
            case 0: return PaddingEnum.PADDING_NOPADDING;
            case 1: return PaddingEnum.PADDING_PKCS5;
            case 2: return PaddingEnum.PADDING_PKCS7;
            case 3: return PaddingEnum.PADDING_PKCS1;
            default: throw new NativeError(CODE_BAD_INPUT, "unknown padding id " + id);
        }
    }

    private static String digestName(int id) throws NativeError {
        switch (id) {
            case 1: return "MD5";
            case 2: return "SHA-1";
            case 3: return "SHA-256";
            case 4: return "SHA-512";
            case 5: return "SM3";
            default: throw new NativeError(CODE_BAD_INPUT, "unknown hash id " + id);
        }
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** P7 text: 16-digit length + Base64 content, 4-digit count, then per item 4-digit length + Base64 item. */
    private static byte[] p7Text(List<byte[]> contentAndCerts) {
        String content = base64(contentAndCerts.get(0));
        StringBuilder text = new StringBuilder(String.format("%016d", content.length())).append(content)
                .append(String.format("%04d", contentAndCerts.size() - 1));
        for (byte[] item : contentAndCerts.subList(1, contentAndCerts.size())) {
            String itemText = base64(item);
            text.append(String.format("%04d", itemText.length())).append(itemText);
        }
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** AES/SM4 GCM (tag 128 bits) with nonce as GCM IV and iv, when given, as additional authenticated data. */
    private static byte[] gcm(boolean encrypt, AlgEnum alg, byte[] key, byte[] nonce, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(CryptUtil.getAlgorithmString(alg) + "/GCM/NoPadding", KeyVault.BC);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, CryptUtil.getAlgorithmString(alg)),
                new GCMParameterSpec(128, nonce));
        if (iv != null && iv.length > 0) {
            cipher.updateAAD(iv);
        }
        return cipher.doFinal(data);
    }

    static int init(String confPath) {
        return confPath == null || confPath.isEmpty() ? CODE_BAD_INPUT : 0;
    }

    static int putKey(String token, String aliasName, byte[] value) {
        if (aliasName == null || value == null || value.length == 0) {
            return CODE_BAD_INPUT;
        }
        try {
            AlgEnum alg = CryptUtil.getAlgByAliasName(aliasName);
            if (KeyVault.isAsymmetric(alg)) {
                KeyVault.privateKey(value);
            } else if (value.length != CryptUtil.getKeyLength(alg)) {
                return CODE_BAD_INPUT;
            }
        } catch (RuntimeException e) {
            return CODE_BAD_INPUT;
        }
        POOL.put(aliasName, value.clone());
        if (!"put_token".equals(token)) {
            POOL.put(KeyVault.baseAlias(aliasName), value.clone());
        }
        return 0;
    }

    static long addKey(String appid) {
        return HANDLES.computeIfAbsent(appid, a -> {
            long handle = HANDLE_APPS.size() + 1L;
            HANDLE_APPS.put(handle, a);
            return handle;
        });
    }

    static int addRootCert(String rootCertB64) {
        try {
            X509Certificate root = KeyVault.parseCert(rootCertB64.getBytes(StandardCharsets.US_ASCII));
            if (!ROOTS.contains(root)) {
                ROOTS.add(root);
            }
            return 0;
        } catch (Exception e) {
            return CODE_BAD_INPUT;
        }
    }

    /** The HSM/Chips login of the offline init: the app's aliases into keys, a session token as result. */
    private static byte[] offlineLogin(String appid, List<String> keys) {
        return guarded(() -> {
            List<String> aliases = KeyVault.aliases(appid);
            if (aliases.isEmpty()) {
                throw new NativeError(CODE_BAD_INPUT, "unknown app: " + appid);
            }
            byte[] token = new byte[16];
            RANDOM.nextBytes(token);
            String session = ByteUtil.bytesToHexString(token);
            OFFLINE_SESSIONS.put(appid, session);
            for (String alias : aliases) {
                keys.add(alias);
            }
            return ok(session);
        });
    }

    /** The HSM/Chips key download of the offline init: listed keys into the pool, certificates of RSA/SM2 aliases. */
    private static byte[] offlineKeys(String appid, List<String> keys, List<CertCache> certs) {
        return guarded(() -> {
            if (!OFFLINE_SESSIONS.containsKey(appid)) {
                throw new NativeError(CODE_BAD_INPUT, "not logged in: " + appid);
            }
            List<String> granted = KeyVault.aliases(appid);
            for (String alias : keys) {
                if (!granted.contains(alias) && !granted.contains(KeyVault.baseAlias(alias))) {
                    throw new NativeError(CODE_NO_KEY, "alias not granted: " + alias);
                }
                AlgEnum alg;
                try {
                    alg = CryptUtil.getAlgByAliasName(alias);
                } catch (RuntimeException e) {
                    continue; // no key of a type the library holds
                }
                int code = putKey(OFFLINE_SESSIONS.get(appid), alias, KeyVault.keyValue(alias));
                if (code != 0) {
                    throw new NativeError(code, "cannot load key: " + alias);
                }
                if (KeyVault.isAsymmetric(alg)) {
                    certs.add(new CertCache(alias, base64(KeyVault.cert(alias).getEncoded())));
                }
            }
            return ok(new byte[0]);
        });
    }

    static byte[] loginByHsmsys(String appid, String addressList, int timeoutMs, List<String> keys) {
        return offlineLogin(appid, keys);
    }

    static byte[] getKeysByHsmsys(String appid, List<String> keys, List<CertCache> certs) {
        return offlineKeys(appid, keys, certs);
    }

    static byte[] login(String appid, String addressList, String sysid, int timeoutMs, int family, List<String> keys) {
        return offlineLogin(appid, keys);
    }

    static byte[] getKeys(String appid, List<String> keys, List<CertCache> certs) {
        return offlineKeys(appid, keys, certs);
    }

    private static byte[] cryptByAlias(boolean encrypt, int alg, int mode, int padding, byte[] aliasName, byte[] iv, byte[] srcData) {
        return guarded(() -> {
            String alias = text(aliasName);
            AlgEnum a = algOf(alg);
            if (KeyVault.isAsymmetric(a)) {
                throw new NativeError(CODE_BAD_INPUT, "not a symmetric alias: " + alias);
            }
            return ok(KeyVault.crypt(encrypt, a, modeOf(mode), paddingOf(padding), needKey(alias), iv, srcData));
        });
    }

    static byte[] encrypt(int alg, int mode, int padding, byte[] aliasName, byte[] iv, byte[] srcData) {
        return cryptByAlias(true, alg, mode, padding, aliasName, iv, srcData);
    }

    static byte[] decrypt(int alg, int mode, int padding, byte[] aliasName, byte[] iv, byte[] srcData) {
        return cryptByAlias(false, alg, mode, padding, aliasName, iv, srcData);
    }

    static byte[] encrypt_ex(int alg, int mode, int padding, byte[] key, byte[] iv, byte[] srcData) {
        return guarded(() -> ok(KeyVault.crypt(true, algOf(alg), modeOf(mode), paddingOf(padding), key, iv, srcData)));
    }

    static byte[] decrypt_ex(int alg, int mode, int padding, byte[] key, byte[] iv, byte[] srcData) {
        return guarded(() -> ok(KeyVault.crypt(false, algOf(alg), modeOf(mode), paddingOf(padding), key, iv, srcData)));
    }

    static byte[] private_key_decrypt(byte[] aliasName, byte[] srcData) {
        return guarded(() -> ok(KeyVault.privateDecrypt(needPrivateKey(text(aliasName)), srcData)));
    }

    static byte[] private_key_decrypt_ex(byte[] key, byte[] srcData) {
        return guarded(() -> ok(KeyVault.privateDecrypt(KeyVault.privateKey(key), srcData)));
    }

    /** Raw RSA private-key operation with PKCS#1 type-1 padding (the legacy signature over a DigestInfo). */
    static byte[] private_key_encrypt(byte[] aliasName, byte[] srcData) {
        return guarded(() -> {
            PrivateKey key = needPrivateKey(text(aliasName));
            if (KeyVault.isSm2(key)) {
                throw new NativeError(CODE_BAD_INPUT, "not an RSA alias: " + text(aliasName));
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", KeyVault.BC);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return ok(cipher.doFinal(srcData));
        });
    }

    /** Recovers what private_key_encrypt made, with the certificate's key or the alias' own. */
    static byte[] public_key_decrypt(byte[] aliasName, byte[] recipCert, byte[] srcData) {
        return guarded(() -> {
            PublicKey key = publicKeyOf(text(aliasName), recipCert);
            if (KeyVault.isSm2(key)) {
                throw new NativeError(CODE_BAD_INPUT, "not an RSA key: " + text(aliasName));
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", KeyVault.BC);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return ok(cipher.doFinal(srcData));
        });
    }

    static byte[] public_key_encrypt(byte[] aliasName, byte[] recipCert, byte[] srcData) {
        return guarded(() -> ok(KeyVault.publicEncrypt(publicKeyOf(text(aliasName), recipCert), srcData)));
    }

    /** RSA modulus, upper-case hex (as KeyVault.modulusHex). */
    static byte[] getPublicKeyN(byte[] aliasName) {
        return guarded(() -> {
            PublicKey key = publicKeyOf(text(aliasName));
            if (!(key instanceof RSAPublicKey)) {
                throw new NativeError(CODE_BAD_INPUT, "not an RSA alias: " + text(aliasName));
            }
            return ok(((RSAPublicKey) key).getModulus().toString(16).toUpperCase());
        });
    }

    /** Key-versioned encryption (KeyVault.versioned header naming the alias); GCM (mode 3 or a nonce) with nonce and iv. */
    static byte[] symm_encrypt(byte[] aliasName, int alg, int mode, int padding, byte[] iv, byte[] srcData, byte[] nonce) {
        return guarded(() -> {
            String alias = text(aliasName);
            AlgEnum a = algOf(alg);
            byte[] key = needKey(alias);
            byte[] body = mode == 3 || nonce != null
                    ? gcm(true, a, key, nonce, iv, srcData)
                    : KeyVault.crypt(true, a, modeOf(mode), paddingOf(padding), key, iv, srcData);
            return ok(KeyVault.versioned(alias, body));
        });
    }

    /** Decrypts with the key the version header names; 20119 for data without that header. */
    static byte[] symm_decrypt(byte[] aliasName, int alg, int mode, int padding, byte[] iv, byte[] srcData, byte[] nonce) {
        return guarded(() -> {
            String keyAlias = KeyVault.versionedAlias(srcData);
            if (keyAlias == null) {
                throw new NativeError(CODE_NOT_VERSIONED, "not a key-versioned ciphertext");
            }
            AlgEnum a = CryptUtil.getAlgByAliasName(keyAlias);
            byte[] key = needKey(keyAlias);
            byte[] body = KeyVault.versionedBody(srcData);
            return ok(nonce != null || mode == 3
                    ? gcm(false, a, key, nonce, iv, body)
                    : KeyVault.crypt(false, a, modeOf(mode), paddingOf(padding), key, iv, body));
        });
    }

    static byte[] getKeyAliasFromCiphertext(byte[] src_data) {
        return guarded(() -> {
            String keyAlias = KeyVault.versionedAlias(src_data);
            if (keyAlias == null) {
                throw new NativeError(CODE_NOT_VERSIONED, "not a key-versioned ciphertext");
            }
            return ok(keyAlias);
        });
    }

    static byte[] hash_handle(int alg, byte[] in) {
        return guarded(() -> ok(MessageDigest.getInstance(digestName(alg), KeyVault.BC).digest(in)));
    }

    static byte[] createIndex(String aliasName, int alg, byte[] in) {
        return guarded(() -> {
            digestName(alg);
            return ok(KeyVault.index(aliasName, alg, in));
        });
    }

    /**
     * Word-by-word format-preserving index of one run: segment 1 = single-byte characters (printable ASCII stays
     * printable ASCII), segment 3 = 3-byte UTF-8 characters (CJK ideographs U+4E00..U+9FA5 stay in that range); other
     * characters stay as they are. Each character is shifted by a keyed function (the app's index key) of its position
     * and of the characters before it, so equal words give equal indexes.
     */
    static byte[] encryptIndex(long handle, byte[] in_data, int segment_len) {
        return guarded(() -> {
            String appid = HANDLE_APPS.get(handle);
            if (appid == null) {
                throw new NativeError(CODE_BAD_INPUT, "unknown index handle " + handle);
            }
            if ((segment_len != 1 && segment_len != 3) || in_data.length % segment_len != 0) {
                throw new NativeError(CODE_BAD_INPUT, "bad segment length " + segment_len);
            }
            String text = segment_len == 1 ? new String(in_data, StandardCharsets.ISO_8859_1) : new String(in_data, StandardCharsets.UTF_8);
            int first = segment_len == 1 ? 0x20 : 0x4E00;
            int last = segment_len == 1 ? 0x7E : 0x9FA5;
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c < first || c > last) {
                    out.append(c);
                    continue;
                }
                byte[] prefix = (segment_len + ":" + i + ":" + text.substring(0, i)).getBytes(StandardCharsets.UTF_8);
                int shift = (int) (ByteBuffer.wrap(KeyVault.index(appid, 3, prefix)).getInt() & 0x7fffffffL) % (last - first + 1);
                out.append((char) (first + (c - first + shift) % (last - first + 1)));
            }
            return ok(out.toString().getBytes(segment_len == 1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
        });
    }

    private static byte[] ff1(boolean encrypt, byte[] aliasName, int radix, byte[] tweak, byte[] srcData) {
        return guarded(() -> {
            String alias = text(aliasName);
            byte[] key = needKey(alias);
            AlgEnum alg = CryptUtil.getAlgByAliasName(alias);
            if (alg == AlgEnum.ALG_3DES || KeyVault.isAsymmetric(alg)) {
                throw new NativeError(CODE_BAD_INPUT, "FF1 needs an AES or SM4 alias: " + alias);
            }
            if (radix != 10 && radix != 64) {
                throw new NativeError(CODE_BAD_INPUT, "radix must be 10 or 64");
            }
            return ok(KeyVault.ff1(encrypt, alias, key, radix, tweak, text(srcData)));
        });
    }

    static byte[] encryptByFF1(byte[] aliasName, int radix, byte[] tweak, byte[] srcData) {
        return ff1(true, aliasName, radix, tweak, srcData);
    }

    static byte[] decryptByFF1(byte[] aliasName, int radix, byte[] tweak, byte[] srcData) {
        return ff1(false, aliasName, radix, tweak, srcData);
    }

    static byte[] p1Sign(byte[] aliasName, byte[] srcData) {
        return guarded(() -> ok(KeyVault.sign(needPrivateKey(text(aliasName)), srcData)));
    }

    /** "0000" when the signature verifies with the certificate (issued by a root from addRootCert, if any), else "0001". */
    static byte[] p1_Verify(String signedDataB64, String signedCertB64, byte[] srcData) {
        return guarded(() -> {
            X509Certificate cert = KeyVault.parseCert(signedCertB64.getBytes(StandardCharsets.US_ASCII));
            boolean trusted = ROOTS.isEmpty();
            for (X509Certificate root : ROOTS) {
                try {
                    cert.verify(root.getPublicKey(), KeyVault.BC);
                    trusted = true;
                } catch (Exception e) {
                    // another root may have issued it
                }
            }
            boolean valid = trusted && KeyVault.verify(cert.getPublicKey(), srcData, Base64.getDecoder().decode(signedDataB64));
            return ok(valid ? "0000" : "0001");
        });
    }

    static byte[] p7Sign(byte[] aliasName, boolean isDataFmt, byte[] signedCert, byte[] srcData, boolean isFmtGM) {
        return guarded(() -> ok(KeyVault.p7Sign(needPrivateKey(text(aliasName)), KeyVault.parseCert(signedCert), srcData, !isDataFmt, isFmtGM)));
    }

    static byte[] p7Verify(boolean isDataFmt, byte[] signedData, byte[] srcData) {
        return guarded(() -> ok(p7Text(KeyVault.p7Verify(signedData, isDataFmt ? srcData : null))));
    }

    static byte[] encryptEnvelop(int evpSymmAlg, byte[] recipCert, byte[] srcData, int isFmtGM) {
        return guarded(() -> ok(KeyVault.envelope(KeyVault.parseCert(recipCert), srcData, isFmtGM == 3)));
    }

    static byte[] decryptEnvelop(byte[] aliasName, byte[] srcData) {
        return guarded(() -> ok(KeyVault.openEnvelope(needPrivateKey(text(aliasName)), srcData)));
    }

    static byte[] encryptSignedEnvelop(byte[] aliasName, byte[] recipCert, byte[] reqCert, int envelopSymmAlg, byte[] srcData, int isFmtGM) {
        return guarded(() -> ok(KeyVault.signedEnvelope(needPrivateKey(text(aliasName)), KeyVault.parseCert(reqCert),
                KeyVault.parseCert(recipCert), srcData, isFmtGM == 3)));
    }

    static byte[] decryptSignedEnvelop(byte[] aliasName, byte[] srcData) {
        return guarded(() -> ok(p7Text(KeyVault.openSignedEnvelope(needPrivateKey(text(aliasName)), srcData))));
    }

    /** Evp pair: 4-digit length + Base64 envelope of the key, 5-digit length + Base64 ciphertext. */
    static byte[] encryptEvpWithSymm(int alg, int mode, int padding, byte[] rand_iv, int evpSymmAlg, byte[] recipCert, byte[] srcData, int isFmtGM) {
        return guarded(() -> {
            String[] evp = KeyVault.evpWithSymm(KeyVault.parseCert(recipCert), algOf(alg), modeOf(mode), paddingOf(padding), rand_iv, srcData);
            if (evp[0].length() > 9999 || evp[1].length() > 99999) {
                throw new NativeError(CODE_BAD_INPUT, "data too large for an evp pair");
            }
            return ok(String.format("%04d", evp[0].length()) + evp[0] + String.format("%05d", evp[1].length()) + evp[1]);
        });
    }

    static byte[] decryptEvpWithSymm(byte[] aliasName, int alg, int mode, int padding, byte[] rand_iv, byte[] evp, byte[] srcData) {
        return guarded(() -> ok(KeyVault.openEvpWithSymm(needPrivateKey(text(aliasName)), algOf(alg), modeOf(mode), paddingOf(padding),
                rand_iv, evp, srcData)));
    }

    // ==== passwords, secure keyboards, pay codes, mobile channel, anti-cheat ====

    static byte[] encryptPassword(byte[] alias_symm, byte[] alias_asym, byte[] in_data) {
        return storePassword(text(alias_symm), privateKey(text(alias_asym)), "", in_data);
    }

    static byte[] verifyPassword(byte[] alias_symm, byte[] alias_asym, byte[] encryptedAksPin, byte[] encryptedSalt) {
        return recheckPassword(privateKey(text(alias_asym)), "", encryptedAksPin, encryptedSalt);
    }

    static byte[] encryptPassword_ex(byte[] alias_symm, byte[] asym_key, byte[] in_data) {
        return storePassword(text(alias_symm), exKey(asym_key), "", in_data);
    }

    static byte[] verifyPassword_ex(byte[] alias_symm, byte[] asym_key, byte[] encryptedAksPin, byte[] encryptedSalt) {
        return recheckPassword(exKey(asym_key), "", encryptedAksPin, encryptedSalt);
    }

    static byte[] resetPasswordByAKS(byte[] alias_symm, byte[] alias_asym, byte[] jdpin_appid, byte[] encryptedAksPin) {
        return storePassword(text(alias_symm), privateKey(text(alias_asym)), text(jdpin_appid), encryptedAksPin);
    }

    static byte[] resetPasswordByAKS_ex(byte[] alias_symm, byte[] asym_key, byte[] jdpin_appid, byte[] encryptedAksPin) {
        return storePassword(text(alias_symm), exKey(asym_key), text(jdpin_appid), encryptedAksPin);
    }

    static byte[] checkPasswordByAKS(byte[] alias_symm, byte[] alias_asym, byte[] jdpin_appid, byte[] encryptedAksPin, byte[] salt, byte[] pwd) {
        return recheckPassword(privateKey(text(alias_asym)), text(jdpin_appid), encryptedAksPin, salt);
    }

    static byte[] checkPasswordByAKS_ex(byte[] alias_symm, byte[] asym_key, byte[] jdpin_appid, byte[] encryptedAksPin, byte[] salt, byte[] pwd) {
        return recheckPassword(exKey(asym_key), text(jdpin_appid), encryptedAksPin, salt);
    }

    static byte[] cleanPassword(byte[] aliasName, byte[] jdpin, byte[] pw) {
        return storeSecret(text(aliasName), text(jdpin), pw);
    }

    static byte[] resetPasswordByMD5(byte[] aliasName, byte[] jdpin, byte[] pwdHashHex) {
        return storeSecret(text(aliasName), text(jdpin), pwdHashHex);
    }

    static byte[] checkPasswordByMD5(byte[] aliasName, byte[] jdpin, byte[] pwdHashHex, byte[] salt, byte[] pw) {
        try {
            return ok(KeyVault.passwordCheck(NativeStandIn::poolKey, text(jdpin), salt, pwdHashHex));
        } catch (Exception e) {
            return fail(20103, "password check failed: " + e.getMessage());
        }
    }

    static byte[] decryptWithAsym_offline(byte[] aliasName, byte[] srcSessionKey, int alg, int mode, int padding, byte[] iv, byte[] srcData) {
        PrivateKey key = privateKey(text(aliasName));
        if (key == null) {
            return fail(20101, "key not loaded: " + text(aliasName));
        }
        try {
            return ok(KeyVault.crypt(false, symmAlg(alg), mode == 2 ? ModeEnum.MODE_CBC : ModeEnum.MODE_ECB, symmPadding(padding),
                    KeyVault.privateDecrypt(key, srcSessionKey), iv, srcData));
        } catch (Exception e) {
            return fail(20104, "decryptWithAsym failed: " + e.getMessage());
        }
    }

    static byte[] checkPassword(boolean isCheckOTP, String aliasName, String encryptedAksPin) {
        PrivateKey key = privateKey(aliasName);
        if (key == null) {
            return fail(20101, "key not loaded: " + aliasName);
        }
        try {
            return ok(KeyVault.keyboardPin(key, encryptedAksPin, isCheckOTP));
        } catch (IllegalStateException e) {
            return fail(20353, e.getMessage());
        } catch (Exception e) {
            return fail(20219, "bad keyboard data: " + e.getMessage());
        }
    }

    static int checkOTP(byte[] OTP, byte[] pinBlock) {
        return KeyVault.otpValid(OTP) && pinBlock != null && pinBlock.length > 0 ? 0 : 32002;
    }

    static byte[] chkPayCode(byte[] jdpin, int radix, byte[] user_id, byte[] payCode, int input_len, byte[] paycodePin, byte[] ek, byte[] sk_fk, byte[] sk_fk_seed, long t) {
        byte[] seed = getSeedByPayCode(jdpin, radix, user_id, payCode, sk_fk, sk_fk_seed);
        if (ByteBuffer.wrap(seed).getInt() != 0) {
            return seed;
        }
        String expected = totp(java.util.Arrays.copyOfRange(seed, 4, seed.length), ek, t / Math.max(1, input_len), paycodePin.length);
        return ok(String.valueOf(expected.equals(text(paycodePin))));
    }

    static byte[] getSeedByPayCode(byte[] jdpin, int radix, byte[] user_id, byte[] payCode, byte[] sk_fk, byte[] sk_fk_seed) {
        byte[] fk = decryptByFF1(jdpin, radix, user_id, sk_fk);
        if (ByteBuffer.wrap(fk).getInt() != 0) {
            return fk;
        }
        byte[] tweak = sk_fk_seed == null ? new byte[0] : sk_fk_seed;
        return ok(org.bouncycastle.util.encoders.Hex.toHexString(KeyVault.hmac("HmacSHA256", java.util.Arrays.copyOfRange(fk, 4, fk.length), payCode, tweak)));
    }

    static byte[][] handshakeToMobile3(String version, String aliasName, String rand_sign, String jdpinAlias, byte[] appidSign, byte[] timestamp, long keepaliveTime, byte[] clientRand, int deviceId) {
        // as called: version = channel alias, aliasName / jdpinAlias = RSA / SM2 signing aliases, appidSign = the mobile's
        // public key (X.509 DER), keepaliveTime = now (s), deviceId = session lifetime (s)
        try {
            PublicKey mobile = mobileKey(appidSign);
            byte[] sessionKey = new byte[32];
            RANDOM.nextBytes(sessionKey);
            byte[] ticket = sealTicket(version, ByteBuffer.allocate(44).put(sessionKey).putLong(keepaliveTime).putInt(deviceId).array());
            String body = base64(KeyVault.publicEncrypt(mobile, sessionKey)) + "." + base64(ticket) + "." + (keepaliveTime + deviceId);
            PrivateKey signer = privateKey(KeyVault.isSm2(mobile) ? jdpinAlias : aliasName);
            String data = body + "." + base64(KeyVault.sign(signer, body.getBytes(StandardCharsets.UTF_8)));
            return new byte[][] {status(0), data.getBytes(StandardCharsets.UTF_8), ticket};
        } catch (Exception e) {
            return channelFail(30001, "handshake failed: " + e);
        }
    }

    static byte[][] decodeMoblieMessage3(String version, String aliasName, String rand_sign, String jdpinAlias, byte[] appidSign, byte[] timestamp, long keepaliveTime, int count, boolean isClean, byte[] serialNo, byte[] sd_ebusiness) {
        // as called: version = channel alias, appidSign = the mobile's message "ticket.iv.data.mac[.otp]" (Base64 parts,
        // data AES-256-CBC under the session key, mac HMAC-SHA256 of ticket, iv, data under the digest-protect key given
        // in timestamp), keepaliveTime = now (s), count = session lifetime limit (s, 0: the handshake's), isClean = check
        // the OTP, serialNo = OTP seed, sd_ebusiness = AES key the seed is encrypted with (or null)
        try {
            String[] part = new String(appidSign, StandardCharsets.UTF_8).split("\\.", -1);
            byte[] ticket = unb64(part[0]);
            ByteBuffer session = ByteBuffer.wrap(openTicket(version, ticket));
            byte[] sessionKey = new byte[32];
            session.get(sessionKey);
            long start = session.getLong();
            int lifetime = session.getInt();
            if (keepaliveTime >= start + (count > 0 ? Math.min(count, lifetime) : lifetime)) {
                return sessionExpired(keepaliveTime);
            }
            byte[] iv = unb64(part[1]);
            byte[] data = unb64(part[2]);
            if (timestamp != null && !MessageDigest.isEqual(KeyVault.hmac("HmacSHA256", timestamp, ticket, iv, data), unb64(part[3]))) {
                return channelFail(30002, "message digest does not verify");
            }
            if (isClean && !otpMatches(serialNo, sd_ebusiness, part.length > 4 ? part[4] : "", keepaliveTime)) {
                return channelFail(30003, "OTP does not verify");
            }
            byte[] plain = KeyVault.crypt(false, AlgEnum.ALG_AES256, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, sessionKey, iv, data);
            return new byte[][] {status(0), plain, ticket};
        } catch (Exception e) {
            return channelFail(30001, "bad mobile message: " + e);
        }
    }

    static byte[][] encodeServerMessage3(String clean, String aliasName, byte[] dgst, byte[] msig, byte[] mserial) {
        // as called: clean = channel alias, dgst = session info (ticket), msig = the server's message, mserial = digest-protect
        // key or null; data = "iv.data.mac" as the mobile sends them
        try {
            ByteBuffer session = ByteBuffer.wrap(openTicket(clean, dgst));
            byte[] sessionKey = new byte[32];
            session.get(sessionKey);
            long now = System.currentTimeMillis() / 1000;
            if (now >= session.getLong() + session.getInt()) {
                return sessionExpired(now);
            }
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            byte[] data = KeyVault.crypt(true, AlgEnum.ALG_AES256, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, sessionKey, iv, msig);
            String text = base64(iv) + "." + base64(data) + "." + (mserial == null ? "" : base64(KeyVault.hmac("HmacSHA256", mserial, dgst, iv, data)));
            return new byte[][] {status(0), text.getBytes(StandardCharsets.UTF_8), dgst};
        } catch (Exception e) {
            return channelFail(30001, "bad session info: " + e);
        }
    }

    static byte[][] sessionExpiredToMobile() {
        return sessionExpired(System.currentTimeMillis() / 1000);
    }

    static String[] antiCheatForSdk(String extInfo) {
        return KeyVault.antiCheat(extInfo);
    }

    // ---- helpers of this section ----

    /** Password natives: decrypts what the client encrypted for the key (null: not loaded), stores it as the secret. */
    private static byte[] storePassword(String symmAlias, PrivateKey key, String jdpin, byte[] encrypted) {
        if (key == null) {
            return fail(20101, "asymmetric key not loaded or unreadable");
        }
        try {
            return storeSecret(symmAlias, jdpin, KeyVault.privateDecrypt(key, encrypted));
        } catch (Exception e) {
            return fail(20219, "password data does not decrypt: " + e.getMessage());
        }
    }

    /** "cryptPW|cryptSalt" of a secret under the pooled key of symmAlias (KeyVault.passwordReset, as the key service). */
    private static byte[] storeSecret(String symmAlias, String jdpin, byte[] secret) {
        byte[] key = poolKey(symmAlias);
        if (key == null) {
            return fail(20101, "key not loaded: " + symmAlias);
        }
        try {
            return ok(KeyVault.passwordReset(symmAlias, key, jdpin, secret));
        } catch (Exception e) {
            return fail(20102, "password reset failed: " + e.getMessage());
        }
    }

    /** cryptPW recomputed for what the client encrypted, with the stored cryptSalt (KeyVault.passwordCheck). */
    private static byte[] recheckPassword(PrivateKey key, String jdpin, byte[] encrypted, byte[] cryptSalt) {
        if (key == null) {
            return fail(20101, "asymmetric key not loaded or unreadable");
        }
        try {
            return ok(KeyVault.passwordCheck(NativeStandIn::poolKey, jdpin, cryptSalt, KeyVault.privateDecrypt(key, encrypted)));
        } catch (Exception e) {
            return fail(20103, "password check failed: " + e.getMessage());
        }
    }

    /** A private key handed over by the SDK (the _ex natives: PKCS#8, as the key service sends it), or null. */
    private static PrivateKey exKey(byte[] pkcs8) {
        try {
            return KeyVault.privateKey(pkcs8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static AlgEnum symmAlg(int alg) {
        AlgEnum[] ids = {null, AlgEnum.ALG_3DES, AlgEnum.ALG_AES, AlgEnum.ALG_AES192, AlgEnum.ALG_AES256, AlgEnum.ALG_SM4};
        return ids[alg];
    }

    private static PaddingEnum symmPadding(int padding) {
        return padding == 0 ? PaddingEnum.PADDING_NOPADDING : PaddingEnum.PADDING_PKCS7;
    }

    /** Time-based code: digits decimal digits of HMAC-SHA256(key, prefix, 8-byte big-endian step). */
    private static String totp(byte[] key, byte[] prefix, long step, int digits) {
        long code = ByteBuffer.wrap(KeyVault.hmac("HmacSHA256", key, prefix, ByteBuffer.allocate(8).putLong(step).array())).getInt() & 0x7fffffffL;
        String text = String.format("%018d", code % (long) Math.pow(10, Math.min(digits, 18)));
        return text.substring(text.length() - Math.min(digits, 18));
    }

    /** Mobile OTP: 6-digit totp of the seed (decrypted with seedKey, AES/ECB/PKCS7, when given) per 30 s, ±1 step. */
    private static boolean otpMatches(byte[] seed, byte[] seedKey, String otp, long now) throws Exception {
        if (seed == null) {
            return false;
        }
        byte[] key = seedKey == null ? seed : KeyVault.crypt(false, seedKey.length == 32 ? AlgEnum.ALG_AES256
                : seedKey.length == 24 ? AlgEnum.ALG_AES192 : AlgEnum.ALG_AES, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, seedKey, null, seed);
        for (long step = now / 30 - 1; step <= now / 30 + 1; step++) {
            if (totp(key, new byte[0], step, 6).equals(otp)) {
                return true;
            }
        }
        return false;
    }

    /** The mobile's public key: X.509 SubjectPublicKeyInfo DER, RSA or EC (SM2). */
    private static PublicKey mobileKey(byte[] der) throws Exception {
        java.security.spec.X509EncodedKeySpec spec = new java.security.spec.X509EncodedKeySpec(der);
        try {
            return KeyFactory.getInstance("RSA", KeyVault.BC).generatePublic(spec);
        } catch (java.security.spec.InvalidKeySpecException e) {
            return KeyFactory.getInstance("EC", KeyVault.BC).generatePublic(spec);
        }
    }

    /** Session ticket: the session, encrypted under the pooled key of the channel alias, with its key-version header. */
    private static byte[] sealTicket(String alias, byte[] session) throws Exception {
        byte[] key = poolKey(alias);
        if (key == null) {
            throw new IllegalArgumentException("key not loaded: " + alias);
        }
        AlgEnum alg = CryptUtil.getAlgByAliasName(alias);
        return KeyVault.versioned(alias, KeyVault.crypt(true, alg, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, key, null, session));
    }

    private static byte[] openTicket(String alias, byte[] ticket) throws Exception {
        byte[] key = poolKey(alias);
        if (key == null || !alias.equals(KeyVault.versionedAlias(ticket))) {
            throw new IllegalArgumentException("not a session of " + alias);
        }
        AlgEnum alg = CryptUtil.getAlgByAliasName(alias);
        return KeyVault.crypt(false, alg, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, key, null, KeyVault.versionedBody(ticket));
    }

    private static byte[] status(int code) {
        return ByteBuffer.allocate(4).putInt(code).array();
    }

    private static byte[][] channelFail(int code, String message) {
        return new byte[][] {status(code), message.getBytes(StandardCharsets.UTF_8)};
    }

    /** Code 1005 (the SDK passes it on as a result) and the notice for the mobile: "SESSION_EXPIRED|now". */
    private static byte[][] sessionExpired(long now) {
        return new byte[][] {status(1005), ("SESSION_EXPIRED|" + now).getBytes(StandardCharsets.UTF_8)};
    }

    private static byte[] unb64(String text) {
        return Base64.getDecoder().decode(text);
    }
}

package com.talrinor.key.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.util.EncryptUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.KeyVault;

/**
 * Helpers of the tests of the password, secure-keyboard, web-data, pay-code, mobile-channel, bank-key, soft-token and
 * anti-cheat jobs: client-side inputs built as a client would, from the certificates the SDK exports (web controls,
 * secure keyboards), and the check of an AksExceptionEnum code.
 */
public abstract class NativeJobsBase extends StandInTestBase {

    protected static final String JDPIN = "user01";
    protected static final java.security.Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();
    protected static final byte[] SM4_KEY = "sm4-web-key-0016".getBytes(StandardCharsets.US_ASCII);

    protected static X509Certificate cert(String alias) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(dcs.exportCert(alias))));
    }

    /** Base64 of the public-key encryption (RSA PKCS#1, or SM2) for the alias' exported certificate. */
    protected static String encryptFor(String alias, byte[] data) throws Exception {
        return b64(KeyVault.publicEncrypt(cert(alias).getPublicKey(), data));
    }

    protected static String encryptFor(String alias, String text) throws Exception {
        return encryptFor(alias, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The shaKey a web control sends for a local key pair: SHA-256 of the certificate alias. */
    protected static String sha(String alias) {
        return EncryptUtil.getSHA256(alias);
    }

    protected static String md5(String text) {
        return EncryptUtil.md5Hex(text);
    }

    protected static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Secure-keyboard OTP: the 8-byte big-endian time in seconds, secondsAgo before now. */
    protected static byte[] otp(long secondsAgo) {
        return ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000 - secondsAgo).array();
    }

    /** APP-form keyboard data "1000…": the OTP time and the PIN encrypted for APB_12_001. */
    protected static String keyboard(String pin, long secondsAgo) throws Exception {
        return "1000" + encryptFor("APB_12_001", join(otp(secondsAgo), pin.getBytes(StandardCharsets.US_ASCII)));
    }

    /** JS-form keyboard data "1002…": an AES-256 key encrypted for APB_12_001, then the OTP time and PIN under it. */
    protected static String jsKeyboard(String pin) throws Exception {
        byte[] key = new byte[32];
        new java.security.SecureRandom().nextBytes(key);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] data = aes.doFinal(join(otp(0), pin.getBytes(StandardCharsets.US_ASCII)));
        return "1002" + b64(join(KeyVault.publicEncrypt(cert("APB_12_001").getPublicKey(), key), data));
    }

    /**
     * SM web-control data: 0x01 0x13 0x00, 6 alias bytes, the SM2 ciphertext C1 C3 C2 of SM4_KEY for the SM2 alias'
     * certificate, the IV, then the text SM4-CBC under SM4_KEY.
     */
    protected static String smWebData(String text) throws Exception {
        org.bouncycastle.crypto.engines.SM2Engine sm2 = new org.bouncycastle.crypto.engines.SM2Engine(
                org.bouncycastle.crypto.engines.SM2Engine.Mode.C1C3C2);
        sm2.init(true, new org.bouncycastle.crypto.params.ParametersWithRandom(org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil
                .generatePublicKeyParameter(cert(SM2).getPublicKey()), new java.security.SecureRandom()));
        byte[] c = sm2.processBlock(SM4_KEY, 0, SM4_KEY.length);
        byte[] iv = new byte[16];
        byte[] head = join(new byte[] {1, 0x13, 0}, SM2.substring(0, 6).getBytes(StandardCharsets.US_ASCII));
        return b64(join(join(join(head, java.util.Arrays.copyOfRange(c, 1, c.length)), iv),
                sm4(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8))));
    }

    protected static byte[] sm4(int mode, byte[] iv, byte[] data) throws Exception {
        Cipher sm4 = Cipher.getInstance("SM4/CBC/PKCS5Padding", BC);
        sm4.init(mode, new SecretKeySpec(SM4_KEY, "SM4"), new javax.crypto.spec.IvParameterSpec(iv));
        return sm4.doFinal(data);
    }

    protected static byte[] join(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }

    /** The job fails with the KeyException code given. */
    protected static void expectCode(String code, Runnable job) {
        try {
            job.run();
            fail("expected " + code);
        } catch (KeyException e) {
            assertEquals(code, e.getCode());
        }
    }
}

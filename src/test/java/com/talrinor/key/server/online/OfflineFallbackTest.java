package com.talrinor.key.server.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrinor.key.server.StandInTestBase;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.model.RadixEnum;
import com.talrinor.key.server.util.StatusUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import standin.KeyVault;

/**
 * The key service unreachable: each job is answered through the native-library stand-in, over the same keys, so what
 * was made online opens offline and the reverse.
 */
public class OfflineFallbackTest extends StandInTestBase {

    private static final byte[] DATA = "made online, opened offline".getBytes(StandardCharsets.UTF_8);

    private static byte[] der(String alias) {
        try {
            return KeyVault.cert(alias).getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void symmetricJobsFallBack() {
        byte[] c = dcs.encrypt(AES128, DATA);
        byte[] v = dcs.encryptByVersion(SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, DATA);
        unreachable();
        assertArrayEquals(DATA, dcs.decrypt(AES128, c));
        assertFalse("an RPC failure switches the SDK offline", StatusUtil.getInstance().isOnLine(APP_ID));
        assertArrayEquals(DATA, dcs.decryptByVersion(SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, v));
        assertEquals(SM4, dcs.getKeyAliasFromCipherText(Base64.getEncoder().encodeToString(v)));
        byte[] offline = dcs.encrypt(AES128, DATA);
        dcs.init();
        assertArrayEquals(DATA, dcs.decrypt(AES128, offline));
    }

    @Test
    public void digestFf1AndIndexFallBack() {
        String sha = dcs.digest(DigestAlgEnum.ALG_SM3, DATA);
        String ff1 = dcs.encryptByFF1(AES256, RadixEnum.Radix_10, null, "4000123412341234");
        String index = dcs.indexing(DATA);
        unreachable();
        assertEquals(sha, dcs.digest(DigestAlgEnum.ALG_SM3, DATA));
        assertEquals("4000123412341234", dcs.decryptByFF1(AES256, RadixEnum.Radix_10, null, ff1));
        assertEquals(ff1, dcs.encryptByFF1(AES256, RadixEnum.Radix_10, null, "4000123412341234"));
        assertEquals(index, dcs.indexing(DATA));
    }

    @Test
    public void asymmetricAndP1JobsFallBack() {
        byte[] rsa = dcs.public_encrypt(RSA2048, DATA);
        byte[] sig = dcs.p1_sign(SM2, DATA);
        byte[] old = dcs.p1_sign_old(RSA1024, DATA);
        unreachable();
        assertArrayEquals(DATA, dcs.private_decrypt(RSA2048, rsa));
        assertTrue(dcs.p1_verify(SM2, der(SM2), DATA, sig));
        assertTrue(dcs.p1_verify_old(RSA1024, der(RSA1024), DATA, old));
        assertArrayEquals(DATA, dcs.private_decrypt(SM2, dcs.public_encrypt(SM2, DATA)));
    }

    @Test
    public void p7AndEnvelopeJobsFallBack() {
        String p7 = dcs.p7_sign(RSA2048, true, DATA);
        String env = dcs.GMT_encryptEnvelop(SM2, der(SM2), DATA);
        String signedEnv = dcs.encryptSignedEnvelop(RSA2048, der(RSA2048), DATA);
        List<String> evp = dcs.encryptEvpWithSymm(RSA2048, Base64.getEncoder().encodeToString(der(RSA2048)), DATA);
        unreachable();
        assertEquals(Base64.getEncoder().encodeToString(DATA), dcs.p7_verify(RSA2048, true, p7, null).get(0));
        assertEquals(Base64.getEncoder().encodeToString(DATA), dcs.decryptEnvelop(SM2, env));
        assertArrayEquals(DATA, dcs.deP7envelop(RSA2048, signedEnv).get(0));
        assertArrayEquals(DATA, dcs.decryptEvpWithSymmString(RSA2048, evp.get(0), evp.get(1)));
        String offlineP7 = dcs.GMT_p7Sign(SM2, false, DATA);
        dcs.init();
        assertEquals(Base64.getEncoder().encodeToString(der(SM2)), dcs.p7_verify(SM2, false, offlineP7, DATA).get(1));
    }
}

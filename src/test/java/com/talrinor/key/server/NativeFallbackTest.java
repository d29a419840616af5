package com.talrinor.key.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.RadixEnum;
import com.talrinor.key.server.util.StatusUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * Jobs with an offline fallback to the native library (symmetric and key-versioned decrypt, the alias of a ciphertext,
 * digest, FF1, index, private-key decrypt, P1/P7 signatures, envelopes): what the key service made online,
 * the native library (stand-in) undoes with the key service unreachable.
 */
public class NativeFallbackTest extends StandInTestBase {

    private static final byte[] DATA = "account 6222 0200 1234 5678, due 2026-12-31".getBytes(StandardCharsets.UTF_8);

    private static byte[] cert(String alias) {
        return Base64.getDecoder().decode(dcs.exportCert(alias));
    }

    @Test
    public void j04SymmetricDecryptOffline() {
        String online = dcs.encryptString(AES128, DATA);
        unreachable();
        assertArrayEquals(DATA, dcs.decryptString(AES128, online));
        assertFalse("an RPC failure switches the SDK offline", StatusUtil.getInstance().isOnLine(APP_ID));
        byte[] offline = dcs.encrypt(SM4, DATA);
        assertArrayEquals(DATA, dcs.decrypt(SM4, offline));
        server.setReachable(true);
        dcs.init();
        assertArrayEquals("what the offline path encrypted, the online path decrypts", DATA, dcs.decrypt(SM4, offline));
    }

    @Test
    public void j05VersionedDecryptOffline() {
        String online = dcs.encryptStringByVersion(AES256, DATA);
        String legacy = dcs.encryptString(AES256, DATA);
        unreachable();
        assertArrayEquals(DATA, dcs.decryptStringByVersion(AES256, online));
        assertArrayEquals(DATA, dcs.decryptStringByVersion(AES256, legacy)); // 20119 → plain decrypt
    }

    @Test
    public void j07AliasOfVersionedCiphertextOffline() {
        String online = dcs.encryptStringByVersion(SM4, DATA);
        String legacy = dcs.encryptString(SM4, DATA);
        unreachable();
        assertEquals(SM4, dcs.getKeyAliasFromCipherText(online));
        assertNull(dcs.getKeyAliasFromCipherText(legacy));
    }

    @Test
    public void j10DigestOffline() throws Exception {
        unreachable();
        String expected = new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(DATA)).toString(16);
        assertEquals(String.format("%64s", expected).replace(' ', '0'), dcs.digest(DigestAlgEnum.ALG_SHA256, DATA));
    }

    @Test
    public void j11Ff1DecryptOffline() {
        String tweak = Base64.getEncoder().encodeToString("user-42".getBytes(StandardCharsets.UTF_8));
        String online = dcs.encryptByFF1(AES128, RadixEnum.Radix_10, tweak, "6222020012345678");
        unreachable();
        assertTrue(online.matches("[0-9]{16}"));
        assertNotEquals("6222020012345678", online);
        assertEquals("6222020012345678", dcs.decryptByFF1(AES128, RadixEnum.Radix_10, tweak, online));
    }

    @Test
    public void j12IndexOfflineEqualsOnline() {
        String online = dcs.indexing(DATA);
        unreachable();
        assertEquals(online, dcs.indexing(DATA));
        assertNotEquals(online, dcs.indexing("another text".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void j17PrivateDecryptOffline() {
        byte[] online = dcs.public_encrypt(RSA2048, DATA);
        unreachable();
        assertArrayEquals(DATA, dcs.private_decrypt(RSA2048, online));
        assertArrayEquals(DATA, dcs.private_decrypt(SM2, dcs.public_encrypt(SM2, DATA)));
    }

    @Test
    public void j18P1VerifyOffline() {
        byte[] online = dcs.p1_sign(RSA2048, DATA);
        unreachable();
        assertTrue(dcs.p1_verify(RSA2048, DATA, online));
        assertFalse(dcs.p1_verify(RSA2048, "tampered".getBytes(StandardCharsets.UTF_8), online));
        assertTrue(dcs.p1_verify(SM2, DATA, dcs.p1_sign(SM2, DATA)));
    }

    @Test
    public void j19LegacyP1VerifyOffline() {
        byte[] cert = cert(RSA2048);
        byte[] online = dcs.p1_sign_old(RSA2048, DATA);
        unreachable();
        assertTrue(dcs.p1_verify_old(RSA2048, cert, DATA, online));
        assertFalse(dcs.p1_verify_old(RSA2048, cert, "tampered".getBytes(StandardCharsets.UTF_8), online));
        assertTrue(dcs.p1_verify_old(RSA2048, cert, DATA, dcs.p1_sign_old(RSA2048, DATA)));
    }

    @Test
    public void j20P7VerifyOffline() {
        String attached = dcs.p7_sign(RSA2048, true, DATA);
        String detached = dcs.p7_sign(RSA2048, false, DATA);
        unreachable();
        List<String> result = dcs.p7_verify(RSA2048, true, attached, null);
        assertArrayEquals(DATA, Base64.getDecoder().decode(result.get(0)));
        assertEquals(2, result.size());
        assertArrayEquals(DATA, Base64.getDecoder().decode(dcs.p7_verify(RSA2048, false, detached, DATA).get(0)));
        assertArrayEquals(DATA, Base64.getDecoder().decode(dcs.p7_verify(RSA2048, true, dcs.p7_sign(RSA2048, true, DATA), null).get(0)));
    }

    @Test
    public void j21EnvelopeOpenedOffline() {
        String online = dcs.encryptEnvelop(RSA2048, cert(RSA2048), DATA);
        unreachable();
        assertArrayEquals(DATA, Base64.getDecoder().decode(dcs.decryptEnvelop(RSA2048, online)));
        String offline = dcs.encryptEnvelop(RSA2048, new byte[0], DATA);
        assertArrayEquals(DATA, Base64.getDecoder().decode(dcs.decryptEnvelop(RSA2048, offline)));
    }

    @Test
    public void j22SignedEnvelopeOpenedOffline() {
        byte[] cert = cert(RSA2048);
        String online = dcs.encryptSignedEnvelop(RSA2048, cert, DATA);
        unreachable();
        List<byte[]> opened = dcs.deP7envelop(RSA2048, online);
        assertArrayEquals(DATA, opened.get(0));
        assertEquals(2, opened.size());
        String offline = dcs.encryptSignedEnvelop(RSA2048, cert, DATA);
        assertEquals(Base64.getEncoder().encodeToString(DATA), dcs.decryptSignedEnvelop(RSA2048, offline).getDataB64());
    }

    @Test
    public void j23EvpOpenedOffline() {
        String certB64 = dcs.exportCert(RSA2048);
        List<String> online = dcs.encryptEvpWithSymm(RSA2048, certB64, DATA);
        unreachable();
        assertArrayEquals(DATA, dcs.decryptEvpWithSymmString(RSA2048, online.get(0), online.get(1)));
        List<String> offline = dcs.encryptEvpWithSymm(RSA2048, certB64, DATA);
        assertArrayEquals(DATA, dcs.decryptEvpWithSymmString(RSA2048, offline.get(0), offline.get(1)));
    }
}

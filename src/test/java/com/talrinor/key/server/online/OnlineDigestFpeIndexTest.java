package com.talrinor.key.server.online;

import static com.talrinor.key.server.online.OnlineSymmetricTest.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talrinor.key.server.StandInTestBase;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.RadixEnum;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

import standin.KeyVault;

/** Digest, FF1, index and the legacy stored-secret fetch, online. */
public class OnlineDigestFpeIndexTest extends StandInTestBase {

    private static final byte[] DATA = "digest me".getBytes(StandardCharsets.UTF_8);

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    @Test
    public void digestWithEachAlgorithm() throws Exception {
        assertEquals(hex(MessageDigest.getInstance("MD5").digest(DATA)), dcs.digest(DigestAlgEnum.ALG_MD5, DATA));
        assertEquals(hex(MessageDigest.getInstance("SHA-1").digest(DATA)), dcs.digest(DigestAlgEnum.ALG_SHA1, DATA));
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(DATA)), dcs.digest(DigestAlgEnum.ALG_SHA256, DATA));
        assertEquals(hex(MessageDigest.getInstance("SM3", KeyVault.BC).digest(DATA)), dcs.digest(DigestAlgEnum.ALG_SM3, DATA));
        assertCode("AKS9900001", () -> dcs.digest(DigestAlgEnum.ALG_MD5, new byte[0]));
    }

    @Test
    public void ff1KeepsTheAlphabet() {
        String tweak = Base64.getEncoder().encodeToString("order-42".getBytes());
        String card = "6222020012345678";
        String enc = dcs.encryptByFF1(AES128, RadixEnum.Radix_10, tweak, card);
        assertTrue(enc, enc.matches("[0-9]{16}") && !enc.equals(card));
        assertEquals(card, dcs.decryptByFF1(AES128, RadixEnum.Radix_10, tweak, enc));
        assertNotEquals(enc, dcs.encryptByFF1(AES128, RadixEnum.Radix_10, null, card));

        String b64 = Base64.getEncoder().encodeToString("format preserved".getBytes());
        String enc64 = dcs.encryptByFF1(SM4, RadixEnum.Radix_64, null, b64);
        assertTrue(enc64, enc64.length() == b64.length() && !enc64.equals(b64));
        assertEquals(b64, dcs.decryptByFF1(SM4, RadixEnum.Radix_64, null, enc64));
        assertCode("AKS9900008", () -> dcs.encryptByFF1(AES128, RadixEnum.Radix_10, null, "12ab"));
    }

    @Test
    public void indexIsKeyedAndStable() {
        String index = dcs.indexing(DATA);
        assertEquals(32, Base64.getDecoder().decode(index).length);
        assertEquals(index, dcs.indexingWithAppId(APP_ID, DATA));
        assertNotEquals(index, dcs.indexing("digest me too".getBytes()));
        assertNotEquals(index, dcs.indexingWithAppId("another-app", DATA));
        assertCode("AKS9900001", () -> dcs.indexing(new byte[0]));
    }

    @Test
    public void storedSecretIsFetchedUnderTheSessionToken() {
        server.putSecret(APP_ID, "tst_pass_001", "db-password-1".getBytes());
        assertArrayEquals("db-password-1".getBytes(), dcs.getPwd("tst_pass_001"));
        assertCode("AKS9900001", () -> dcs.getPwd(""));
    }
}

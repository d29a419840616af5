package com.talrinor.key.server.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrinor.key.server.StandInTestBase;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.model.AksRet;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.KeyVault;

/**
 * Symmetric, key-versioned and batch encrypt/decrypt, the alias of a ciphertext, re-encryption, ciphertext compare
 * and file encryption, online through the key-service stand-in.
 */
public class OnlineSymmetricTest extends StandInTestBase {

    private static final byte[] DATA = "transfer 100.00 to 6222 0200 1234 5678".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void assertCode(String code, Runnable job) {
        try {
            job.run();
            fail("expected " + code);
        } catch (KeyException e) {
            assertEquals(e.getMessage(), code, e.getCode());
        }
    }

    @Test
    public void encryptDecryptByAlias() throws Exception {
        byte[] c = dcs.encrypt(AES128, DATA);
        assertArrayEquals(KeyVault.crypt(true, AlgEnum.ALG_AES, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7,
                KeyVault.secretKey(AES128), null, DATA), c);
        assertArrayEquals(DATA, dcs.decrypt(AES128, c));
        byte[] cbc = dcs.encrypt(SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, IV, DATA);
        assertArrayEquals(DATA, dcs.decrypt(SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, IV, cbc));
        assertArrayEquals(DATA, dcs.decrypt(DES3, dcs.encrypt(DES3, DATA)));
        assertCode("AKS9900001", () -> dcs.encrypt(AES128, new byte[0]));
    }

    @Test
    public void keyVersionedEncryptDecrypt() {
        byte[] c = dcs.encryptByVersion(AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, DATA);
        assertEquals(KeyVault.VERSION_HEADER_LEN + 48, c.length);
        assertArrayEquals(DATA, dcs.decryptByVersion(AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, c));
        assertArrayEquals(DATA, dcs.decryptStringByVersion(SM4, dcs.encryptStringByVersion(SM4, DATA)));
        assertCode("AKS9900001", () -> dcs.encryptByVersion(AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, new byte[0]));
    }

    @Test
    public void keyAliasOfVersionedCiphertext() {
        assertEquals(SM4, dcs.getKeyAliasFromCipherText(dcs.encryptStringByVersion(SM4, DATA)));
        assertNull(dcs.getKeyAliasFromCipherText(Base64.getEncoder().encodeToString(dcs.encrypt(SM4, DATA))));
        assertCode("AKS9900011", () -> dcs.getKeyAliasFromCipherText("not base64!"));
    }

    @Test
    public void convertEncryptToAnotherKey() {
        String src = Base64.getEncoder().encodeToString(dcs.encrypt(AES128, DATA));
        String dest = dcs.convertEncrypt(AES128, SM4, src);
        assertArrayEquals(DATA, dcs.decrypt(SM4, Base64.getDecoder().decode(dest)));
        String cbc = dcs.convertEncrypt(AES128, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null,
                AES256, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, IV, src);
        assertArrayEquals(DATA, dcs.decrypt(AES256, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, IV, Base64.getDecoder().decode(cbc)));
        assertCode("AKS9900009", () -> dcs.convertEncrypt(AES128, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, null,
                SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, src));
    }

    @Test
    public void compareCiphertextUnderDifferentKeys() {
        String c1 = Base64.getEncoder().encodeToString(dcs.encrypt(AES128, DATA));
        String c2 = Base64.getEncoder().encodeToString(dcs.encrypt(SM4, DATA));
        String other = Base64.getEncoder().encodeToString(dcs.encrypt(SM4, "other".getBytes()));
        assertTrue(dcs.compareCiphertext(AES128, AES128, c1, SM4, c2));
        assertFalse(dcs.compareCiphertext(AES128, AES128, c1, SM4, other));
        assertCode("AKS9900011", () -> dcs.compareCiphertext(AES128, AES128, "***", SM4, c2));
    }

    @Test
    public void batchEncryptDecrypt() {
        List<byte[]> items = Arrays.asList("one".getBytes(), "two".getBytes(), new byte[0]);
        List<AksRet> enc = dcs.batchEncrypt(AES256, items);
        assertEquals(Arrays.asList("success", "success", "fail"), Arrays.asList(enc.get(0).getCode(), enc.get(1).getCode(), enc.get(2).getCode()));
        List<AksRet> dec = dcs.batchDecrypt(AES256, Arrays.asList(enc.get(0).getData(), enc.get(1).getData()));
        assertEquals("two", new String(dec.get(1).getData()));
        assertCode("AKS9900009", () -> dcs.batchEncrypt(AES256, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, null, items));
    }

    @Test
    public void fileEncryptDecrypt() throws Exception {
        File src = tmp.newFile("plain.txt");
        Files.write(src.toPath(), DATA);
        File enc = new File(tmp.getRoot(), "plain.enc");
        File dec = new File(tmp.getRoot(), "plain.dec");
        dcs.encryptFile(SM4, src.getPath(), enc.getPath());
        assertFalse(Arrays.equals(DATA, Files.readAllBytes(enc.toPath())));
        dcs.decryptFile(SM4, enc.getPath(), dec.getPath());
        assertArrayEquals(DATA, Files.readAllBytes(dec.toPath()));
        assertCode("AKS9900078", () -> dcs.encryptFile(SM4, new File(tmp.getRoot(), "missing").getPath(), enc.getPath()));
    }
}

package com.talrinor.key.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talrinor.key.server.util.AKSConstant;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Jobs that always run in the native library (stand-in), even while the key service is reachable: GCM, the
 * word-by-word FPE index, the app anti-tamper check and white-box data.
 */
public class NativeAlwaysTest extends StandInTestBase {

    private static final byte[] DATA = "transfer 1200.50 to 6222020012345678".getBytes(StandardCharsets.UTF_8);

    @Test
    public void j06GcmRoundTrip() {
        byte[] nonce = "nonce-12-byt".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "header".getBytes(StandardCharsets.US_ASCII);
        String sealed = dcs.encryptStringByGCM(AES256, DATA, nonce, iv);
        assertArrayEquals(DATA, dcs.decryptStringByGCM(AES256, sealed, nonce, iv));
        assertNotEquals(sealed, dcs.encryptStringByGCM(AES256, DATA, "nonce-other!".getBytes(StandardCharsets.US_ASCII), iv));
    }

    @Test
    public void j13WordIndexKeepsFormat() {
        String index = dcs.indexingWordByFPE("Zhang San 张三丰 88号");
        assertEquals(index, dcs.indexingWordByFPE("Zhang San 张三丰 88号"));
        assertNotEquals("Zhang San 张三丰 88号", index);
        assertEquals("Zhang San 张三丰 88号".length(), index.length());
        assertTrue(index.substring(0, 10).matches("[\\x20-\\x7e]{10}"));
        assertTrue(index.substring(10, 13).matches("[\\u4e00-\\u9fa5]{3}"));
        assertNotEquals(index, dcs.indexingWordByFPE("Zhang Si 张三丰 88号"));
    }

    @Test
    public void j59AppVerify() throws Exception {
        byte[] aesKey = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        PublicKey appKey = CertificateFactory.getInstance("X.509").generateCertificate(
                new java.io.ByteArrayInputStream(Base64.getDecoder().decode(dcs.exportCert("APB_12_001")))).getPublicKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, appKey);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(AKSConstant.default_iv));
        byte[] token = aes.doFinal("com.example.wallet|9f86d081884c7d65".getBytes(StandardCharsets.UTF_8));
        String input = Base64.getEncoder().encodeToString(ByteBuffer.allocate(256 + token.length).put(rsa.doFinal(aesKey)).put(token).array());
        Map<String, String> good = Collections.singletonMap("com.example.wallet", "9F86D081884C7D65");
        assertTrue(dcs.appVerify(input, good));
        assertFalse(dcs.appVerify(input, Collections.singletonMap("com.example.wallet", "0000000000000000")));
    }

    @Test
    public void j60WhiteBoxData() throws Exception {
        byte[] key = "SM4 key of box 1".getBytes(StandardCharsets.US_ASCII);
        byte[] rk = "SM4 key of row 7".getBytes(StandardCharsets.US_ASCII);
        byte[] enKey = dcs.encrypt("SIG_04_001", key); // 32 bytes: the key and a padding block
        byte[] enRk = sm4(key, rk);
        byte[] enData = sm4(rk, DATA);
        byte[] input = ByteBuffer.allocate(64 + enData.length).put(enKey).put(enRk).put(enData).array();
        assertArrayEquals(DATA, dcs.decryptWBoxData(Base64.getEncoder().encodeToString(input)));
    }

    private static byte[] sm4(byte[] key, byte[] data) throws Exception {
        Cipher sm4 = Cipher.getInstance("SM4/ECB/PKCS7Padding", "BC");
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return sm4.doFinal(data);
    }
}

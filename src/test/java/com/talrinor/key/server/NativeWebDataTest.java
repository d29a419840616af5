package com.talrinor.key.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * Web-control data on its local-key path (shaKey = SHA-256 of the certificate alias), SM web data and the SDK anti-cheat
 * check with the key service unreachable.
 */
public class NativeWebDataTest extends NativeJobsBase {

    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /** {data, key, version 2, shakey}: data under an AES-256 key, the key encrypted for the certificate alias. */
    private static String webData(String text) throws Exception {
        return "{\"data\":\"" + b64(aes(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8))) + "\",\"key\":\""
                + encryptFor(RSA2048, KEY) + "\",\"version\":\"2\",\"shakey\":\"" + sha(RSA2048) + "\"}";
    }

    private static byte[] aes(int mode, byte[] data) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(KEY, "AES"));
        return aes.doFinal(data);
    }

    @Test
    public void decryptoAKSWebDataLocalKey() throws Exception {
        assertEquals(Arrays.asList("success", "card 6222"), dcs.decryptoAKSWebData(RSA2048, webData("card 6222")));
        expectCode("AKS9900057", () -> dcs.decryptoAKSWebData(RSA2048, "{\"data\":"));
    }

    @Test
    public void encryptoAKSWebDataLocalKey() throws Exception {
        List<String> r = dcs.encryptoAKSWebData(RSA2048, webData(""), "reply".getBytes(StandardCharsets.UTF_8));
        assertEquals("success", r.get(0));
        assertEquals("reply", new String(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(r.get(1))), StandardCharsets.UTF_8));
        expectCode("AKS9900060", () -> dcs.encryptoAKSWebData(RSA2048, "{\"key\":", new byte[] {1}));
    }

    @Test
    public void parseAksWebDataHardwareForm() throws Exception {
        byte[] zpk = "zone-pin-key-016".getBytes(StandardCharsets.US_ASCII);
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", BC);
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(zpk, "SM4"));
        String encPin = Hex.toHexString(sm4.doFinal(Hex.decode("314159FFFFFFFFFFFFFFFFFFFFFFFFFF")));
        String data = AES128 + "#" + b64(dcs.encrypt(AES128, zpk)) + "#" + encPin;
        assertArrayEquals(new String[] {data, md5("314159")}, dcs.parseAksWebData(data));
        assertNull(dcs.parseAksWebData(AES128 + "#" + encPin));
    }

    @Test
    public void smWebDataOffline() throws Exception {
        assertTrue(dcs.getSMPublicKeyByAlias(SM2).length() > 0);
        unreachable();
        String[] plain = dcs.decryptoAKSWebDataForSM(SM2, smWebData("sm text"));
        assertArrayEquals(new String[] {"sm text", b64(SM4_KEY)}, plain);
        byte[] reply = Base64.getDecoder().decode(dcs.encryptoAKSWebDataForSM(SM2, plain[1], "sm reply".getBytes(StandardCharsets.UTF_8)));
        assertEquals("sm reply", new String(sm4(Cipher.DECRYPT_MODE, Arrays.copyOfRange(reply, 3, 19),
                Arrays.copyOfRange(reply, 19, reply.length)), StandardCharsets.UTF_8));
        expectCode("AKS9900008", () -> dcs.getSMPublicKeyByAlias(RSA2048));
    }

    @Test
    public void antiCheatForSdkOffline() {
        unreachable();
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("isAndroid", false);
        expected.put("root", true);
        expected.put("hook", false);
        assertEquals(expected, dcs.antiCheatForSdk("{\"platform\":\"iOS\",\"root\":true,\"hook\":false}"));
        expectCode("AKS9900001", () -> dcs.antiCheatForSdk(""));
    }
}

package com.talrinor.key.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import standin.KeyVault;

/** The mobile secure channel, handshake → decode → encode → expiry, with the phone's side played here. */
public class MobileChannelTest extends NativeJobsBase {

    private static final Base64.Decoder B64 = Base64.getDecoder();

    @Test
    public void handshakeDecodeEncodeExpiry() throws Exception {
        KeyPair phone = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String[] hs = text(dcs.handshakeToMobile(phone.getPublic().getEncoded()), "0").split("\\.");
        assertTrue(KeyVault.verify(cert("APB_12_001").getPublicKey(),
                (hs[0] + "." + hs[1] + "." + hs[2]).getBytes(StandardCharsets.UTF_8), B64.decode(hs[3])));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, phone.getPrivate());
        byte[] sessionKey = rsa.doFinal(B64.decode(hs[0]));
        byte[] dpk = "digest-protect".getBytes(StandardCharsets.UTF_8);
        byte[] seed = "otp-seed".getBytes(StandardCharsets.UTF_8);

        String message = phoneMessage(hs[1], sessionKey, "pay 10", dpk) + "." + otp(seed);
        Map<String, byte[]> in = dcs.decodeMobileMessage(message.getBytes(StandardCharsets.UTF_8), dpk, 0, true, seed, null);
        assertEquals("pay 10", text(in, "0"));
        expectCode("AKS9930002", () -> dcs.decodeMobileMessage(message.getBytes(StandardCharsets.UTF_8),
                "other-key".getBytes(StandardCharsets.UTF_8), 0, false, null, null));

        String[] reply = text(dcs.encodeServerMessage(in.get("sessioninfo"), "ok 10".getBytes(StandardCharsets.UTF_8), dpk), "0")
                .split("\\.");
        assertEquals("ok 10", new String(aes(Cipher.DECRYPT_MODE, sessionKey, B64.decode(reply[0]), B64.decode(reply[1])),
                StandardCharsets.UTF_8));

        String[] brief = text(dcs.handshakeToMobile("SIG_04_001", phone.getPublic().getEncoded(), 1), "0").split("\\.");
        Thread.sleep(1100);
        String late = phoneMessage(brief[1], rsa.doFinal(B64.decode(brief[0])), "too late", null);
        assertTrue(text(dcs.decodeMobileMessage(late.getBytes(StandardCharsets.UTF_8), null, 0, false, null, null), "1005")
                .startsWith("SESSION_EXPIRED|"));
        assertTrue(text(dcs.sessionExpiredToMobile(), "1005").startsWith("SESSION_EXPIRED|"));
        expectCode("AKS9900001", () -> dcs.handshakeToMobile(new byte[0]));
    }

    /** The channel's answer: its error code must be the one given; returns its data as text. */
    private static String text(Map<String, byte[]> answer, String code) {
        assertEquals(code, new String(answer.get("errorcode"), StandardCharsets.UTF_8));
        return new String(answer.get("data"), StandardCharsets.UTF_8);
    }

    /** "ticket.iv.data.mac": the text AES-256-CBC under the session key, HMAC-SHA256 under the digest-protect key. */
    private static String phoneMessage(String ticketB64, byte[] sessionKey, String text, byte[] dpk) throws Exception {
        byte[] iv = new byte[16];
        new java.security.SecureRandom().nextBytes(iv);
        byte[] data = aes(Cipher.ENCRYPT_MODE, sessionKey, iv, text.getBytes(StandardCharsets.UTF_8));
        String mac = "";
        if (dpk != null) {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(dpk, "HmacSHA256"));
            hmac.update(B64.decode(ticketB64));
            hmac.update(iv);
            mac = b64(hmac.doFinal(data));
        }
        return ticketB64 + "." + b64(iv) + "." + b64(data) + "." + mac;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return aes.doFinal(data);
    }

    /** The phone's OTP: 6 digits of HMAC-SHA256(seed, 30-second step). */
    private static String otp(byte[] seed) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(seed, "HmacSHA256"));
        long code = ByteBuffer.wrap(hmac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array()))
                .getInt() & 0x7fffffffL;
        return String.format("%06d", code % 1_000_000);
    }
}

package com.talrinor.key.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.talrinor.key.server.model.RadixEnum;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The pay-code password factor, derived and verified by the native library (always native). */
public class NativePayCodeTest extends NativeJobsBase {

    @Test
    public void seedAndCheckPayCode() throws Exception {
        String tweakFK = b64("user-001".getBytes(StandardCharsets.US_ASCII));
        String encFK = dcs.encryptByFF1(AES128, RadixEnum.Radix_10, tweakFK, "904512367788");
        byte[] tweak = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        String paycode = "6288123456789012345";
        String seed = dcs.getSeedByPayCode(AES128, RadixEnum.Radix_10, tweakFK, paycode, encFK, tweak);
        assertNotEquals(seed, dcs.getSeedByPayCode(AES128, RadixEnum.Radix_10, tweakFK, "6288123456789012346", encFK, tweak));

        long t = System.currentTimeMillis() / 1000;
        byte[] sk = "session-key".getBytes(StandardCharsets.US_ASCII);
        String pin = payPin(seed, sk, t / 60);
        assertEquals("true", dcs.checkPayCode(AES128, RadixEnum.Radix_10, tweakFK, paycode, 60, pin.getBytes(), sk, encFK, tweak, t));
        String wrong = pin.substring(0, 5) + (char) ('0' + (pin.charAt(5) - '0' + 1) % 10);
        assertEquals("false", dcs.checkPayCode(AES128, RadixEnum.Radix_10, tweakFK, paycode, 60, wrong.getBytes(), sk, encFK, tweak, t));
        expectCode("AKS9900008", () -> dcs.getSeedByPayCode(AES128, RadixEnum.Radix_10, tweakFK, "628812345678901234", encFK, tweak));
    }

    /** The payer's 6-digit code: HMAC-SHA256 under the seed of sk and the time step. */
    private static String payPin(String seed, byte[] sk, long step) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(seed.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        hmac.update(sk);
        long code = ByteBuffer.wrap(hmac.doFinal(ByteBuffer.allocate(8).putLong(step).array())).getInt() & 0x7fffffffL;
        return String.format("%06d", code % 1_000_000);
    }
}

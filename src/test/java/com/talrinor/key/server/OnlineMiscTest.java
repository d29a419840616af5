package com.talrinor.key.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import standin.KeyVault;

/** Bank keys, soft tokens, E2E passwords, anti-cheat and anti-rush, answered by the key service. */
public class OnlineMiscTest extends NativeJobsBase {

    static byte[] hmac(String alg, byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, alg));
        return mac.doFinal(data);
    }

    static byte[] aes(byte[] key, byte[] block) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return aes.doFinal(block);
    }

    @Test
    public void bankKeysMacAndPinBlock() throws Exception {
        // the bank's side: keys sent under the zone master key it shares with the key service (AES128's key)
        byte[] zmk = KeyVault.secretKey(AES128);
        byte[] zpk = Hex.decode("00112233445566778899aabbccddeeff");
        byte[] zak = Hex.decode("0f1e2d3c4b5a69788796a5b4c3d2e1f0");
        String kcvZpk = Hex.toHexString(aes(zpk, new byte[16])).substring(0, 6);
        String kcvZak = Hex.toHexString(aes(zak, new byte[16])).substring(0, 6);
        String bank = "b|ZPK|001|v1|x";
        assertFalse(dcs.setNewBankZPK(AES128, bank, Hex.toHexString(aes(zmk, zpk)), "000000"));
        assertTrue(dcs.setNewBankZPK(AES128, bank, Hex.toHexString(aes(zmk, zpk)), kcvZpk));
        assertTrue(dcs.setNewBankZAK(AES128, bank, Hex.toHexString(aes(zmk, zak)), kcvZak));
        String mac = dcs.calculateMAC(AES128, bank, "pay 100.00 to 42");
        assertTrue(dcs.verifyMAC(AES128, bank, "pay 100.00 to 42", mac));
        assertFalse(dcs.verifyMAC(AES128, bank, "pay 900.00 to 42", mac));
        // ISO 9564 format 0 over a 16-byte block: 0 L PIN F..., XOR zeros and the 12 PAN digits before the check digit
        byte[] pinBlock = Hex.decode("06123456ffffffffffffffffffffffff");
        byte[] panBlock = Hex.decode("00000000000000000000" + "202123456789");
        for (int i = 0; i < 16; i++) {
            pinBlock[i] ^= panBlock[i];
        }
        assertEquals("123456", dcs.decryptoPW(AES128, bank, Hex.toHexString(aes(zpk, pinBlock)), "6222021234567890"));
        expectCode(AksExceptionEnum.AKS_99_00008.getCode(), () -> dcs.calculateMAC(AES128, "b|ZAK", "data"));
    }

    @Test
    public void softTokenSeedsTokensAndOtps() throws Exception {
        byte[] seed = Base64.getDecoder().decode(dcs.getSoftTokenSeed("erin"));
        String transfer = "erin|to bob|100";
        assertTrue(dcs.checkSoftToken(transfer, Base64.getEncoder().encodeToString(hmac("HmacSHA256", seed, transfer.getBytes()))));
        assertFalse(dcs.checkSoftToken("erin|to bob|900", Base64.getEncoder().encodeToString(hmac("HmacSHA256", seed, transfer.getBytes()))));
        byte[] h = hmac("HmacSHA1", seed, ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000L).array());
        int otp = (ByteBuffer.wrap(h, h[19] & 0xf, 4).getInt() & 0x7fffffff) % 1_000_000;
        assertTrue(dcs.checkSoftTokenOTP("erin", String.format("%06d", otp)));
        assertTrue(dcs.deleteSoftTokenSeed("erin"));
        assertFalse(dcs.checkSoftTokenOTP("erin", String.format("%06d", otp)));
        assertFalse(dcs.deleteSoftTokenSeedForAdmin("erin"));
        expectCode(AksExceptionEnum.AKS_99_00011.getCode(), () -> dcs.checkSoftToken(transfer, "%%%"));
    }

    /** The E2E envelope a payment front end makes: a CMS digital envelope of the password for the app's certificate. */
    static String envelope(String password) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(dcs.exportCert(RSA2048))));
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
        return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(password.getBytes()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
    }

    @Test
    public void e2ePasswordCreateCheckChange() throws Exception {
        String[] policies = {"\\d{6}"};
        String credential = dcs.initPasswordForE2E(envelope("123456"), policies);
        assertTrue(dcs.validatePasswordForE2E(envelope("123456"), credential));
        assertFalse(dcs.validatePasswordForE2E(envelope("654321"), credential));
        String changed = dcs.updatePasswordForE2E(credential, envelope("123456"), envelope("112233"), policies);
        assertTrue(dcs.validatePasswordForE2E(envelope("112233"), changed));
        assertFalse(dcs.validatePasswordForE2E(envelope("123456"), changed));
        try {
            dcs.initPasswordForE2E(envelope("abc"), policies);
            throw new AssertionError("a password breaking the policy was accepted");
        } catch (KeyException expected) {
            // refused by the key service
        }
        expectCode(AksExceptionEnum.AKS_99_00011.getCode(), () -> dcs.initPasswordForE2E("%%%", policies));
    }

    @Test
    public void antiCheatFlags() {
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("isAndroid", false);
        expected.put("jailbreak", true);
        expected.put("hook", false);
        assertEquals(expected, dcs.antiCheatForSdk("{\"platform\":\"iOS\",\"jailbreak\":1,\"hook\":\"N\"}"));
        expectCode(AksExceptionEnum.AKS_99_00001.getCode(), () -> dcs.antiCheatForSdk(""));
    }

    @Test
    public void antiRushVerdicts() throws Exception {
        String sign = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("a=1&b=2n-1".getBytes()));
        assertEquals("0", dcs.antiRush("shop", "/buy", "frank", "10.0.0.1", "a=1&b=2", sign, "n-1", 60, 0));
        assertEquals("2", dcs.antiRush("shop", "/buy", "frank", "10.0.0.1", "a=1&b=2", sign, "n-1", 60, 0));
        assertEquals("1", dcs.antiRush("shop", "/buy", "frank", "10.0.0.1", "a=1&b=3", sign, "n-2", 60, 0));
        byte[] key = Base64.getDecoder().decode(dcs.antiRush2JS(SM2, "v1", "grace"));
        String sign2 = Base64.getEncoder().encodeToString(hmac("HmacSHA256", key, "c=3n-3".getBytes()));
        assertEquals("0", dcs.antiRush2("shop", "/buy", "grace", "10.0.0.2", "c=3", sign2, "n-3", 60, 60));
        String sign3 = Base64.getEncoder().encodeToString(hmac("HmacSHA256", key, "c=3n-4".getBytes()));
        assertEquals("3", dcs.antiRush2("shop", "/buy", "grace", "10.0.0.2", "c=3", sign3, "n-4", 60, 60));
        assertTrue(dcs.antiRush2Key(SM2).matches("[0-9a-f]+"));
        expectCode(AksExceptionEnum.AKS_99_00001.getCode(), () -> dcs.antiRush2("shop", "/buy", "grace", "ip", "c=3", sign2, "", 60, 60));
    }
}

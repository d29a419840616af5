package com.talrinor.key.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.model.EncryptPWResponse;
import com.talrinor.key.server.util.AKSConstant;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import standin.AksServerStandIn;
import standin.KeyVault;

/**
 * User, payment and SM passwords, web data and secure keyboards, online: web controls and keyboards encrypt for a
 * certificate the SDK exports (RSA2048, named by its shaKey; the cert alias given is RSA1024, so the key service does
 * the work), and the stored passwords check online and offline alike.
 */
public class OnlinePasswordTest extends NativeJobsBase {

    static final String SHA = sha(RSA2048);
    static final String MD5 = md5("135790");

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(key, "AES"));
        return aes.doFinal(data);
    }

    @Test
    public void userPasswordEncryptAndVerify() throws Exception {
        List<String> stored = dcs.encryptUserPwd(RSA1024, encryptFor(RSA2048, "pw-1"), SHA, "user-1", "");
        assertEquals("success", stored.get(0));
        assertEquals(Arrays.asList("success", stored.get(1)),
                dcs.verifyUserPwd(RSA1024, encryptFor(RSA2048, "pw-1"), SHA, stored.get(2), "user-1", ""));
        assertNotEquals(stored.get(1), dcs.verifyUserPwd(RSA1024, encryptFor(RSA2048, "pw-2"), SHA, stored.get(2), "user-1", "").get(1));
        // a shaKey the key service does not know: fail, with the SDK's own public key
        assertEquals("fail", dcs.encryptUserPwd(RSA1024, encryptFor(RSA2048, "pw-1"), sha("x"), "user-1", "").get(0));
        dcs.init(); // a "fail" answer leaves the SDK offline; init() brings it back, as the heartbeat would
        expectCode("AKS9900011", () -> dcs.encryptUserPwd(RSA1024, "AAAA", "%%%", "user-1", ""));
        expectCode("AKS9900001", () -> dcs.verifyUserPwd(RSA1024, "AAAA", SHA, "", "user-1", ""));
    }

    @Test
    public void userPasswordVerifiedOnTheDegradedPath() throws Exception {
        AksServerStandIn degrading = new AksServerStandIn() {
            @Override
            public String verifyUserPwd(String token, String user, String alias, String pin, String pw, String sha, String salt, String ext) {
                throw new KeyException(AKSConstant.errorcodes.iterator().next(), "stand-in: HSM busy");
            }
        };
        KeyVault.grant("standin-degraded-app", ALIASES);
        DeviceCryptoService degraded = newService("standin-degraded-app", String.join("|", ALIASES), degrading);
        degraded.init();
        List<String> stored = dcs.encryptUserPwd(RSA1024, encryptFor(RSA2048, "pw-3"), SHA, "user-3", "");
        assertEquals(Arrays.asList("success", stored.get(1)),
                degraded.verifyUserPwd(RSA1024, encryptFor(RSA2048, "pw-3"), SHA, stored.get(2), "user-3", ""));
        degraded.logout();
    }

    @Test
    public void md5PasswordResetCleanRemoveAndCheck() {
        EncryptPWResponse reset = dcs.resetPWMD5("biz-1", "Alice", MD5);
        assertTrue(dcs.checkPWMD5("biz-1", "alice", MD5, reset.getCryptPW(), reset.getCryptSalt()).isLogin());
        assertFalse(dcs.checkPWMD5("biz-1", "alice", md5("000000"), reset.getCryptPW(), reset.getCryptSalt()).isLogin());
        assertFalse(dcs.checkPWMD5("biz-1", "bob", MD5, reset.getCryptPW(), reset.getCryptSalt()).isLogin());
        assertTrue(dcs.removePW("biz-1"));
        assertFalse(dcs.removePW("biz-1"));
        EncryptPWResponse cleaned = dcs.cleanPW("biz-2", MD5);
        assertTrue(dcs.checkPWMD5("biz-2", "biz-2", MD5.toUpperCase(), cleaned.getCryptPW(), cleaned.getCryptSalt()).isLogin());
        expectCode("AKS9900001", () -> dcs.resetPWMD5("biz-1", "alice", ""));
        expectCode("AKS9900001", () -> dcs.cleanPW("biz-2", ""));
        expectCode("AKS9900001", () -> dcs.removePW(""));
        expectCode("AKS9900001", () -> dcs.checkPWMD5("biz-1", "alice", MD5, "", reset.getCryptSalt()));
    }

    @Test
    public void webControlPasswordResetAndCheck() throws Exception {
        EncryptPWResponse reset = dcs.resetPWAks(RSA1024, "biz-4", "dave", encryptFor(RSA2048, MD5), SHA, "");
        assertTrue(dcs.checkPWMD5("biz-4", "dave", MD5, reset.getCryptPW(), reset.getCryptSalt()).isLogin());
        EncryptPWResponse ok = dcs.checkPWAks(RSA1024, "biz-4", "dave", encryptFor(RSA2048, MD5), reset.getCryptPW(), SHA, reset.getCryptSalt(), "");
        EncryptPWResponse bad = dcs.checkPWAks(RSA1024, "biz-4", "dave", encryptFor(RSA2048, "x"), reset.getCryptPW(), SHA, reset.getCryptSalt(), "");
        assertTrue(ok.isLogin());
        assertFalse(bad.isLogin());
        assertEquals("1", bad.getSecurityLevel());
        assertEquals(Collections.singletonMap("history_pw", true), dcs.resetCheckPayPW(RSA1024, "biz-4", "dave",
                encryptFor(RSA2048, MD5), reset.getCryptPW(), SHA, reset.getCryptSalt(), "", Collections.emptyMap()));
        expectCode("AKS9900001", () -> dcs.resetPWAks(RSA1024, "biz-4", "dave", "", SHA, ""));
        expectCode("AKS9900001", () -> dcs.checkPWAks(RSA1024, "biz-4", "dave", "AAAA", reset.getCryptPW(), SHA, "", ""));
    }

    @Test
    public void smWebControlPasswordsOnline() throws Exception {
        EncryptPWResponse reset = dcs.resetPWAksForSM(SM2, "biz-5", "erin", smWebData("sm-pw"), null, "");
        assertTrue(dcs.checkPWMD5("biz-5", "erin", md5("sm-pw"), reset.getCryptPW(), reset.getCryptSalt()).isLogin());
        assertTrue(dcs.checkPWAks(SM2, "biz-5", "erin", smWebData("sm-pw"), reset.getCryptPW(), null, reset.getCryptSalt(), "").isLogin());
        EncryptPWResponse user = dcs.resetUserPwdForSM(SM2, smWebData("sm-user"));
        assertTrue(dcs.verifyUserPwdForSM(SM2, smWebData("sm-user"), user.getCryptPW(), user.getCryptSalt()).isLogin());
        assertFalse(dcs.verifyUserPwdForSM(SM2, smWebData("sm-other"), user.getCryptPW(), user.getCryptSalt()).isLogin());
        String[] plain = dcs.decryptoAKSWebDataForSM(SM2, smWebData("sm text"));
        assertEquals("sm text", plain[0]);
        expectCode("AKS9900008", () -> dcs.resetPWAksForSM(RSA2048, "biz-5", "erin", "AAAA", SHA, ""));
        expectCode("AKS9900008", () -> dcs.resetUserPwdForSM(RSA1024, "AAAA"));
    }

    @Test
    public void webDataDecryptAndEncrypt() throws Exception {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 7);
        String json = "{\"version\":\"2\",\"shakey\":\"" + SHA + "\",\"key\":\"" + encryptFor(RSA2048, key) + "\",\"data\":\""
                + Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, "hello web".getBytes())) + "\"}";
        assertEquals(Arrays.asList("success", "hello web"), dcs.decryptoAKSWebData(RSA1024, json));
        List<String> reply = dcs.encryptoAKSWebData(RSA1024, json, "reply".getBytes());
        assertEquals("reply", new String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(reply.get(1)))));
        expectCode("AKS9900057", () -> dcs.decryptoAKSWebData(RSA1024, "{"));
        expectCode("AKS9900060", () -> dcs.encryptoAKSWebData(RSA1024, "{", new byte[1]));
    }

    @Test
    public void generalKeyboardDataDecrypted() throws Exception {
        assertEquals("246810", dcs.decryptForGeneralKeyBoard(keyboard("246810", 0), true));
        assertEquals("246810", dcs.decryptForGeneralKeyBoard(jsKeyboard("246810"), true));
        String stale = keyboard("246810", 3600);
        expectCode("AKS9900065", () -> dcs.decryptForGeneralKeyBoard(stale, true));
        expectCode("AKS9900067", () -> dcs.decryptForGeneralKeyBoard("1000", true));
    }
}

package com.talrinor.key.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.EncryptPWResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Secure-keyboard jobs: the keyboard data is always decoded by the native library (checkPassword, checkOTP); the
 * password parts run with the key service unreachable so that the stored forms come from the native library too.
 */
public class NativeKeyboardTest extends NativeJobsBase {

    @Test
    public void transEncryptUserPwd() throws Exception {
        assertEquals(md5("13579"), dcs.transEncryptUserPwdForKeyboard(keyboard("13579", 0), true, DigestAlgEnum.ALG_MD5));
        assertEquals(b64(MessageDigest.getInstance("SHA-256").digest("pw-1".getBytes(StandardCharsets.UTF_8))),
                dcs.transEncryptUserPwd(RSA2048, encryptFor(RSA2048, "pw-1"), DigestAlgEnum.ALG_SHA256));
        String data = keyboard("13579", 0);
        expectCode("AKS9900001", () -> dcs.transEncryptUserPwdForKeyboard(data, true, null));
    }

    @Test
    public void resetPWForKeyboard() throws Exception {
        unreachable();
        EncryptPWResponse r = dcs.resetPWForKeyboard("biz-k1", JDPIN, keyboard("2468", 0), true);
        assertTrue(dcs.checkPWMD5("biz-k1", JDPIN, md5("2468"), r.getCryptPW(), r.getCryptSalt()).isLogin());
        assertFalse(dcs.resetPWForGeneralKeyboard("biz-k1", JDPIN, keyboard("2468", 900), true).isSuccess());
        assertFalse(dcs.resetPWForKeyboard("biz-k1", JDPIN, "9xyz-not-keyboard", true).isSuccess());
    }

    @Test
    public void checkPWForKeyboard() throws Exception {
        unreachable();
        EncryptPWResponse r = dcs.resetPWMD5("biz-k2", JDPIN, md5("97531"));
        assertTrue(dcs.checkPWForKeyboard("biz-k2", JDPIN, keyboard("97531", 0), r.getCryptPW(), r.getCryptSalt(), true).isLogin());
        assertTrue(dcs.checkPWForGeneralKeyboard("biz-k2", JDPIN, jsKeyboard("97531"), r.getCryptPW(), r.getCryptSalt(), true).isLogin());
        assertFalse(dcs.checkPWForKeyboard("biz-k2", JDPIN, keyboard("97532", 0), r.getCryptPW(), r.getCryptSalt(), true).isLogin());
        EncryptPWResponse stale = dcs.checkPWForKeyboard("biz-k2", JDPIN, keyboard("97531", 900), r.getCryptPW(), r.getCryptSalt(), true);
        assertTrue(stale.isSuccess() && !stale.isLogin());
        String data = keyboard("97531", 0);
        expectCode("AKS9900001", () -> dcs.checkPWForKeyboard("biz-k2", JDPIN, data, "", r.getCryptSalt(), true));
    }

    @Test
    public void sha1KeyboardPassword() throws Exception {
        EncryptPWResponse r = dcs.encryptUserPwdForSHA1_KeyBoard(keyboard("pw-sha1", 0), true);
        assertTrue(dcs.verifyUserPwdForSHA1_KeyBoard(keyboard("pw-sha1", 0), true, r.getCryptPW(), r.getCryptSalt()).isLogin());
        assertFalse(dcs.verifyUserPwdForSHA1_KeyBoard(keyboard("pw-sha2", 0), true, r.getCryptPW(), r.getCryptSalt()).isLogin());
        expectCode("AKS9900001", () -> dcs.encryptUserPwdForSHA1_KeyBoard("", true));
    }

    @Test
    public void decryptForKeyBoard() throws Exception {
        assertEquals("8642", dcs.decryptForKeyBoard(keyboard("8642", 0), true));
        unreachable();
        assertEquals("8642", dcs.decryptForGeneralKeyBoard(jsKeyboard("8642"), true));
        expectCode("AKS9900067", () -> dcs.decryptForGeneralKeyBoard("1002", true));
    }

    @Test
    public void encryptWYPwdForGeneralKeyboard() throws Exception {
        String salt = "salt-0123456789ab";
        assertEquals(md5("1357" + salt).toUpperCase(), dcs.encryptWYPwdForGeneralKeyboard(keyboard("1357", 0), salt, true));
        String data = keyboard("1357", 0);
        expectCode("AKS9900008", () -> dcs.encryptWYPwdForGeneralKeyboard(data, "short", true));
    }

    @Test
    public void resetCheckForGeneralKeyboard() throws Exception {
        Map<String, String> cond = new HashMap<>();
        cond.put("same", "111111");
        cond.put("digits", "\\d{6}");
        cond.put("letters", "[a-z]+");
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("same", true);
        expected.put("digits", true);
        expected.put("letters", false);
        assertEquals(expected, dcs.resetCheckForGeneralKeyboard(keyboard("111111", 0), true, cond));
        assertEquals(Collections.emptyMap(), dcs.resetCheckForGeneralKeyboard(keyboard("111111", 0), true, new HashMap<>()));
    }
}

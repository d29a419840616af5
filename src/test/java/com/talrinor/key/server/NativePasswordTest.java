package com.talrinor.key.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talrinor.key.server.model.EncryptPWResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Password jobs on the paths that reach the native password natives: local key (shaKey = SHA-256 of the certificate
 * alias) or the key service unreachable. Stored forms are checked across paths (reset by one, checked by another).
 */
public class NativePasswordTest extends NativeJobsBase {

    @Test
    public void encryptUserPwdLocalKey() throws Exception {
        List<String> stored = dcs.encryptUserPwd(RSA2048, encryptFor(RSA2048, "secret-1"), sha(RSA2048), "pin", "");
        assertEquals("success", stored.get(0));
        assertEquals(3, stored.size());
        String pw = encryptFor(RSA2048, "secret-1");
        expectCode("AKS9900001", () -> dcs.encryptUserPwd(RSA2048, pw, sha(RSA2048), "", ""));
    }

    @Test
    public void verifyUserPwdLocalKey() throws Exception {
        List<String> stored = dcs.encryptUserPwd(RSA2048, encryptFor(RSA2048, "secret-1"), sha(RSA2048), "pin", "");
        String salt = stored.get(2);
        assertEquals(stored.get(1), dcs.verifyUserPwd(RSA2048, encryptFor(RSA2048, "secret-1"), sha(RSA2048), salt, "pin", "").get(1));
        assertNotEquals(stored.get(1), dcs.verifyUserPwd(RSA2048, encryptFor(RSA2048, "secret-2"), sha(RSA2048), salt, "pin", "").get(1));
        String pw = encryptFor(RSA2048, "secret-1");
        expectCode("AKS9900001", () -> dcs.verifyUserPwd(RSA2048, pw, sha(RSA2048), "", "pin", ""));
    }

    @Test
    public void cleanPWOffline() {
        unreachable();
        String hex = md5("654321").toUpperCase();
        EncryptPWResponse r = dcs.cleanPW("biz-0001", hex);
        assertTrue(dcs.checkPWMD5("biz-0001", "biz-0001", hex, r.getCryptPW(), r.getCryptSalt()).isLogin());
        assertFalse(dcs.checkPWMD5("biz-0001", "biz-0001", md5("654320").toUpperCase(), r.getCryptPW(), r.getCryptSalt()).isLogin());
        expectCode("AKS9900001", () -> dcs.cleanPW("biz-0001", ""));
    }

    @Test
    public void resetPWAksLocalKey() throws Exception {
        EncryptPWResponse r = dcs.resetPWAks(RSA2048, "biz-0002", JDPIN, encryptFor(RSA2048, md5("112233")), sha(RSA2048), "reset");
        unreachable();
        assertTrue(dcs.checkPWMD5("biz-0002", JDPIN, md5("112233"), r.getCryptPW(), r.getCryptSalt()).isLogin());
        expectCode("AKS9900001", () -> dcs.resetPWAks(RSA2048, "biz-0002", JDPIN, "", sha(RSA2048), "reset"));
    }

    @Test
    public void resetPWMD5Offline() {
        unreachable();
        EncryptPWResponse first = dcs.resetPWMD5("biz-0003", JDPIN, md5("778899"));
        EncryptPWResponse second = dcs.resetPWMD5ForSM("biz-0003", JDPIN, md5("778899"));
        assertNotEquals(first.getCryptSalt(), second.getCryptSalt());
        assertTrue(dcs.checkPWMD5("biz-0003", JDPIN, md5("778899"), second.getCryptPW(), second.getCryptSalt()).isLogin());
        expectCode("AKS9900001", () -> dcs.resetPWMD5("biz-0003", JDPIN, ""));
    }

    @Test
    public void checkPWMD5OnlineAndOffline() {
        EncryptPWResponse online = dcs.resetPWMD5("biz-0004", JDPIN, md5("24680"));
        unreachable();
        EncryptPWResponse offline = dcs.resetPWMD5("biz-0004", JDPIN, md5("24680"));
        assertTrue(dcs.checkPWMD5("biz-0004", JDPIN, md5("24680"), online.getCryptPW(), online.getCryptSalt()).isLogin());
        assertFalse(dcs.checkPWMD5("biz-0004", JDPIN, md5("24681"), offline.getCryptPW(), offline.getCryptSalt()).isLogin());
        assertFalse(dcs.checkPWMD5("biz-0004", JDPIN, "not-hex", offline.getCryptPW(), offline.getCryptSalt()).isLogin());
        expectCode("AKS9900001", () -> dcs.checkPWMD5("biz-0004", JDPIN, md5("24680"), "", offline.getCryptSalt()));
        server.setReachable(true);
        dcs.init();
        assertTrue(dcs.checkPWMD5("biz-0004", JDPIN, md5("24680"), offline.getCryptPW(), offline.getCryptSalt()).isLogin());
    }

    @Test
    public void resetCheckPayPWLocalKey() throws Exception {
        EncryptPWResponse old = dcs.resetPWAksForSM(RSA1024, "biz-0005", JDPIN, encryptFor(RSA1024, md5("135790")), sha(RSA1024), "reset");
        Map<String, String> cond = new HashMap<>();
        cond.put("simple", "135790");
        cond.put("birthday", "19900101");
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("simple", true);
        expected.put("birthday", false);
        expected.put("history_pw", true);
        assertEquals(expected, dcs.resetCheckPayPW(RSA1024, "biz-0005", JDPIN, encryptFor(RSA1024, md5("135790")), old.getCryptPW(),
                sha(RSA1024), old.getCryptSalt(), "reset", cond));
        expectCode("AKS9900001", () -> dcs.resetCheckPayPW(RSA1024, "biz-0005", JDPIN, "", old.getCryptPW(), sha(RSA1024),
                old.getCryptSalt(), "reset", cond));
    }

    @Test
    public void checkPWAksLocalKey() throws Exception {
        EncryptPWResponse old = dcs.resetPWAksForSM(RSA1024, "biz-0006", JDPIN, encryptFor(RSA1024, md5("246810")), sha(RSA1024), "reset");
        assertTrue(dcs.checkPWAks(RSA1024, "biz-0006", JDPIN, encryptFor(RSA1024, md5("246810")), old.getCryptPW(), sha(RSA1024),
                old.getCryptSalt(), "pay").isLogin());
        assertFalse(dcs.checkPWAks(RSA1024, "biz-0006", JDPIN, encryptFor(RSA1024, md5("246811")), old.getCryptPW(), sha(RSA1024),
                old.getCryptSalt(), "pay").isLogin());
        String pw = encryptFor(RSA1024, md5("246810"));
        expectCode("AKS9900001", () -> dcs.checkPWAks(RSA1024, "biz-0006", JDPIN, pw, old.getCryptPW(), sha(RSA1024), "", "pay"));
    }

    @Test
    public void smUserPasswordOffline() throws Exception {
        unreachable();
        EncryptPWResponse r = dcs.resetUserPwdForSM(SM2, smWebData("sm-pw-1"));
        assertTrue(dcs.verifyUserPwdForSM(SM2, smWebData("sm-pw-1"), r.getCryptPW(), r.getCryptSalt()).isLogin());
        assertFalse(dcs.verifyUserPwdForSM(SM2, smWebData("sm-pw-2"), r.getCryptPW(), r.getCryptSalt()).isLogin());
        expectCode("AKS9900001", () -> dcs.resetUserPwdForSM(SM2, ""));
    }
}

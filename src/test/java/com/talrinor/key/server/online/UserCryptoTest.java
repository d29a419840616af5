package com.talrinor.key.server.online;

import static com.talrinor.key.server.online.OnlineSymmetricTest.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrinor.key.server.UserCryptoService;
import com.talrinor.key.server.exception.AuthException;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;

import org.junit.Test;

import standin.AksServerStandIn;

/** User login/logout, user password fetch and user encrypt/decrypt, online. */
public class UserCryptoTest {

    private static final String ALIAS = "usr_04_001";

    private static UserCryptoService userService(AksServerStandIn server) {
        UserCryptoService user = new UserCryptoService();
        user.setCryptoDisService(server);
        return user;
    }

    @Test
    public void loginEncryptDecryptLogout() {
        AksServerStandIn server = new AksServerStandIn();
        server.addUser("alice", "s3cret", ALIAS);
        UserCryptoService user = userService(server);
        String token = user.login("alice", "s3cret");
        assertTrue(token, token.matches("[0-9a-f]{32}"));
        byte[] c = user.encrypt(token, ALIAS, "for alice".getBytes());
        assertArrayEquals("for alice".getBytes(), user.decrypt(token, ALIAS, c));
        byte[] iv = new byte[16];
        byte[] cbc = user.encrypt(token, ALIAS, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, iv, "cbc".getBytes());
        assertArrayEquals("cbc".getBytes(), user.decrypt(token, ALIAS, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, iv, cbc));
        user.logout(token);
        try {
            user.encrypt(token, ALIAS, "after logout".getBytes());
            fail();
        } catch (KeyException e) {
            assertEquals(AksServerStandIn.CODE_BAD_TOKEN, e.getCode());
        }
    }

    @Test
    public void storedPasswordIsFetchedAndOpenedUnderTheUserToken() {
        AksServerStandIn server = new AksServerStandIn();
        server.addUser("carol", "pw", ALIAS);
        server.putSecret("carol", "usr_pass_001", "carol's db password".getBytes());
        UserCryptoService user = userService(server);
        String token = user.login("carol", "pw");
        assertArrayEquals("carol's db password".getBytes(), user.getPwd(token, "usr_pass_001"));
        assertCode("AKS9900008", () -> user.getPwd(token, ALIAS));
    }

    @Test
    public void badInputAndBadPassword() {
        AksServerStandIn server = new AksServerStandIn();
        server.addUser("bob", "right", ALIAS);
        UserCryptoService user = userService(server);
        assertCode("AKS9900001", () -> user.login("bob", ""));
        assertCode("AKS9900008", () -> user.encrypt("short-token", ALIAS, "x".getBytes()));
        try {
            user.login("bob", "wrong");
            fail();
        } catch (AuthException e) {
            assertEquals(AksServerStandIn.CODE_BAD_LOGIN, e.getCode());
        }
    }
}

package example;

import com.talrinor.key.server.DeviceCryptoService;
import com.talrinor.key.server.UserCryptoService;
import com.talrinor.key.server.model.DigestAlgEnum;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.AksServerStandIn;
import standin.KeyVault;

/**
 * The one short example: an application hands the key service (here the in-process stand-in of stubs/standin) to a
 * DeviceCryptoService, initialises it, runs a few jobs on its own input, uses UserCryptoService, and logs out.
 */
public final class ExampleMain {

    private ExampleMain() {
    }

    public static void main(String[] args) {
        // DeviceCryptoService sends monitor reports through a thread pool it never shuts down; switch them off so
        // that the JVM ends when main returns.
        System.setProperty("aks.fmq.disable", "true");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");

        String appId = "example-app";
        String aes = "exa_04_001";
        String rsa = "exa_12_001";
        AksServerStandIn keyService = new AksServerStandIn();
        KeyVault.grant(appId, aes, rsa);

        DeviceCryptoService device = new DeviceCryptoService();
        device.setCryptoDisService(keyService);
        device.setAppID(appId);
        device.setAliasNames(aes + "|" + rsa);
        System.out.println("init: " + device.init());

        byte[] text = "Hello, key service!".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = device.encrypt(aes, text);
        System.out.println("encrypt " + aes + ": " + Base64.getEncoder().encodeToString(cipher));
        System.out.println("decrypt " + aes + ": " + new String(device.decrypt(aes, cipher), StandardCharsets.UTF_8));
        System.out.println("SHA-256: " + device.digest(DigestAlgEnum.ALG_SHA256, text));
        System.out.println("SM3:     " + device.digest(DigestAlgEnum.ALG_SM3, text));
        byte[] signature = device.p1_sign(rsa, text);
        System.out.println("p1_sign " + rsa + ": " + Base64.getEncoder().encodeToString(signature));
        System.out.println("p1_verify own input: " + device.p1_verify(rsa, text, signature));
        System.out.println("p1_verify other input: " + device.p1_verify(rsa, "Hello, world!".getBytes(StandardCharsets.UTF_8), signature));

        String userAlias = "usr_02_001";
        keyService.addUser("alice", "alice-password", userAlias);
        UserCryptoService user = new UserCryptoService();
        user.setCryptoDisService(keyService);
        String token = user.login("alice", "alice-password");
        System.out.println("user login token: " + token);
        byte[] userCipher = user.encrypt(token, userAlias, "alice's note".getBytes(StandardCharsets.UTF_8));
        System.out.println("user encrypt: " + Base64.getEncoder().encodeToString(userCipher));
        System.out.println("user decrypt: " + new String(user.decrypt(token, userAlias, userCipher), StandardCharsets.UTF_8));
        user.logout(token);
        System.out.println("user logout: done");

        device.logout();
        System.out.println("logout: done");
    }
}

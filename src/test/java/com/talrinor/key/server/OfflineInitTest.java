package com.talrinor.key.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import standin.KeyVault;

/**
 * Initialising the SDK offline: with the key service unreachable, init() logs in and loads the keys through the HSM
 * system (hsm.HsmDataHandler, init.type "hsmsys", the default) or the Chips system (hsm.ChipsDataHandler, any other
 * init.type), both played by the native library (stand-in); the jobs then run on those keys and certificates.
 */
public class OfflineInitTest extends StandInTestBase {

    private static final byte[] DATA = "offline since 03:00".getBytes(StandardCharsets.UTF_8);

    @Test
    public void j01InitOfflineThroughHsmsys() {
        assertOfflineInit("offline-hsm-app", "hsm", "hsmsys");
    }

    @Test
    public void j01InitOfflineThroughChips() {
        assertOfflineInit("offline-chips-app", "chp", "chips");
    }

    /** An app whose keys only the offline systems can have loaded (the key service never served it). */
    private void assertOfflineInit(String appId, String prefix, String initType) {
        String aes = prefix + "_02_001";
        String rsa = prefix + "_12_001";
        KeyVault.grant(appId, aes, rsa);
        unreachable();
        DeviceCryptoService service = newService(appId, aes + "|" + rsa, server);
        service.initType = initType; // key.properties sets it; it is read only when no appID is set
        assertTrue(service.init());
        assertArrayEquals(DATA, service.decrypt(aes, service.encrypt(aes, DATA)));
        byte[] cert = Base64.getDecoder().decode(service.exportCert(rsa)); // from the certificates getKeys returned
        assertArrayEquals(DATA, Base64.getDecoder().decode(service.decryptEnvelop(rsa, service.encryptEnvelop(rsa, cert, DATA))));
    }
}

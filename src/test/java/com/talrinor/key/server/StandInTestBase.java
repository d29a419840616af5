package com.talrinor.key.server;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.AksServerStandIn;
import standin.KeyVault;

/**
 * Shared setup of the tests: the key-service stand-in, a DeviceCryptoService with it handed in, init(), logout().
 * SDK state (CacheUtil, StatusUtil, the native library) is per JVM and per appID, so every class uses the same app and
 * re-initialises it; the heartbeat is off (interval 118) unless a test turns it on.
 */
public abstract class StandInTestBase {

    protected static final String APP_ID = "standin-test-app";
    protected static final String AES128 = "tst_02_001";
    protected static final String AES256 = "tst_04_001";
    protected static final String SM4 = "tst_05_001";
    protected static final String DES3 = "tst_01_001";
    protected static final String RSA1024 = "tst_11_001";
    protected static final String RSA2048 = "tst_12_001";
    protected static final String SM2 = "tst_13_001";
    /** Aliases the test app is granted: one per algorithm, and the ones the SDK names itself. */
    protected static final String[] ALIASES = {DES3, AES128, AES256, SM4, RSA1024, RSA2048, SM2,
            "rsa_04_001", "rsa_05_001", "SIG_04_001", "SIG_05_001", "APB_12_001", "APB_13_001"};

    protected static AksServerStandIn server;
    protected static DeviceCryptoService dcs;

    @BeforeClass
    public static void initService() {
        server = new AksServerStandIn();
        KeyVault.grant(APP_ID, ALIASES);
        dcs = newService(APP_ID, String.join("|", ALIASES), server);
        dcs.init();
    }

    @AfterClass
    public static void logoutService() {
        server.setReachable(true);
        if (dcs != null) {
            dcs.logout();
        }
    }

    /** A test that made the server unreachable gets it back, and the SDK online again (a fallback leaves it offline). */
    @After
    public void serverBack() {
        if (wentUnreachable) {
            wentUnreachable = false;
            server.setReachable(true);
            dcs.init();
        }
    }

    private boolean wentUnreachable;

    /** Makes every call of the key service throw an ...RpcException until the end of the test. */
    protected void unreachable() {
        wentUnreachable = true;
        server.setReachable(false);
    }

    /** A DeviceCryptoService as an application configures it (heartbeat off). */
    protected static DeviceCryptoService newService(String appId, String aliasNames, IBaseCryptoService service) {
        DeviceCryptoService s = new DeviceCryptoService();
        s.setCryptoDisService(service);
        s.setAppID(appId);
        s.setAliasNames(aliasNames);
        s.setHeartbeatInterval(118);
        return s;
    }
}

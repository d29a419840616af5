package com.talrinor.key.server.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrinor.key.server.DeviceCryptoService;
import com.talrinor.key.server.StandInTestBase;
import com.talrinor.key.server.exception.AuthException;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.util.StatusUtil;

import java.util.List;

import org.junit.Test;

import standin.KeyVault;

/** Init, logout, error messages, heartbeat and monitor reports. */
public class LifecycleTest extends StandInTestBase {

    private static final String HB_APP = "standin-heartbeat-app";

    @Test
    public void initAuthenticatesAndLoadsTheGrantedKeys() throws Exception {
        assertTrue(dcs.init());
        // a certificate alias loaded at init is served from the cache: the stand-in's certificate of that alias
        assertEquals(java.util.Base64.getEncoder().encodeToString(KeyVault.cert(RSA2048).getEncoded()), dcs.exportCert(RSA2048));
    }

    @Test
    public void initWithoutKeyServiceFails() {
        DeviceCryptoService s = newService(APP_ID, AES128, null);
        try {
            s.init();
            fail();
        } catch (AuthException e) {
            assertEquals("AKS9999981", e.getCode());
        }
    }

    @Test
    public void initWithAliasNotGrantedFails() {
        DeviceCryptoService s = newService(APP_ID, AES128 + "|zzz_02_404", server);
        try {
            s.init();
            fail();
        } catch (AuthException e) {
            assertEquals("AKS9900077", e.getCode());
        }
        s.setIgnoreInitError(true);
        assertFalse(s.init());
    }

    @Test
    public void errorMessageDescribesTheCode() {
        assertEquals("AKS9900001", dcs.getErrorMessage("AKS9900001").getCode());
        assertNotNull(dcs.getErrorMessage("AKS9900001").getMessage());
    }

    @Test
    public void heartbeatFollowsTheServerPolicyAndLogoutStopsIt() throws Exception {
        KeyVault.grant(HB_APP, AES128);
        server.setPolicy(1, true);
        server.setOffline(HB_APP, false);
        DeviceCryptoService s = newService(HB_APP, AES128, server);
        s.setHeartbeatInterval(1);
        try {
            assertTrue(s.init());
            assertTrue(StatusUtil.getInstance().isOnLine(HB_APP));
            server.setOffline(HB_APP, true);
            long end = System.currentTimeMillis() + 10_000;
            while (StatusUtil.getInstance().isOnLine(HB_APP) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertFalse("the service's offline order reached the SDK", StatusUtil.getInstance().isOnLine(HB_APP));
        } finally {
            server.setPolicy(1800, true);
            s.logout();
        }
        assertTrue(StatusUtil.getInstance().isLogout(HB_APP));
    }

    @Test
    public void jobsAreReportedToTheMonitor() throws Exception {
        int before = server.reports().size();
        dcs.digest(DigestAlgEnum.ALG_SHA256, "monitored".getBytes());
        long end = System.currentTimeMillis() + 5_000;
        boolean reported = false;
        while (!reported && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            List<String> reports = server.reports();
            reported = reports.subList(before, reports.size()).stream()
                    .anyMatch(r -> r.contains("\"methodName\":\"digest\"") && r.contains(APP_ID) && r.contains("\"paramDataLength\":9"));
        }
        assertTrue(server.reports().toString(), reported);
    }
}

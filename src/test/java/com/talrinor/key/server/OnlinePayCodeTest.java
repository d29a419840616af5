package com.talrinor.key.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.model.PayCodeEnum;
import com.talrinor.key.server.model.PayCodeTypeEnum;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The pay-code jobs (pay status, seeds, payment and QR codes, help-pay info), answered by the key-service stand-in. */
public class OnlinePayCodeTest extends NativeJobsBase {

    private static final String WALLET = "wallet000000000001";

    @Test
    public void payStatusIsStoredPerWallet() {
        assertEquals("0", dcs.getPayStatus("wallet000000000002"));
        dcs.setPayStatus(WALLET, "1");
        assertEquals("1", dcs.getPayStatus(WALLET));
        expectCode(AksExceptionEnum.AKS_99_00008.getCode(), () -> dcs.setPayStatus(WALLET, "2"));
    }

    @Test
    public void seedsAreMadeOnceAndDeleted() {
        List<String> made = dcs.createUserSeedByJDPin("alice");
        assertEquals(Arrays.asList(made.get(0), "0"), dcs.createUserSeed(PayCodeTypeEnum.PayCode_JDPIN, "alice"));
        assertEquals("1", made.get(1));
        assertEquals("true", dcs.deleteUserSeedByJDPin("alice"));
        assertNotEquals(made.get(0), dcs.createUserSeedByJDPin("alice").get(0));
        expectCode(AksExceptionEnum.AKS_99_00001.getCode(), () -> dcs.createUserSeedByJDPin(""));
    }

    @Test
    public void paymentCodesAreCheckedAgainstTheWalletSeed() {
        String seed = dcs.createUserSeed(WALLET);
        assertEquals(seed, dcs.createUserSeed(WALLET));
        String qr = dcs.getPaymentcode(WALLET, "0", "0");
        String bar = dcs.getPaymentcode(WALLET, PayCodeEnum.PAYCODE_BAR);
        assertEquals(20, qr.length());
        assertEquals(16, bar.length());
        assertEquals("Y", dcs.checkQRcode(qr));
        assertEquals("N", dcs.checkQRcode(bar));
        assertEquals(WALLET, dcs.decryptUserID(bar));
        assertEquals(Arrays.asList("1", WALLET), dcs.checkPaymentcode(qr));
        // a new seed makes the old codes invalid
        String renewed = dcs.getPaymentcode(WALLET, "0", "1");
        assertNotEquals(seed, dcs.createUserSeed(WALLET));
        assertTrue(dcs.checkPaymentcode(qr).isEmpty());
        assertEquals(Arrays.asList("1", WALLET), dcs.checkPaymentcode(renewed));
        expectCode(AksExceptionEnum.AKS_99_00008.getCode(), () -> dcs.getPaymentcode(WALLET, "2", "0"));
        expectCode(AksExceptionEnum.AKS_99_00044.getCode(), () -> dcs.checkPaymentcode("1111111111111111"));
    }

    @Test
    public void helpPayInfoIsStored() {
        dcs.putPayCodeInfo("{\"otp\":[{\"id\":\"a1\",\"paycode\":\"123456789012345678\",\"user_id\":\"876543210987654321\"}]}");
        expectCode(AksExceptionEnum.AKS_99_00001.getCode(),
                () -> dcs.putPayCodeInfo("{\"otp\":[{\"id\":\"a1\",\"paycode\":\"1234\",\"user_id\":\"876543210987654321\"}]}"));
    }
}

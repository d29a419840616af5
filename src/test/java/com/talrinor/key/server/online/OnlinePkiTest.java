package com.talrinor.key.server.online;

import static com.talrinor.key.server.online.OnlineSymmetricTest.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrinor.key.server.StandInTestBase;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.util.AKSCertInfo;
import com.talrinor.key.server.util.AKSP7Object;
import com.talrinor.key.server.util.EncryptUtil;
import com.talrinor.key.server.util.JSON;

import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import standin.KeyVault;

/** PKI online: certificates, RSA/SM2, P1/P7 signatures, envelopes. */
public class OnlinePkiTest extends StandInTestBase {

    private static final byte[] DATA = "contract #2026-12".getBytes(StandardCharsets.UTF_8);

    private static byte[] der(String alias) {
        try {
            return KeyVault.cert(alias).getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    @Test
    public void certificateInfo() throws Exception {
        AKSCertInfo info = dcs.getCertInfo(der(SM2));
        assertTrue(info.getCertDN(), info.getCertDN().contains(SM2));
        assertTrue(info.getCertResidualTime() > 300);
        assertCode("AKS9900043", () -> dcs.getCertInfo("no certificate".getBytes()));
    }

    @Test
    public void certificateExport() throws Exception {
        assertEquals(b64(der(RSA1024)), dcs.exportCert(RSA1024));
        assertCode("AKS9900001", () -> dcs.exportCert(""));
    }

    @Test
    public void publicEncryptPrivateDecrypt() throws Exception {
        assertArrayEquals(DATA, dcs.private_decrypt(RSA2048, dcs.public_encrypt(RSA2048, DATA)));
        assertArrayEquals(DATA, dcs.private_decrypt(SM2, dcs.public_encrypt(SM2, der(SM2), DATA)));
        assertCode("AKS9900008", () -> dcs.public_encrypt(AES128, DATA));
    }

    @Test
    public void p1SignVerify() throws Exception {
        byte[] sig = dcs.p1_sign(RSA2048, DATA);
        assertEquals(256, sig.length);
        assertTrue(dcs.p1_verify(RSA2048, DATA, sig));
        assertFalse(dcs.p1_verify(RSA2048, "other".getBytes(), sig));
        byte[] sm2 = dcs.p1_sign(SM2, DATA);
        assertTrue(dcs.p1_verify(SM2, der(SM2), DATA, sm2));
        assertCode("AKS9900021", () -> dcs.p1_verify(RSA2048, der(RSA2048), DATA, new byte[100]));
    }

    @Test
    public void legacyP1SignVerify() throws Exception {
        byte[] sig = dcs.p1_sign_old(RSA1024, DATA);
        assertEquals(128, sig.length);
        assertTrue(dcs.p1_verify_old(RSA1024, der(RSA1024), DATA, sig));
        assertFalse(dcs.p1_verify_old(RSA1024, der(RSA1024), "other".getBytes(), sig));
        assertCode("AKS9900001", () -> dcs.p1_sign_old(RSA1024, new byte[0]));
    }

    @Test
    public void p7SignVerify() throws Exception {
        List<String> attached = dcs.p7_verify(RSA2048, true, dcs.p7_sign(RSA2048, true, DATA), null);
        assertEquals(b64(DATA), attached.get(0));
        assertEquals(b64(der(RSA2048)), attached.get(1));
        String detached = dcs.p7_sign(SM2, false, DATA);
        assertEquals(b64(der(SM2)), dcs.p7_verify(SM2, false, detached, DATA).get(1));
        assertEquals(b64(DATA), dcs.p7_verify(SM2, true, dcs.GMT_p7Sign(SM2, true, DATA), null).get(0));
        assertCode("AKS9900001", () -> dcs.p7_sign(RSA2048, true, new byte[0]));
    }

    @Test
    public void envelopeMakeAndOpen() throws Exception {
        assertEquals(b64(DATA), dcs.decryptEnvelop(RSA2048, dcs.encryptEnvelop(RSA2048, null, DATA)));
        assertEquals(b64(DATA), dcs.decryptEnvelop(SM2, dcs.GMT_encryptEnvelop(SM2, der(SM2), DATA)));
        assertCode("AKS9900076", () -> dcs.encryptEnvelop("oth_12_001", null, DATA));
    }

    @Test
    public void signedEnvelopeMakeAndOpen() throws Exception {
        String env = dcs.encryptSignedEnvelop(RSA2048, der(RSA1024), DATA);
        AKSP7Object opened = dcs.decryptSignedEnvelop(RSA1024, env);
        assertEquals(b64(DATA), opened.getDataB64());
        assertEquals(b64(der(RSA2048)), opened.getCertInfos().get(0).getCertB64());
        List<byte[]> gm = dcs.deP7envelop(SM2, dcs.GMT_encryptSignedEnvelop(SM2, der(SM2), DATA));
        assertArrayEquals(DATA, gm.get(0));
        assertArrayEquals(der(SM2), gm.get(1));
        assertCode("AKS9900001", () -> dcs.encryptSignedEnvelop(RSA2048, new byte[0], DATA));
    }

    @Test
    public void envelopeWithSymmetricData() throws Exception {
        List<String> pair = dcs.encryptEvpWithSymm(RSA2048, b64(der(RSA2048)), DATA);
        assertArrayEquals(DATA, dcs.decryptEvpWithSymmString(RSA2048, pair.get(0), pair.get(1)));
        byte[] iv = new byte[16];
        List<String> sm4 = dcs.encryptEvpWithSymm(SM2, b64(der(SM2)), AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, iv, DATA);
        assertArrayEquals(DATA, dcs.decryptEvpWithSymm(SM2, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS7, iv,
                Base64.getDecoder().decode(sm4.get(0)), Base64.getDecoder().decode(sm4.get(1))));
        assertCode("AKS9900009", () -> dcs.encryptEvpWithSymm(SM2, b64(der(SM2)), AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, null, DATA));
    }

    @Test
    public void rsaPublicModulusForPasswordControls() {
        JSON.JSONObject json = (JSON.JSONObject) JSON.parse(dcs.getRSAPublicKeyN(RSA1024));
        assertEquals(EncryptUtil.getSHA256(RSA1024), json.getString("shaKey"));
        RSAPublicKey pub = (RSAPublicKey) KeyVault.cert(RSA1024).getPublicKey();
        assertEquals(pub.getModulus().toString(16).toUpperCase(), json.getString("pubKey"));
        assertCode("AKS9900008", () -> dcs.getRSAPublicKeyN(AES128));
    }
}

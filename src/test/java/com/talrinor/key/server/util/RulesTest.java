package com.talrinor.key.server.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The rules every job rests on: the alias rule as Preconditions applies it, codes, byte conversions. */
public class RulesTest {

    private static String codeOf(Runnable r) {
        try {
            r.run();
        } catch (KeyException e) {
            return e.getCode();
        }
        fail("no KeyException");
        return null;
    }

    @Test
    public void aliasRuleDecidesAlgorithmAndPadding() {
        assertEquals(AlgEnum.ALG_AES256, CryptUtil.getAlgByAliasName("rsa_04_001"));
        assertEquals(AlgEnum.ALG_AES, CryptUtil.getAlgByAliasName("tok_02_001-0a1b2c3d4e5f"));
        assertEquals(AlgEnum.ALG_SM2, CryptUtil.getAlgByAliasName("APB_13_001"));
        // the native id is the alias number: the synthetic alias validates for its own algorithm
        Preconditions.checkAliasName(CryptUtil.getAliasNameByAlg(AlgEnum.ALG_SM4), AlgEnum.ALG_SM4);
        Preconditions.validate("abc_05_001", ModeEnum.MODE_ECB, CryptUtil.getPaddingByAliasName("abc_05_001"), null);
        // cert alias: PKCS1 is not a symmetric padding
        assertEquals("AKS9900023", codeOf(() -> Preconditions.validate("abc_12_001", ModeEnum.MODE_ECB,
                CryptUtil.getPaddingByAliasName("abc_12_001"), null)));
        assertEquals("AKS9900009", codeOf(() -> Preconditions.validate("abc_02_001", ModeEnum.MODE_CBC,
                PaddingEnum.PADDING_PKCS7, null)));
        assertEquals("AKS9900008", codeOf(() -> Preconditions.checkAliasName("abc_07_001")));
        assertEquals("AKS9900008", codeOf(() -> CryptUtil.getAlgByAliasName("usr_pass_001")));
        assertEquals("AKS9900001", codeOf(() -> Preconditions.validate("")));
        assertEquals(32, CryptUtil.getEncryptedDataLength("abc_04_001", PaddingEnum.PADDING_PKCS7, 16));
    }

    @Test
    public void byteConversionsRoundTrip() {
        assertEquals(20119, ByteUtil.byteToInt(new byte[] {0, 0, 0x4e, (byte) 0x97}));
        byte[] raw = {(byte) 0xab, 0x01, (byte) 0xff};
        assertEquals("ab01ff", ByteUtil.bytesToHexString(raw));
        assertEquals("AB01FF", ByteUtil.binaryToHexString(raw));
        assertArrayEquals(raw, ByteUtil.hexStringToBytes("AB01ff"));
        assertArrayEquals(raw, DatatypeConverter.parseBase64Binary(DatatypeConverter.printBase64Binary(raw)));
        assertArrayEquals(raw, DatatypeConverter.parseBase64Binary("qw\nH/"));
        assertArrayEquals(new byte[] {1, 2, 3}, ByteUtil.copy(ByteUtil.joinBytes(new byte[] {0, 1}, new byte[] {2, 3}), 1, 3));
        assertEquals("abc 1", BCConvert.qj2bj("ａｂｃ\u3000１"));
        assertEquals(false, StringUtil.isBase64("not base64!"));
    }

    @Test
    public void jsonKeepsNumbersAsWrittenAndRejectsText() {
        JSON.JSONObject obj = (JSON.JSONObject) JSON.parse("{\"version\":2,\"data\":\"x\"}");
        assertEquals("2", obj.getString("version"));
        assertNull(obj.getString("key"));
        try {
            JSON.parse("plain text");
            fail();
        } catch (com.google.gson.JsonSyntaxException expected) {
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtil.md5Hex("abc".getBytes(StandardCharsets.UTF_8)));
    }
}

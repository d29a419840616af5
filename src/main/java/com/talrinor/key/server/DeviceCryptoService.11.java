package com.talrinor.key.server;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.KeyboardHelper;
import com.talrinor.key.server.util.PKIHelper;
import com.talrinor.key.server.util.Preconditions;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

    public String decryptForGeneralKeyBoard(final String aksPWData, final boolean isCheckOTP) throws KeyException {
        String[] data = KeyboardHelper.parseForGeneralKeyboard(aksPWData);
        if (data[0] == null || data[0].length() == 0) {
            return data[1];
        }
        this.checkPermission();
        Preconditions.checkIsBase64Data(data[1]);
        try {
            if (this.isOnLine()) {
                return new String(this.cryptoDisService.checkForGeneralKeyboard(this.getTokenAndApiVersion(), this.appID, data[0], data[1], data[2], isCheckOTP));
            }
        } catch (KeyException k) {
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("解密安全键盘(原生&H5)数据 降级处理 ... KeyException:{}", k.getMessage());
                this.setOffLineStatus();
            } else {
                throw new KeyException(AksExceptionEnum.AKS_99_00065.getCode(), AksExceptionEnum.AKS_99_00065.getDesc() + "KeyException:" + k.getMessage());
            }
        } catch (Throwable t) {
            if (this.isRpcException(t)) {
                LOGGER.warn("解密安全键盘(原生&H5)数据 降级处理. RpcException:{}", t.getMessage());
                this.setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when decryptForGeneralKeyBoard failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00065.getCode(), AksExceptionEnum.AKS_99_00065.getDesc() + t + t.getMessage());
            }
        }
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "decryptForGeneralKeyBoard", this.appID, null, lengthOf(aksPWData));
            monitorMessage.tail(200, null, null);
            final String alias = data[0];
            final String content = data[1];
            if ("JS".equals(data[2])) {
                byte[] plain;
                if ("APB_12_001".equals(alias)) {
                    final byte[] envData = DatatypeConverter.parseBase64Binary(content);
                    final byte[] encKey = ByteUtil.copy(envData, 0, 256);
                    final byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);
                    final byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(alias, encKey);
                    plain = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, aesKey, null, encData);
                } else {
                    final byte[][] keyData = PKIHelper.parseSMKeyboardData(content);
                    final byte[] key = this.privateDecryptBytes(alias, keyData[2]);
                    plain = this.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, keyData[0], keyData[1]);
                }
                return new String(AKSNativeCryptoService.checkOTP(isCheckOTP, plain));
            }
            return new String(ByteUtil.hexStringToBytes(AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, data[0], data[1])));
        } catch (Exception e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.error("解密安全键盘(原生&H5) decryptForKeyBoard 失败：{}", e.getMessage());
            throw new KeyException(AksExceptionEnum.AKS_99_00065.getCode(), AksExceptionEnum.AKS_99_00065.getDesc() + e + e.getMessage());
        } finally {
            this.report(monitorMessage);
        }
    }

    /**
     * 安全SDK,反作弊验证
     *
     * @param dataString 待验证的数据
     */
    public Map<String, Boolean> antiCheatForSdk(final String dataString) {
        Preconditions.validate(dataString);
        this.checkPermission();
        try {
            if (this.isOnLine()) {
                return this.cryptoDisService.antiCheatForSdk(this.getTokenAndApiVersion(), this.appID, dataString);
            }
        } catch (KeyException k) {
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("安全SDK反作弊验证 降级处理 ... KeyException:{}", k.getMessage());
                this.setOffLineStatus();
            } else {
                throw new KeyException(AksExceptionEnum.AKS_99_00066.getCode(), AksExceptionEnum.AKS_99_00066.getDesc() + "KeyException:" + k.getMessage());
            }
        } catch (Throwable t) {
            if (this.isRpcException(t)) {
                LOGGER.warn("安全SDK反作弊验证 降级处理. RpcException:{}", t.getMessage());
                this.setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when captchaForSdk failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00066.getCode(), AksExceptionEnum.AKS_99_00066.getDesc() + t + t.getMessage());
            }
        }
        return this.offLineAntiCheatForSdk(dataString);
    }

    private Map<String, Boolean> offLineAntiCheatForSdk(final String dataString) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "offLineAntiCheatForSdk", this.appID, "APB_12_001", lengthOf(dataString));
            monitorMessage.tail(200, null, null);
            return AKSNativeCryptoService.antiCheatForSdkJni(dataString);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }

    public String getSoftTokenSeed(final String tokenInfo) throws KeyException {
        Preconditions.validate(tokenInfo);
        return this.cryptoDisService.getSoftTokenSeed(this.getTokenAndApiVersion(), this.appID, tokenInfo);
    }

    public boolean deleteSoftTokenSeedForAdmin(final String userPin) throws KeyException {
        Preconditions.validate(userPin);
        final String deleteSeed = this.cryptoDisService.deleteSoftTokenSeed(this.getTokenAndApiVersion(), this.appID, userPin);
        return Boolean.parseBoolean(deleteSeed);
    }

    public boolean deleteSoftTokenSeed(final String tokenInfo) throws KeyException {
        Preconditions.validate(tokenInfo);
        final String deleteSeed = this.cryptoDisService.deleteSoftTokenSeed(this.getTokenAndApiVersion(), this.appID, tokenInfo);
        return Boolean.parseBoolean(deleteSeed);
    }

    public boolean checkSoftToken(final String transferInfo, final String softToken) throws KeyException {
        Preconditions.validate(transferInfo, softToken);
        Preconditions.checkIsBase64Data(softToken);
        return Boolean.parseBoolean(this.cryptoDisService.checkSoftToken(this.getTokenAndApiVersion(), this.appID, transferInfo, softToken));
    }

    public boolean checkSoftTokenOTP(final String userPin, final String softTokenOTP) throws KeyException {
        Preconditions.validate(userPin, softTokenOTP);
        return Boolean.parseBoolean(this.cryptoDisService.checkSoftTokenOTP(this.getTokenAndApiVersion(), this.appID, userPin, softTokenOTP));
    }

    /**
     * 支付口令加密体初始化
     *
     * @param envelope 加密体
     * @param policies 口令校验策略数组
     * @return 加密体初始化后的返回串
     */
    public String initPasswordForE2E(final String envelope, final String[] policies) throws KeyException {
        Preconditions.validate(envelope);
        Preconditions.checkIsBase64Data(envelope);
        return this.cryptoDisService.initPasswordForE2E(this.getTokenAndApiVersion(), this.appID, envelope, policies);
    }

    /**
     * 支付口令加密体校验
     *
     * @param envelope   加密体
     * @param credential 待校验口令
     * @return true校验一致，false校验不一致
     */
    public boolean validatePasswordForE2E(final String envelope, final String credential) throws KeyException {
        Preconditions.validate(envelope, credential);
        Preconditions.checkIsBase64Data(envelope);
        return "0".equals(this.cryptoDisService.validatePasswordForE2E(this.getTokenAndApiVersion(), this.appID, envelope, credential));
    }

    /**
     * 支付口令加密体修改
     *
     * @param credential  待校验口令
     * @param envelopeVal 校验加密体
     * @param envelopeNew 新加密体
     * @param policies    口令校验策略数组
     * @return 加密体更新后的返回串
     */
    public String updatePasswordForE2E(final String credential, final String envelopeVal, final String envelopeNew, final String[] policies) throws KeyException {
        Preconditions.validate(credential, envelopeVal, envelopeNew);
        Preconditions.checkIsBase64Data(envelopeVal, envelopeNew);
        return this.cryptoDisService.updatePasswordForE2E(this.getTokenAndApiVersion(), this.appID, credential, envelopeVal, envelopeNew, policies);
    }

    /**
     * 生成网银密码(钱包密码生成)
     *
     * @param encPW      密文数据
     * @param salt       盐值，长度不少于16
     * @param isCheckOTP 是否校验OTP
     */
    public String encryptWYPwdForGeneralKeyboard(final String encPW, final String salt, boolean isCheckOTP) throws KeyException {
        Preconditions.validate(encPW, salt);
        if (salt.length() < 16) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "salt.length = " + salt.length());
        }
        this.checkPermission();
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "encryptWYPwdForGeneralKeyboard", this.appID, null, null);
            monitorMessage.tail(200, null, null);
            String[] data;
            try {
                data = KeyboardHelper.parseForGeneralKeyboard(encPW);
            } catch (KeyException e) {
                LOGGER.warn("AKS移动端安全键盘(原生&H5) 生成网银密码(钱包密码)失败. ", e);
                throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999.getDesc() + e + e.getMessage());
            }
            if (data.length == 4) {
                String aliasName = data[0];
                String pwd = data[1];
                String encPin = data[2];
                byte[] zpk = AKSNativeCryptoService.crypto(false, aliasName, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(pwd));
                byte[] pinByte = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, zpk, null, ByteUtil.hexStringToBytes(encPin));
                String pin = ByteUtil.binaryToHexString(pinByte).replaceAll("F", "");
                return digestPrivate(DigestAlgEnum.ALG_MD5, (pin + salt).getBytes()).toUpperCase();
            }
            final String alias = data[0];
            final String content = data[1];
            if (data[0] == null || data[0].length() == 0) {
                return digestPrivate(DigestAlgEnum.ALG_MD5, (content + salt).getBytes()).toUpperCase();
            }
            Preconditions.checkIsBase64Data(content);
            if ("JS".equals(data[2])) {
                byte[] plain;
                if ("APB_12_001".equals(alias)) {
                    final byte[] envData = DatatypeConverter.parseBase64Binary(content);
                    final byte[] encKey = ByteUtil.copy(envData, 0, 256);
                    final byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);
                    final byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(alias, encKey);
                    plain = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, aesKey, null, encData);
                } else {
                    final byte[][] keyData = PKIHelper.parseSMKeyboardData(content);
                    final byte[] key = this.privateDecryptBytes(alias, keyData[2]);
                    plain = this.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, keyData[0], keyData[1]);
                }
                byte[] pin = AKSNativeCryptoService.checkOTP(isCheckOTP, plain);
                return digestPrivate(DigestAlgEnum.ALG_MD5, ByteUtil.joinBytes(pin, salt.getBytes())).toUpperCase();
            } else {
                byte[] pin = ByteUtil.hexStringToBytes(AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content));
                return digestPrivate(DigestAlgEnum.ALG_MD5, ByteUtil.joinBytes(pin, salt.getBytes())).toUpperCase();
            }
        } catch (KeyException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.warn("AKS移动端安全键盘(原生&H5) 生成网银密码(钱包密码)失败. Exception:" + e.getMessage(), e);
            throw e;
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            LOGGER.error("AKS移动端安全键盘(原生&H5) 生成网银密码(钱包密码)失败.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
        } finally {
            this.report(monitorMessage);
        }
    }

    /**
     * 安全键盘校验规则
     *
     * @param encPW      通用数据数据格式:"keyBoardData':'APB_12_004,MAw=,JS'
     * @param isCheckOTP 是否校验OTP
     * @param cond       生成网银密码之外的校验规则：key值自行定义，value值为正则表达式
     */
    public Map<String, Boolean> resetCheckForGeneralKeyboard(String encPW, boolean isCheckOTP, Map<String, String> cond) throws KeyException {
        Preconditions.validate(encPW);
        this.checkPermission();
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        if (cond == null || cond.isEmpty()) {
            return result;
        }
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "resetCheckForGeneralKeyboard", this.appID, null, null);
            monitorMessage.tail(200, null, null);
            String password = null;
            String[] data;
            try {
                data = KeyboardHelper.parseForGeneralKeyboard(encPW);
            } catch (KeyException e) {
                LOGGER.warn("AKS移动端安全键盘(原生&H5) 重置校验失败. ", e);
                throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999.getDesc() + e + e.getMessage());
            }

            if (data.length == 4) {
                String aliasName = data[0];
                String pwd = data[1];
                String encPin = data[2];
                byte[] zpk = AKSNativeCryptoService.crypto(false, aliasName, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(pwd));
                byte[] pinByte = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, zpk, null, ByteUtil.hexStringToBytes(encPin));
                password = ByteUtil.binaryToHexString(pinByte).replaceAll("F", "");
            } else {
                final String alias = data[0];
                final String content = data[1];
                if (data[0] == null || data[0].length() == 0) {
                    password = content;
                } else {
                    Preconditions.checkIsBase64Data(content);
                    if ("JS".equals(data[2])) {
                        byte[] plain;
                        if ("APB_12_001".equals(alias)) {
                            final byte[] envData = DatatypeConverter.parseBase64Binary(content);
                            final byte[] encKey = ByteUtil.copy(envData, 0, 256);
                            final byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);
                            final byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(alias, encKey);
                            plain = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, aesKey, null, encData);
                        } else {
                            final byte[][] keyData = PKIHelper.parseSMKeyboardData(content);
                            final byte[] key = this.privateDecryptBytes(alias, keyData[2]);
                            plain = this.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, keyData[0], keyData[1]);
                        }
                        password = new String(AKSNativeCryptoService.checkOTP(isCheckOTP, plain));
                    } else {
                        password = new String(ByteUtil.hexStringToBytes(AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content)));
                    }
                }
            }
            for (String key : cond.keySet()) {
                if (password == null || "".equals(password)) {
                    result.put(key, false);
                } else {
                    String value = cond.get(key);
                    if (value == null || "".equals(value)) {
                        result.put(key, false);
                    } else if (value.equals(password)) {
                        result.put(key, true);
                    } else {
                        try {
                            Pattern pattern = Pattern.compile(value);
                            if (pattern.matcher(password).matches()) {
                                result.put(key, true);
                            } else {
                                result.put(key, false);
                            }
                        } catch (Exception e) {
                            result.put(key, false);
                        }
                    }
                }
            }
            return result;
        } catch (KeyException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.warn("AKS移动端安全键盘(原生&H5) 重置校验失败. Exception:" + e.getMessage(), e);
            throw e;
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            LOGGER.error("AKS移动端安全键盘(原生&H5) 重置校验失败.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
        } finally {
            this.report(monitorMessage);
        }
    }

    @Deprecated
    public byte[] getPwd(final String aliasName) throws KeyException {
        Preconditions.validate(this.appID, aliasName);
        final byte[] pwd = this.cryptoDisService.getPwd(this.getTokenAndApiVersion(), this.appID, aliasName);
        return this.crypto(false, AlgEnum.ALG_AES, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, DatatypeConverter.parseHexBinary(this.getToken()), null, pwd);
    }

    @Deprecated
    public byte[] p1_sign_old(final String certAliasName, final byte[] srcData) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.validate(srcData);
        Preconditions.checkCertAliasName(certAliasName);
        this.checkPermission();

        byte[] result;
        byte[] data = null;
        try {
            final MessageDigest md = MessageDigest.getInstance(DigestAlgEnum.ALG_SHA256.getCode());
            final byte[] shaData = md.digest(srcData);
            data = ByteUtil.joinBytes(AKSConstant.HASH_PREFIX_SHA256, shaData);
            if (this.isOnLine()) {
                result = this.cryptoDisService.private_encrypt(this.getTokenAndApiVersion(), this.appID, certAliasName, data);
            } else {
                result = this.offLinePrivateKeyEncrypt(certAliasName, data);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... P1签名. KeyException:{}", k.getMessage());
            result = this.offLinePrivateKeyEncrypt(certAliasName, data);
        } catch (Throwable t) {
            if (this.isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... P1签名. RpcException:{}", t.getMessage());
                result = this.offLinePrivateKeyEncrypt(certAliasName, data);
            } else {
                LOGGER.error("An exception occured when p1_sign failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00020.getCode(), AksExceptionEnum.AKS_99_00020.getDesc() + t + t.getMessage());
            }
        }
        return result;
    }
}

package com.talrinor.key.server;

import com.google.gson.JsonSyntaxException;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.model.SecureChannel;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.util.AKSCertInfo;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.EncryptUtil;
import com.talrinor.key.server.util.JSON;
import com.talrinor.key.server.util.PKIHelper;
import com.talrinor.key.server.util.Preconditions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

    public Map<String, byte[]> encodeServerMessage(String aksKeyAliasName, byte[] sessionInfo, byte[] serverMessage,
            byte[] digestProtectKey) {
        SecureChannel sc = new SecureChannel();
        // 空的摘要保护密钥按未提供处理
        if (digestProtectKey != null && digestProtectKey.length == 0) {
            digestProtectKey = null;
        }
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "encodeServerMessage", appID, aksKeyAliasName,
                    this.lengthOf(serverMessage));
            monitorMessage.tail(200, null, null);
            Preconditions.validate(sessionInfo, serverMessage);
            byte[][] message = AKSNativeCryptoService.encodeServerMessage3(aksKeyAliasName,
                    "SIG_05_001", sessionInfo, serverMessage, digestProtectKey);
            return sc.addParam(message);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }

    public Map<String, byte[]> sessionExpiredToMobile() {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "sessionExpiredToMobile", appID, null, null);
            monitorMessage.tail(200, null, null);
            SecureChannel sc = new SecureChannel();
            byte[][] message = AKSNativeCryptoService.sessionExpiredToMobile();
            return sc.addParam(message);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }

    public Boolean setNewBankZPK(String aliasName, String bankKeyAlias, String ZPK, String ZPKCRC) throws KeyException {
        Preconditions.validate(bankKeyAlias, ZPK, ZPKCRC);
        // 银行密钥别名以"|"分隔，至少5段
        String[] alias = bankKeyAlias.split("\\|");
        if (alias.length < 5) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),
                    AksExceptionEnum.AKS_99_00008.getDesc() + "alias.length < 5");
        }
        return cryptoDisService.setNewBankZPK(getTokenAndApiVersion(), appID, aliasName, bankKeyAlias, ZPK, ZPKCRC);
    }

    public Boolean setNewBankZAK(String aliasName, String bankZAKAlias, String ZAK, String ZAKCRC) throws KeyException {
        Preconditions.validate(bankZAKAlias, ZAK, ZAKCRC);
        String[] alias = bankZAKAlias.split("\\|");
        if (alias.length < 5) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),
                    AksExceptionEnum.AKS_99_00008.getDesc() + "alias.length < 5");
        }
        return cryptoDisService.setNewBankZAK(getTokenAndApiVersion(), appID, aliasName, bankZAKAlias, ZAK, ZAKCRC);
    }

    public String calculateMAC(String aliasName, String bankZAKAlias, String dataToMAC) throws KeyException {
        Preconditions.validate(bankZAKAlias, dataToMAC);
        Preconditions.checkDataToMAC(dataToMAC);
        String[] alias = bankZAKAlias.split("\\|");
        if (alias.length < 5) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),
                    AksExceptionEnum.AKS_99_00008.getDesc() + "alias.length < 5");
        }
        return cryptoDisService.calculateMAC(getTokenAndApiVersion(), appID, aliasName, bankZAKAlias, dataToMAC);
    }

    public Boolean verifyMAC(String aliasName, String bankZAKAlias, String dataToMAC, String MAC) throws KeyException {
        Preconditions.validate(bankZAKAlias, dataToMAC, MAC);
        Preconditions.checkDataToMAC(dataToMAC);
        String[] alias = bankZAKAlias.split("\\|");
        if (alias.length < 5) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),
                    AksExceptionEnum.AKS_99_00008.getDesc() + "alias.length < 5");
        }
        return cryptoDisService.verifyMAC(getTokenAndApiVersion(), appID, aliasName, bankZAKAlias, dataToMAC, MAC);
    }

    public String decryptoPW(String aliasName, String bankKeyAlias, String pinBlock, String pan) throws KeyException {
        Preconditions.validate(bankKeyAlias, pinBlock, pan);
        String[] alias = bankKeyAlias.split("\\|");
        if (alias.length < 5) {
            throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(),
                    AksExceptionEnum.AKS_99_00008.getDesc() + "alias.length < 5");
        }
        return cryptoDisService.decryptoPW(getTokenAndApiVersion(), appID, aliasName, bankKeyAlias, pinBlock, pan);
    }

    public AKSCertInfo getCertInfo(byte[] cert) {
        return PKIHelper.getCertInfo(cert);
    }

    public String getRSAPublicKeyNByAlias(String certAliasName) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "getRSAPublicKeyNByAlias", appID,
                    certAliasName, null);
            monitorMessage.tail(200, null, null);
            Preconditions.checkCertAliasName(certAliasName);
            this.checkPermission();
            return AKSNativeCryptoService.getPublicKeyN(certAliasName);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }

    // 用证书私钥解密密码密文，再按alg做摘要，返回Base64编码的摘要
    @Deprecated
    public String transEncryptUserPwd(String certAliasName, String cryptoPwd, DigestAlgEnum alg) throws KeyException {
        if (alg == null) {
            LOGGER.error("Check argument failed. alg is null");
            throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(), AksExceptionEnum.AKS_99_00001.getDesc());
        }

        Preconditions.checkCertAliasName(certAliasName);
        this.checkPermission();
        // 监控埋点
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "transEncryptUserPwd", appID, certAliasName, this
                    .lengthOf(cryptoPwd));
            monitorMessage.tail(200, null, null);
            byte[] pwd = AKSNativeCryptoService.privateKeyDecrypt(certAliasName, DatatypeConverter
                    .parseBase64Binary(cryptoPwd));
            if (pwd == null) {
                throw new KeyException(AksExceptionEnum.AKS_99_00016.getCode(), AksExceptionEnum.AKS_99_00016
                        .getDesc());
            }
            try {
                MessageDigest md = MessageDigest.getInstance(alg.getCode());
                byte[] shaData = md.digest(pwd);
                String s = DatatypeConverter.printBase64Binary(shaData);
                return s;
            } catch (NoSuchAlgorithmException e) {
                throw new KeyException(AksExceptionEnum.AKS_99_00026.getCode(), AksExceptionEnum.AKS_99_00026
                        .getDesc(), e);
            }
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }

    // 输入参数: encPW 安全键盘密文 isCheckOTP 是否校验OTP
    // 输出参数：密码摘要，MD5时为十六进制串，其余为Base64编码
    @Deprecated
    public String transEncryptUserPwdForKeyboard(String encPW, boolean isCheckOTP, DigestAlgEnum alg) throws KeyException {
        return transEncryptUserPwdForKeyboard("APB_12_001", "APB_13_001", encPW, isCheckOTP, alg);
    }

    private String transEncryptUserPwdForKeyboard(String certAliasName, String sm2AliasName, String encPW, boolean isCheckOTP, DigestAlgEnum alg) throws KeyException {
        if (alg == null) {
            LOGGER.error("安全键盘加密用户密码转加密为Hash摘要失败. alg is null");
            throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(), AksExceptionEnum.AKS_99_00001.getDesc());
        }
        Preconditions.validate(encPW);
        this.checkPermission();
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            if (encPW.length() <= 4) {
                LOGGER.error("安全键盘加密用户密码转加密为Hash摘要失败. encPW length is: {}", encPW.length());
                throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "encPW.length() <= 4");
            }
            // 前4位为标识，其后为密码内容
            String index = encPW.substring(0, 4);
            String content = encPW.substring(4);

            String alias = null;
            if (index.charAt(0) == '1') {
                // 1-SM2别名，0-证书别名
                if (index.charAt(1) == '1') {
                    alias = sm2AliasName;
                } else if (index.charAt(1) == '0') {
                    alias = certAliasName;
                } else {
                    LOGGER.error("安全键盘加密用户密码转加密为Hash摘要失败. encPW length is: {}", encPW.length());
                    throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "index = " + index);
                }

                monitorMessage.head(DeviceCryptoService.class.getName(), "transEncryptUserPwdForKeyboard", appID, certAliasName + "|" + sm2AliasName, lengthOf(encPW));
                monitorMessage.tail(200, null, null);

                byte[] sourcePwd = digestByte(alg, ByteUtil.hexStringToBytes(AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP,
                        alias, content)));
                if (DigestAlgEnum.ALG_MD5.equals(alg)) {
                    return ByteUtil.bytesToHexString(sourcePwd);
                }
                return DatatypeConverter.printBase64Binary(sourcePwd);
            } else if (index.charAt(0) == '0') {
                byte[] sourcePwd = digestByte(alg, content.getBytes());
                if (DigestAlgEnum.ALG_MD5.equals(alg)) {
                    return ByteUtil.bytesToHexString(sourcePwd);
                }
                return DatatypeConverter.printBase64Binary(sourcePwd);
            } else {
                LOGGER.error("安全键盘加密用户密码转加密为Hash摘要失败. encPW length is: {}", encPW.length());
                throw new KeyException(AksExceptionEnum.AKS_99_00008.getCode(), AksExceptionEnum.AKS_99_00008.getDesc() + "index = " + index);
            }
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            LOGGER.error("安全键盘加密用户密码转加密为Hash摘要失败.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999
                    .getDesc() + t + t.getMessage());
        } finally {
            this.report(monitorMessage);
        }
    }

    public String getRSAPublicKeyN(String certAliasName) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.checkCertAliasName(certAliasName);
        this.checkPermission();

        String pubKeyNJson;
        try {
            if (isOnLine()) {
                pubKeyNJson = cryptoDisService.getRSAPublicKeyN(getTokenAndApiVersion(),
                        this.appID, "rsa_04_001");
            } else {
                pubKeyNJson = aksNativeGetPublicKeyN(certAliasName);
            }
        } catch (KeyException k) {
            //这些错误码可以转被动离线
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("AKS转被动离线处理 ... 获取RSA公钥的N值. KeyException:{}", k.getMessage());
                pubKeyNJson = aksNativeGetPublicKeyN(certAliasName);
            } else {
                throw k;
            }
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 获取RSA公钥的N值. RpcException:{}", t.getMessage());
                pubKeyNJson = aksNativeGetPublicKeyN(certAliasName);
            } else {
                LOGGER.error("An exception occured when getRSAPublicKeyN failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(), AksExceptionEnum.AKS_99_99999
                        .getDesc() + t + t.getMessage());
            }
        }
        return pubKeyNJson;
    }

    private String aksNativeGetPublicKeyN(String certAliasName) {
        this.setOffLineStatus();

        String pubKeyNJson = null;
        try {
            JSON.JSONObject jsonObject = aksNativeGetPublicKey(certAliasName);
            pubKeyNJson = JSON.json(jsonObject);
        } catch (Exception e) {
            LOGGER.error("aksNativeGetPublicKeyN error.", e);
        }
        return pubKeyNJson;
    }

    private JSON.JSONObject aksNativeGetPublicKey(String certAliasName) {
        JSON.JSONObject jsonObject = new JSON.JSONObject();
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "aksNativeGetPublicKey", appID,
                    certAliasName, null);
            monitorMessage.tail(200, null, null);
            String pubKeyN = AKSNativeCryptoService.getPublicKeyN(certAliasName);
            String shaKey = EncryptUtil.getSHA256(certAliasName);
            jsonObject.put("pubKey", pubKeyN);
            jsonObject.put("shaKey", shaKey);
        } catch (Exception e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.error("aksNativeGetPublicKey error.", e);
        } finally {
            this.report(monitorMessage);
        }
        return jsonObject;
    }

    // 成功时返回列表首项为"success"；失败时返回["fail", 本地公钥N值JSON]
    @Deprecated
    public List<String> encryptUserPwd(String certAliasName, String cryptoPwdB64, String shaKeyB64, String shaUserPin, String ext)
            throws KeyException {

        // 监控埋点
        MonitorMessage monitorMessage = new MonitorMessage();
        try {

            monitorMessage.head(DeviceCryptoService.class.getName(), "encryptUserPwd", appID, certAliasName,
                    this.lengthOf(cryptoPwdB64));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(certAliasName, cryptoPwdB64, shaUserPin);
            Preconditions.checkCertAliasName(certAliasName);

            if (cryptoPwdB64.startsWith("{")) {
                try {
                    JSON.JSONObject jsonobj = (JSON.JSONObject) com.talrinor.key.server.util.JSON.parse(cryptoPwdB64);
                    cryptoPwdB64 = jsonobj.getString("data");
                    String version = jsonobj.getString("version");
                    if ("2".equals(version)) {
                        shaKeyB64 = jsonobj.getString("shakey");
                    }
                } catch (JsonSyntaxException e) {
                    LOGGER.error("An exception occured when encryptUserPwd failed.", e);
                }
            }
            Preconditions.validate(shaKeyB64);
            Preconditions.checkIsBase64Data(shaKeyB64);
            this.checkPermission();

            List<String> userPwdList = null;
            if (isRSAOffLine(certAliasName, shaKeyB64)) {
                userPwdList = AKSNativeCryptoService.encryptPassword("rsa_04_001", certAliasName,
                        cryptoPwdB64);
                userPwdList.add(0, "success");
            } else {
                try {
                    userPwdList = cryptoDisService.encryptUserPwd(getTokenAndApiVersion(),
                            this.appID, "rsa_04_001", shaUserPin, cryptoPwdB64, shaKeyB64, ext);
                } catch (KeyException e) {
                    //这些可以转被动离线
                    if (AKSConstant.errorcodes.contains(e.getCode())) {
                        LOGGER.warn("AKS转被动离线处理 ... 用户密码加密. KeyException:{}", e.getMessage());
                        this.setOffLineStatus();
                        try {
                            List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(),
                                    this.appID, "rsa_04_001", shaKeyB64);
                            if (privateKey != null && privateKey.size() == 2) {
                                String sessionkey = privateKey.get(0);
                                String keypair = privateKey.get(1);
                                byte[] keyBytes = AKSNativeCryptoService.crypto(false,
                                        "rsa_04_001", ModeEnum.MODE_ECB,
                                        PaddingEnum.PADDING_NOPADDING, null, DatatypeConverter
                                                .parseBase64Binary(sessionkey));
                                byte[] keypairBytes = AKSNativeCryptoService.crypto(false,
                                        AlgEnum.ALG_AES256, ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, keyBytes,
                                        null, DatatypeConverter.parseBase64Binary(keypair));
                                userPwdList = AKSNativeCryptoService.encryptPassword_ex("rsa_04_001",
                                        keypairBytes, cryptoPwdB64);
                            }
                        } catch (Exception e2) {
                            LOGGER.warn("AKS转降级离线处理 ... 用户密码加密. Exception:{}", e2.getMessage());
                        }
                    } else {
                        throw e;
                    }
                } catch (Throwable t) {
                    if (isRpcException(t)) {
                        LOGGER.warn("AKS转降级离线处理 ... 用户密码加密. RpcException:{}", t.getMessage());
                    }
                }

                if (userPwdList == null || userPwdList.isEmpty()) {
                    String nativePubKey = aksNativeGetPublicKeyN(certAliasName);
                    userPwdList = new ArrayList<>();
                    userPwdList.add("fail");
                    userPwdList.add(nativePubKey);
                    monitorMessage.setExceptionMessage("fail");
                } else {
                    userPwdList.add(0, "success");
                }
            }
            return userPwdList;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            this.report(monitorMessage);
        }
    }
}

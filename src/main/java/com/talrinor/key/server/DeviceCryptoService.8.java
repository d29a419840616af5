package com.talrinor.key.server;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.EncryptPWResponse;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.BCConvert;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.JSON;
import com.talrinor.key.server.util.KeyboardHelper;
import com.talrinor.key.server.util.PKIHelper;
import com.talrinor.key.server.util.Preconditions;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

    /**
     * 重置扫码付支付密码
     * return  true  密码未变更
     * false 密码变更
     */
    public Map<String, Boolean> resetCheckPayPW(String certAliasName, String bizPinUuid, String jdpin, String pubKeyPW,
                                                String dbPW, String shaKey, String cryptSalt, String behavior, Map<String, String> cond) throws KeyException {
        Preconditions.validate(certAliasName, bizPinUuid, jdpin, pubKeyPW);
        Preconditions.checkAliasName(certAliasName);

        boolean isSM = true;
        if (CryptUtil.getAlgByAliasName(certAliasName).equals(AlgEnum.ALG_RSA1024)) {
            isSM = false;
            Preconditions.validate(shaKey);
        }

        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "resetCheckPayPW", appID, certAliasName, null);
            monitorMessage.tail(200, null, null);

            jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim();

            Map<String, Boolean> result = new HashMap<String, Boolean>();

            String string = null;
            try {
                if (isSM) {
                    Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
                    Preconditions.checkIsBase64Data(pubKeyPW);
                    byte[][] data = PKIHelper.parseSMWebData(pubKeyPW);
                    byte[] key = privateDecryptBytes(certAliasName, data[3]);
                    byte[] plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key,
                            data[1], data[2]);
                    string = digestPrivate(DigestAlgEnum.ALG_MD5, plain);
                } else {
                    if (isRSAOffLine(certAliasName, shaKey)) {
                        string = new String(AKSNativeCryptoService.privateKeyDecrypt(certAliasName,
                                DatatypeConverter.parseBase64Binary(pubKeyPW)));
                    } else {
                        List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID,
                                "rsa_05_001", shaKey);
                        if (privateKey != null && privateKey.size() == 2) {
                            String key = privateKey.get(0);
                            String keypair = privateKey.get(1);
                            byte[] bytes = AKSNativeCryptoService.decryptPW(key, keypair, pubKeyPW);
                            string = new String(bytes == null ? new byte[0] : bytes);
                        }
                    }
                }
            } catch (Exception e) {
                string = "";
            }
            for (String key : cond.keySet()) {
                if (string == null || "".equals(string)) {
                    result.put(key, false);
                    continue;
                }
                String value = cond.get(key);
                if(value == null || "".equals(value)){
                    result.put(key, false);
                } else {
                    String digest = digestPrivate(DigestAlgEnum.ALG_MD5,value.getBytes());
                    result.put(key, digest.equalsIgnoreCase(string));
                }
            }
            if (dbPW != null && !"".equals(dbPW) && cryptSalt != null && !"".equals(cryptSalt)) {
                try {
                    // 调用aks验证当前密码是否是原来的密码
                    String cryptPW = AKSNativeCryptoService.checkPWMD5("rsa_05_001", jdpin, string,
                            cryptSalt, dbPW);
                    result.put("history_pw", dbPW.equalsIgnoreCase(cryptPW));
                } catch (Exception e) {
                    result.put("history_pw", false);
                }
            } else {
                result.put("history_pw", false);
            }

            return result;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     *
     * 验证支付密码(安全键盘)
     *
     * @param encPW 安全键盘加密数据
     */
    @Deprecated
    public EncryptPWResponse checkPWForKeyboard(String bizPinUuid, String jdpin, String encPW, String dbPW,
                                                String cryptSalt, boolean isCheckOTP) throws KeyException {
        Preconditions.validate(bizPinUuid, jdpin, encPW, dbPW, cryptSalt);
        checkPermission();

        EncryptPWResponse response = new EncryptPWResponse();

        jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim();

        String sourcePwd, alias, content, needCheckEncPassword;
        String[] data;
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "checkPWForKeyboard", appID, null, null);
            monitorMessage.tail(200, null, null);

            try {
                data = KeyboardHelper.parseForKeyboard(encPW);
            } catch (KeyException e) {
                LOGGER.warn("AKS移动端安全键盘支付密码验证失败. ");
                response.setSuccess(false);
                return response;
            }
            alias = data[0];
            content = data[1];
            if (data[0] != null && data[0].length() != 0) {
                Preconditions.checkIsBase64Data(content);
                sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, ByteUtil.hexStringToBytes(
                        AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content)));
                needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "9");
                response = checkPWResponse(needCheckEncPassword, dbPW, null);
            } else {
                sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, content.getBytes());
                needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "9");
                response = checkPWResponse(needCheckEncPassword, dbPW, null);
            }
        } catch (KeyException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.warn("AKS移动端安全键盘支付密码验证失败. Exception:{}", e.getMessage());
            if("AKS9920219".equals(e.getCode())
                    || "AKS9932002".equals(e.getCode())
                    || "AKS9920353".equals(e.getCode())){
                response.setSuccess(true);
                response.setLogin(false);
                return response;
            }
            throw e;
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            LOGGER.error("AKS移动端安全键盘支付密码验证失败.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
                    AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
        } finally {
            report(monitorMessage);
        }
        return response;
    }

    /**
     *
     * 验证支付密码(原生或H5安全键盘)
     *
     * @param encPW 安全键盘加密数据
     */
    public EncryptPWResponse checkPWForGeneralKeyboard(String bizPinUuid, String jdpin, String encPW, String dbPW,
                                                String cryptSalt, boolean isCheckOTP)throws KeyException {
        Preconditions.validate(bizPinUuid, jdpin, encPW, dbPW, cryptSalt);
        checkPermission();

        EncryptPWResponse response = new EncryptPWResponse();

        jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim();

        String sourcePwd, alias, content, needCheckEncPassword;

        String pin;
        String[] data;
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "checkPWForGeneralKeyboard", appID, null, null);
            monitorMessage.tail(200, null, null);

            try {
                data = KeyboardHelper.parseForGeneralKeyboard(encPW);
            } catch (KeyException e) {
                LOGGER.warn("AKS移动端安全键盘(原生&H5)支付密码验证失败. ");
                response.setSuccess(false);
                return response;
            }
            if(data.length == 4){
                String aliasName = data[0];
                String pwd = data[1];
                String encPin = data[2];
                byte[] zpk = AKSNativeCryptoService.crypto(false, aliasName, ModeEnum.MODE_ECB,
                        PaddingEnum.PADDING_PKCS7, null, DatatypeConverter.parseBase64Binary(pwd));
                byte[] pinByte = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, zpk, null, ByteUtil.hexStringToBytes(encPin));
                pin = ByteUtil.binaryToHexString(pinByte).replaceAll("F", "");
                sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, pin.getBytes());
                needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "10");
                response = checkPWResponse(needCheckEncPassword, dbPW, null);
            } else {
                alias = data[0];
                content = data[1];
                if (data[0] != null && data[0].length() != 0) {
                    Preconditions.checkIsBase64Data(content);
                    if ("JS".equals(data[2])) {
                        byte[] plain;
                        if("APB_12_001".equals(alias)) {
                            byte[] envData = DatatypeConverter.parseBase64Binary(content);
                            byte[] encKey = ByteUtil.copy(envData, 0, 256);
                            byte[] encData = ByteUtil.copy(envData, 256, envData.length - 256);
                            byte[] aesKey = AKSNativeCryptoService.privateKeyDecrypt(alias, encKey);
                            plain = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB,
                                    PaddingEnum.PADDING_PKCS7, aesKey, null, encData);
                        }else {
                            // 解析国密js的aliasName进行不同的解析
                            byte[][] keyData = PKIHelper.parseSMKeyboardData(content);
                            // 根据aliasName进行不同的解密
                            byte[] key = privateDecryptBytes(alias, keyData[2]);
                            // sm4解密
                            plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key,keyData[0], keyData[1]);
                        }
                        sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5,
                                AKSNativeCryptoService.checkOTP(isCheckOTP, plain));
                        needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "9");
                        response = checkPWResponse(needCheckEncPassword, dbPW, null);
                    } else {
                        sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, ByteUtil.hexStringToBytes(
                                AKSNativeCryptoService.checkPWDForKeyboard(isCheckOTP, alias, content)));
                        needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "9");
                        response = checkPWResponse(needCheckEncPassword, dbPW, null);
                    }
                } else {
                    sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, content.getBytes());
                    needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "9");
                    response = checkPWResponse(needCheckEncPassword, dbPW, null);
                }
            }
        } catch (KeyException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            LOGGER.warn("AKS移动端安全键盘(原生&H5)支付密码验证失败. Exception:{}", e.getMessage());
            if("AKS9920219".equals(e.getCode())
                    || "AKS9932002".equals(e.getCode())
                    || "AKS9920353".equals(e.getCode())){
                response.setSuccess(true);
                response.setLogin(false);
                return response;
            }
            throw e;
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            LOGGER.error("AKS移动端安全键盘(原生&H5)支付密码验证失败.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
                    AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
        } finally {
            report(monitorMessage);
        }
        return response;
    }

    /**
     * 验证密码(支付密码)加解密AKS化
     * @param jdpin 账号
     * @param pubKeyPW 经公钥加密的密码，base64编码
     * @param dbPW 数据库保存的密文密码
     * @param shaKeyB64 RSA私钥查询所用的key
     * @param cryptSalt 密钥派生因子
     */
    public EncryptPWResponse checkPWAks(String certAliasName, String bizPinUuid, String jdpin, String pubKeyPW,
                                        String dbPW, String shaKeyB64, String cryptSalt, String behavior) throws KeyException {

        Preconditions.validate(certAliasName, bizPinUuid, jdpin, pubKeyPW, dbPW, cryptSalt);
        Preconditions.checkAliasName(certAliasName);
        boolean isSM = true;
        if (CryptUtil.getAlgByAliasName(certAliasName).equals(AlgEnum.ALG_RSA1024)) {
            isSM = false;
            Preconditions.validate(shaKeyB64);
        }
        checkPermission();

        jdpin = BCConvert.qj2bj(jdpin.toLowerCase()).trim();

        String encryptedPWB64, sourcePwd, needCheckEncPassword;
        MonitorMessage monitorMessage = new MonitorMessage();
        EncryptPWResponse response;

        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "checkPWAks", appID, certAliasName, null);
            monitorMessage.tail(200, null, null);
            if (isSM) {
                Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
                Preconditions.checkIsBase64Data(pubKeyPW);
                byte[][] data = PKIHelper.parseSMWebData(pubKeyPW);
                byte[] key = privateDecryptBytes(certAliasName, data[3]);
                byte[] plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key,
                        data[1], data[2]);
                sourcePwd = digestPrivate(DigestAlgEnum.ALG_MD5, plain);
                needCheckEncPassword = checkPWMD5ByAKS(bizPinUuid, jdpin, sourcePwd, dbPW, cryptSalt, "8");
                response = checkPWResponse(needCheckEncPassword, dbPW, null);
            } else {
                if (isRSAOffLine(certAliasName, shaKeyB64)) {
                    encryptedPWB64 = AKSNativeCryptoService.checkPWAks("rsa_05_001", certAliasName, jdpin,
                            pubKeyPW, cryptSalt, dbPW);
                    response = checkPWResponse(encryptedPWB64, dbPW, null);
                } else {
                    List<String> ret = cryptoDisService.checkPWAks(getTokenAndApiVersion(), appID, "rsa_05_001",
                            bizPinUuid, jdpin, pubKeyPW, dbPW, shaKeyB64, cryptSalt, behavior);
                    if (ret != null && ret.size() == 2) {
                        String securityLevel = ret.get(1);
                        response = checkPWResponse(ret.get(0), dbPW, securityLevel);
                    } else {
                        LOGGER.warn("AKS转降级离线处理 ... AKS支付密码验证.");
                        response = pwDegradeHandle(certAliasName);
                    }
                }
            }
        } catch (KeyException e) {
            if (!isSM && AKSConstant.errorcodes.contains(e.getCode())) {
                LOGGER.warn("AKS转被动离线处理 ... AKS支付密码验证. KeyException:{}", e.getMessage());
                setOffLineStatus();

                try {
                    List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID, "rsa_05_001",
                            shaKeyB64);
                    if (privateKey != null && privateKey.size() == 2) {
                        String sessionkey = privateKey.get(0);
                        String keypair = privateKey.get(1);
                        byte[] keyBytes = AKSNativeCryptoService.crypto(false, "rsa_04_001",
                                ModeEnum.MODE_ECB, PaddingEnum.PADDING_NOPADDING, null,
                                DatatypeConverter.parseBase64Binary(sessionkey));
                        byte[] keypairBytes = AKSNativeCryptoService.crypto(false, AlgEnum.ALG_AES256, ModeEnum.MODE_ECB,
                                PaddingEnum.PADDING_PKCS7, keyBytes, null, DatatypeConverter.parseBase64Binary(keypair));
                        encryptedPWB64 = AKSNativeCryptoService.checkPWAks_ex("rsa_05_001", keypairBytes, jdpin,
                                pubKeyPW, cryptSalt, dbPW);
                        response = checkPWResponse(encryptedPWB64, dbPW, null);
                    } else {
                        LOGGER.warn("AKS转降级离线处理 ... AKS支付密码验证.");
                        response = pwDegradeHandle(certAliasName);
                    }

                } catch (Exception e2) {
                    monitorMessage.tail(500, e2.getClass().getName(), e2.getMessage());
                    LOGGER.warn("AKS转降级离线处理 ... AKS支付密码验证. Exception:{}", e2.getMessage());
                    response = pwDegradeHandle(certAliasName);
                    return response;
                }
            } else {
                monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
                LOGGER.error("An KeyException occured when checkPWAks failed.", e);
                throw e;
            }
        } catch (Throwable t) {
            if (!isSM && isRpcException(t)) {
                monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
                LOGGER.warn("AKS转降级离线处理 ... AKS支付密码验证. RpcException:{}", t.getMessage());
                response = pwDegradeHandle(certAliasName);
            } else {
                monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
                LOGGER.error("An exception occured when checkPWAks failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_99999.getCode(),
                        AksExceptionEnum.AKS_99_99999.getDesc() + t + t.getMessage());
            }
        } finally {
            report(monitorMessage);
        }
        return response;
    }

    /**
     * 降级离线处理：切换为离线状态，返回验证失败并附带该证书的公钥信息
     */
    private EncryptPWResponse pwDegradeHandle(String certAliasName) {
        setOffLineStatus();
        EncryptPWResponse response = new EncryptPWResponse();
        JSON.JSONObject jsonObj = aksNativeGetPublicKey(certAliasName);
        response.setSuccess(false);
        response.setPubKey(jsonObj.getString("pubKey"));
        response.setShaKey(jsonObj.getString("shaKey"));
        return response;
    }

    /**
     * 重置支付密码AKS化
     *
     * @param bizPinUuid 业务号
     * @param jdpin      账号
     * @param pwHex      密码
     */
    public EncryptPWResponse resetPWMD5(String bizPinUuid, String jdpin, String pwHex) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "resetPWMD5", appID, "", lengthOf(pwHex));
            monitorMessage.tail(200, null, null);
            return _resetPWMD5(bizPinUuid, jdpin, pwHex, "rsa_04_001");
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 重置支付密码AKS化
     *
     * @param bizPinUuid 业务号
     * @param jdpin      账号
     * @param pwHex      密码
     */
    public EncryptPWResponse resetPWMD5ForSM(String bizPinUuid, String jdpin, String pwHex) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "resetPWMD5ForSM", appID, "", lengthOf(pwHex));
            monitorMessage.tail(200, null, null);
            return _resetPWMD5(bizPinUuid, jdpin, pwHex, "rsa_05_001");
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

}

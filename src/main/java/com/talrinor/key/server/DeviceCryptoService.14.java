package com.talrinor.key.server;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.DigestAlgEnum;
import com.talrinor.key.server.model.EncryptPWResponse;
import com.talrinor.key.server.model.Key;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.ByteUtil;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.PKIHelper;
import com.talrinor.key.server.util.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

    private void cryptoFile(boolean isEncrypt, String aliasName, String srcFilePath, String destFilePath,
        AlgEnum algEnum, ModeEnum modeEnum, PaddingEnum paddingEnum, byte[] iv) throws KeyException {
        if (srcFilePath == null || destFilePath == null || algEnum == null || modeEnum == null || paddingEnum == null) {
            throw new KeyException(AksExceptionEnum.AKS_99_00001.getCode(), AksExceptionEnum.AKS_99_00001.getDesc());
        }
        File srcFile = null;
        File destFile = null;
        if (!"AES128".equals(algEnum.getCode()) && !"AES192".equals(algEnum.getCode())
            && !"AES256".equals(algEnum.getCode()) && !"SM4".equals(algEnum.getCode())) {
            throw new KeyException(AksExceptionEnum.AKS_99_00082.getCode(), AksExceptionEnum.AKS_99_00082.getDesc());
        }
        if ("NoPadding".equals(paddingEnum.getCode())) {
            throw new KeyException(AksExceptionEnum.AKS_99_00083.getCode(), AksExceptionEnum.AKS_99_00083.getDesc());
        }
        srcFile = new File(srcFilePath);
        destFile = new File(destFilePath);
        if (!srcFile.exists() || !srcFile.canRead()) {
            throw new KeyException(AksExceptionEnum.AKS_99_00078.getCode(), AksExceptionEnum.AKS_99_00078.getDesc()
                + "srcFilePath = " + srcFilePath);
        }
        if (!destFile.exists()) {
            try {
                destFile.createNewFile();
            } catch (IOException e) {
                throw new KeyException(AksExceptionEnum.AKS_99_00079.getCode(), AksExceptionEnum.AKS_99_00079.getDesc()
                    + "destFilePath = " + destFilePath);
            }
        }
        if (!destFile.canWrite()) {
            throw new KeyException(AksExceptionEnum.AKS_99_00079.getCode(), AksExceptionEnum.AKS_99_00079.getDesc()
                + "destFilePath = " + destFilePath);
        }

        Preconditions.checkAliasName(aliasName);

        checkPermission();

        OutputStream out = null;
        CipherInputStream cis = null;
        try {
            Cipher cipher = PKIHelper.getCipherBC(algEnum, modeEnum, paddingEnum);
            InputStream is = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            if (isEncrypt) {
                java.security.Key fileKey = CryptUtil.generateKey(algEnum, CryptUtil.getKeyLength(algEnum));
                byte[] fileKeyEncrypt = encryptByVersion(aliasName, AKSConstant.DEFAULT_MODE_VERSION, CryptUtil.getPaddingByAliasName(aliasName),
                    fileKey.getEncoded());
                out.write(fileKeyEncrypt);
                if (ModeEnum.MODE_CBC.equals(modeEnum)) {
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                    cipher.init(Cipher.ENCRYPT_MODE, fileKey, ivParameterSpec);
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, fileKey);
                }
            } else {
                // the encrypted file key sits in front of the file content
                byte[] enkey = new byte[21 + CryptUtil.getEncryptedDataLength(aliasName, CryptUtil.getPaddingByAliasName(aliasName),
                    CryptUtil.getKeyLength(algEnum))];
                int n = is.read(enkey, 0, enkey.length);
                if (n < enkey.length) {
                    throw new KeyException(AksExceptionEnum.AKS_99_00080.getCode(), AksExceptionEnum.AKS_99_00080.getDesc());
                }
                byte[] key = decryptByVersion(aliasName, AKSConstant.DEFAULT_MODE, CryptUtil.getPaddingByAliasName(aliasName), null,
                    enkey);

                java.security.Key fileKey = new SecretKeySpec(key, CryptUtil.getAlgorithmString(algEnum));
                if (ModeEnum.MODE_CBC.equals(modeEnum)) {
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                    cipher.init(Cipher.DECRYPT_MODE, fileKey, ivParameterSpec);
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, fileKey);
                }
            }
            byte[] buffer = new byte[10 * 1024 * 1024];
            cis = new CipherInputStream(is, cipher);

            int length;
            while ((length = cis.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            LOGGER.error("An exception occurred when cryptoFile failed.", e);
            throw new KeyException(AksExceptionEnum.AKS_99_00081.getCode(), AksExceptionEnum.AKS_99_00081.getDesc() + e
                + e.getMessage());

        } finally {
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                    cis = null;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    out = null;
                }
            }
        }
    }

    /**
     * 防刷验证服务
     *
     * @param domain         域名
     * @param uri            相对url
     * @param uid            用户id
     * @param userIp         用户ip
     * @param signData       签名参数拼接
     * @param signature      签名值
     * @param nonce          一次性随机数
     * @param periodOfValidity 签名数据的有效时间范围
     * @param interval       时间间隔
     * @return antiRush活动防刷结果，降级时返回null
     */
    public String antiRush(String domain, String uri, String uid, String userIp, String signData, String signature,
        String nonce, int periodOfValidity, int interval) {
        Preconditions.validate(domain, uri, signData, signature, nonce);
        checkPermission();
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "antiRush", appID, null, signData.getBytes().length);
            String result = cryptoDisService.antiRush(getTokenAndApiVersion(), appID, domain, uri, uid, userIp, signData, signature, nonce,
                periodOfValidity, interval);
            monitorMessage.tail(200, null, result);
            return result;
        } catch (KeyException k) {
            monitorMessage.tail(500, k.getClass().getName(), k.getMessage());
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("活动防刷 降级处理 ... KeyException:{}", k.getMessage());
                return null;
            }
            throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc()
                + "KeyException:" + k.getMessage());
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            if (isRpcException(t)) {
                LOGGER.warn("活动防刷 降级处理. RpcException:{}", t.getMessage());
                return null;
            }
            LOGGER.error("An exception occured when antiRush failed.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc() + t + t.getMessage());
        } finally {
            report(monitorMessage);
        }
    }

    public String indexingWordByFPE(String srcData) {
        Preconditions.validate(srcData);
        checkPermission();
        StringBuilder stringBuilder = new StringBuilder();
        long handle = indexHandle.get(appID);
        if (handle <= 0) {
            throw new KeyException(AksExceptionEnum.AKS_99_00088.getCode(), AksExceptionEnum.AKS_99_00088.getDesc());
        }
        int size = -1;
        byte[] round = new byte[0];
        for (int i = 0; i < srcData.length(); i++) {
            byte[] chars = srcData.substring(i, i + 1).getBytes(Charset.forName("UTF-8"));
            if (chars.length == 1 || chars.length == 3) {
                if (size < 0) {
                    size = chars.length;
                    round = chars;
                } else {
                    if (size == chars.length) {
                        round = ByteUtil.joinBytes(round, chars);
                    } else {
                        String roundString = new String(AKSNativeCryptoService.ciphertextIndex(handle, round, size),
                            Charset.forName("UTF-8"));
                        stringBuilder.append(roundString);
                        size = chars.length;
                        round = chars;
                    }
                }
            } else {
                if (round.length != 0) {
                    String roundString = new String(AKSNativeCryptoService.ciphertextIndex(handle, round, size),
                        Charset.forName("UTF-8"));
                    stringBuilder.append(roundString);
                    size = -1;
                    round = new byte[0];
                }

                stringBuilder.append(new String(chars, Charset.forName("UTF-8")));
            }
        }

        if (round.length != 0) {
            String roundString = new String(AKSNativeCryptoService.ciphertextIndex(handle, round, size), Charset.forName("UTF-8"));
            stringBuilder.append(roundString);
        }

        return stringBuilder.toString();
    }

    /**
     * 获取用于防刷2的密钥
     *
     * @param certAliasName 证书别名
     * @return 证书国密公钥的小写十六进制形式
     * @throws KeyException AKS异常
     */
    public String antiRush2Key(String certAliasName) throws KeyException {
        String key = getSMPublicKeyByAlias(certAliasName);
        return DatatypeConverter.printHexBinary(DatatypeConverter.parseBase64Binary(key.substring(12))).toLowerCase();
    }

    /**
     * 根据密钥版本号和用户名获取防刷2数据
     *
     * @param certAliasName 证书别名
     * @param version       密钥版本号
     * @param name          用户名
     * @return 防刷2数据，降级时返回null
     * @throws KeyException AKS异常
     */
    public String antiRush2JS(String certAliasName, String version, String name) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.checkCertAliasName(certAliasName);
        checkPermission();
        try {
            return cryptoDisService.antiRush2JS(getTokenAndApiVersion(), appID, certAliasName, version, name);
        } catch (KeyException k) {
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("活动防刷2 降级处理 ... KeyException:{}", k.getMessage());
            } else {
                throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc()
                    + "KeyException:" + k.getMessage());
            }
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("活动防刷2 降级处理. RpcException:{}", t.getMessage());
            } else {
                LOGGER.error("An exception occured when antiRush2 failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc()
                    + t + t.getMessage());
            }
        }
        return null;
    }

    /**
     * 防刷验证服务2
     *
     * @param domain         域名
     * @param uri            相对url
     * @param uid            用户id
     * @param userIp         用户ip
     * @param signData       签名参数拼接
     * @param signature      签名值
     * @param nonce          一次性随机数
     * @param periodOfValidity 签名数据的有效时间范围
     * @param interval       时间间隔
     * @return antiRush2活动防刷结果，降级时返回null
     */
    public String antiRush2(String domain, String uri, String uid, String userIp, String signData, String signature,
        String nonce, int periodOfValidity, int interval) {
        Preconditions.validate(domain, uri, signData, signature, nonce);
        checkPermission();
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "antiRush2", appID, null, signData.getBytes().length);
            String result = cryptoDisService.antiRush2(getTokenAndApiVersion(), appID, domain, uri, uid, userIp, signData, signature,
                nonce, periodOfValidity, interval);
            monitorMessage.tail(200, null, result);
            return result;
        } catch (KeyException k) {
            monitorMessage.tail(500, k.getClass().getName(), k.getMessage());
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("活动防刷2 降级处理 ... KeyException:{}", k.getMessage());
                return null;
            }
            throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc()
                + "KeyException:" + k.getMessage());
        } catch (Throwable t) {
            monitorMessage.tail(500, t.getClass().getName(), t.getMessage());
            if (isRpcException(t)) {
                LOGGER.warn("活动防刷2 降级处理. RpcException:{}", t.getMessage());
                return null;
            }
            LOGGER.error("An exception occured when antiRush2 failed.", t);
            throw new KeyException(AksExceptionEnum.AKS_99_00085.getCode(), AksExceptionEnum.AKS_99_00085.getDesc() + t + t.getMessage());
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 从密文中获取加密密钥的别名
     *
     * @param ciphertext 密文
     * @return 加密密钥的别名
     */
    public String getKeyAliasFromCipherText(String ciphertext) {
        Preconditions.validate(ciphertext);
        Preconditions.checkIsBase64Data(ciphertext);
        try {
            if (isOnLine()) {
                return cryptoDisService.getKeyAliasFromCipherText(getTokenAndApiVersion(), appID, ciphertext);
            }
        } catch (KeyException k) {
            if (AKSConstant.errorcodes.contains(k.getCode())) {
                LOGGER.warn("获取密文数据加密的秘钥别名 降级处理 ... KeyException:{}", k.getMessage());
                setOffLineStatus();
            } else {
                throw k;
            }
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("获取密文数据加密的秘钥别名 降级处理. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when getKeyAliasFromCipherText failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00091.getCode(), AksExceptionEnum.AKS_99_00091.getDesc() + t
                    + t.getMessage());
            }
        }
        return AKSNativeCryptoService.ciphertextKeyAlias(ciphertext);
    }

    /**
     * 使用证书别名重置用户密码
     *
     * @param certAliasName 证书别名
     * @param aksWebData    国密加密的web数据，SM4_CBC/PKCS5加密的密码及SM2加密的SM4密钥
     * @return 加密后的密码和盐
     * @throws KeyException AKS异常
     */
    public EncryptPWResponse resetUserPwdForSM(String certAliasName, String aksWebData) {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "resetUserPwdForSM", appID, certAliasName, lengthOf(aksWebData));
            monitorMessage.tail(200, null, null);
            EncryptPWResponse response = new EncryptPWResponse();
            Preconditions.validate(certAliasName, aksWebData);
            Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
            Preconditions.checkIsBase64Data(aksWebData);
            checkPermission();
            byte[][] data = PKIHelper.parseSMWebData(aksWebData);
            byte[] key = privateDecryptBytes(certAliasName, data[3]);
            byte[] plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, data[1], data[2]);
            byte[] salt = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            String enSalt = DatatypeConverter.printBase64Binary(encryptBytesByVersion("rsa_05_001", AKSConstant.DEFAULT_MODE_VERSION,
                CryptUtil.getPaddingByAliasName("rsa_05_001"), salt));
            byte[] keys = digestByte(DigestAlgEnum.ALG_SM3, ByteUtil.joinBytes(plain, salt));
            String pw = DatatypeConverter.printBase64Binary(encryptBytesByVersion("rsa_05_001", AKSConstant.DEFAULT_MODE_VERSION,
                CryptUtil.getPaddingByAliasName("rsa_05_001"), keys));
            response.setSuccess(true);
            response.setCryptPW(pw);
            response.setCryptSalt(enSalt);
            return response;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * 校验国密加密的用户密码
     *
     * @param certAliasName 证书别名
     * @param aksWebData    国密加密的web数据，SM4_CBC/PKCS5加密的密码及SM2加密的SM4密钥
     * @param dbPW          库中保存的加密密码，兼容历史密码
     * @param cryptSalt     加密的盐
     * @return 登录密码是否一致
     */
    public EncryptPWResponse verifyUserPwdForSM(String certAliasName, String aksWebData, String dbPW, String cryptSalt)
        throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head(DeviceCryptoService.class.getName(), "verifyUserPwdForSM", appID, certAliasName, lengthOf(aksWebData));
            monitorMessage.tail(200, null, null);
            EncryptPWResponse response = new EncryptPWResponse();
            Preconditions.validate(certAliasName, aksWebData, dbPW, cryptSalt);
            Preconditions.checkAliasName(certAliasName, AlgEnum.ALG_SM2);
            Preconditions.checkIsBase64Data(aksWebData, dbPW, cryptSalt);
            checkPermission();
            byte[][] data = PKIHelper.parseSMWebData(aksWebData);
            byte[] key = privateDecryptBytes(certAliasName, data[3]);
            byte[] plain = crypto(false, AlgEnum.ALG_SM4, ModeEnum.MODE_CBC, PaddingEnum.PADDING_PKCS5, key, data[1], data[2]);
            if (getKeyAliasFromCipherText(cryptSalt) == null) {
                return verifyUserPwdForHistory(plain, dbPW, cryptSalt);
            }
            byte[] salt = decryptBytesByVersion("rsa_05_001", DatatypeConverter.parseBase64Binary(cryptSalt));
            byte[] pw = decryptBytesByVersion("rsa_05_001", DatatypeConverter.parseBase64Binary(dbPW));

            byte[] keys = digestByte(DigestAlgEnum.ALG_SM3, ByteUtil.joinBytes(plain, salt));
            response.setSuccess(true);
            response.setLogin(Arrays.equals(pw, keys));
            response.setCryptPW(dbPW);
            return response;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    private EncryptPWResponse verifyUserPwdForHistory(byte[] plain, String dbPW, String dbSalt) {
        byte[] SHA1 = digestByte(DigestAlgEnum.ALG_SHA1, plain);
        String SHA1_24 = DatatypeConverter.printBase64Binary(SHA1).substring(0, 24);
        byte[] salt = AKSNativeCryptoService.crypto(false, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null,
            DatatypeConverter.parseBase64Binary(dbSalt));
        byte[] keys = digestByte(DigestAlgEnum.ALG_SHA256, ByteUtil.joinBytes(SHA1_24.getBytes(), salt));
        byte[] pw = AKSNativeCryptoService.crypto(true, "rsa_04_001", ModeEnum.MODE_ECB, PaddingEnum.PADDING_PKCS7, null, keys);
        return checkPWResponse(DatatypeConverter.printBase64Binary(pw), dbPW, null);
    }

}

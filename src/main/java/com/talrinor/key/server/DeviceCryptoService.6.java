package com.talrinor.key.server;

import com.google.gson.JsonSyntaxException;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.CertCache;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;
import com.talrinor.key.server.model.SignPdfResponse;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.pdf.FileTypeVerify;
import com.talrinor.key.server.pdf.PDFSigner;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.CacheUtil;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.EncryptUtil;
import com.talrinor.key.server.util.JSON;
import com.talrinor.key.server.util.PKIHelper;
import com.talrinor.key.server.util.Preconditions;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

    /**
     * 验证用户密码
     * 
     * @param certAliasName
     *            must not be null.
     * @param cryptoPwdB64
     *            must not be null.
     * @param shaKeyB64
     *            must not be null.
     * @param salt
     *            must not be null.
     * @param shaUserPin
     *            must not be null.
     */
    @Deprecated
    public List<String> verifyUserPwd(String certAliasName, String cryptoPwdB64, String shaKeyB64, String salt,
            String shaUserPin, String ext) throws KeyException {
        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "verifyUserPwd", appID, certAliasName,
                    lengthOf(cryptoPwdB64));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(certAliasName, cryptoPwdB64, salt, shaUserPin);
            Preconditions.checkCertAliasName(certAliasName);

            if (cryptoPwdB64.startsWith("{")) {
                try {
                    JSON.JSONObject jsonobj = (JSON.JSONObject) JSON.parse(cryptoPwdB64);
                    cryptoPwdB64 = jsonobj.getString("data");
                    String version = jsonobj.getString("version");
                    if ("2".equals(version)) {
                        shaKeyB64 = jsonobj.getString("shakey");
                    }

                } catch (JsonSyntaxException e) {
                    LOGGER.error("An exception occured when verifyUserPwd failed.", e);
                }
            }
            Preconditions.validate(shaKeyB64);
            Preconditions.checkIsBase64Data(shaKeyB64);

            checkPermission();
            List<String> userPwdList = new ArrayList<String>();
            String userPwd = null;
            // 若当前是离线状态或降级离线
            if (isRSAOffLine(certAliasName, shaKeyB64)) {
                userPwd = AKSNativeCryptoService
                        .verifyPassword("rsa_04_001", certAliasName, cryptoPwdB64, salt);
                userPwdList.add("success");
                userPwdList.add(userPwd);
            } else {
                try {
                    userPwd = cryptoDisService.verifyUserPwd(getTokenAndApiVersion(), appID,
                            "rsa_04_001", shaUserPin, cryptoPwdB64, shaKeyB64, salt, ext);
                } catch (KeyException e) {
                    if (!AKSConstant.errorcodes.contains(e.getCode())) {
                        throw e;
                    }

                    LOGGER.warn("AKS转被动离线处理 ... 用户密码验证. KeyException:{}", e.getMessage());
                    setOffLineStatus();

                    try {
                        // 取得加密的会话密钥和密钥对，降级处理
                        List<String> privateKey = cryptoDisService.getRSAPrivateKey(getTokenAndApiVersion(), appID,
                                "rsa_04_001", shaKeyB64);

                        if (privateKey != null && privateKey.size() == 2) {
                            String sessionkey = privateKey.get(0);
                            String keypair = privateKey.get(1);

                            byte[] keyBytes = AKSNativeCryptoService.crypto(false,
                                    "rsa_04_001", ModeEnum.MODE_ECB,
                                    PaddingEnum.PADDING_NOPADDING, null,
                                    DatatypeConverter.parseBase64Binary(sessionkey));
                            byte[] keypairBytes = AKSNativeCryptoService.crypto(false,
                                    AlgEnum.ALG_AES256, ModeEnum.MODE_ECB,
                                    PaddingEnum.PADDING_PKCS7, keyBytes, null,
                                    DatatypeConverter.parseBase64Binary(keypair));
                            userPwd = AKSNativeCryptoService.verifyPassword_ex(
                                    "rsa_04_001", keypairBytes, cryptoPwdB64, salt);

                            userPwdList.add("success");
                            userPwdList.add(userPwd);
                        }
                    } catch (Exception e1) {
                        LOGGER.warn("AKS转降级离线处理 ... 用户密码验证. Exception:{}", e1.getMessage());
                    }

                } catch (Throwable t) {
                    // 调用服务发生异常，启动降级处理
                    if (isRpcException(t)) {
                        LOGGER.warn("AKS转降级离线处理 ... 用户密码验证. RpcException:{}", t.getMessage());
                    }
                }

                if (null == userPwd || "".equals(userPwd)) {
                    // 调用服务发生异常，返回的shakey为本地RSA公私钥证书中公钥的模
                    String nativePubKey = aksNativeGetPublicKeyN(certAliasName);
                    userPwdList.add("fail");
                    userPwdList.add(nativePubKey);
                    monitorMessage.setExceptionMessage("fail");
                } else {
                    userPwdList.add("success");
                    userPwdList.add(userPwd);
                }
            }

            return userPwdList;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    private boolean isRSAOffLine(String certAliasName, String shaKey) {
        String shaCertAliasName = EncryptUtil.getSHA256(certAliasName);

        return shaCertAliasName.equals(shaKey);
    }

    /**
     * 签名pdf
     * 
     * @param certAliasName
     * @param srcPdf
     * @param signPng
     * @param x
     *            签名坐标
     * @param y
     *            签名坐标
     * @param isAllSign
     *            是否所有页都签名
     * @param page
     *            签名页码
     */
    public SignPdfResponse signPdf(String certAliasName, byte[] srcPdf, byte[] signPng, float x, float y,
            boolean isAllSign, int page) {
        return signPdf(certAliasName, srcPdf, signPng, x, y, isAllSign, page, true);
    }

    /**
     * 签名pdf
     * 
     * @param certAliasName
     * @param srcPdf
     * @param signPng
     * @param x
     *            签名坐标
     * @param y
     *            签名坐标
     * @param isAllSign
     *            是否所有页都签名
     * @param page
     *            签名页码
     * @param requiredTimestamp
     *            是否需要加盖时间戳
     */
    public SignPdfResponse signPdf(String certAliasName, byte[] srcPdf, byte[] signPng, float x, float y,
            boolean isAllSign, int page, boolean requiredTimestamp) {
        // 1 check. 参数是否为null，png是否是png
        Preconditions.validate(certAliasName);
        Preconditions.validate(srcPdf, signPng);
        Preconditions.checkAliasName(certAliasName);

        // 1.2 检查权限
        checkPermission();

        if (!FileTypeVerify.isFileType(signPng, "png")) {
            throw new KeyException(AksExceptionEnum.AKS_99_00034.getCode(), AksExceptionEnum.AKS_99_00034.getDesc());
        }

        X509Certificate x509Certificate = null;
        String certB64 = getAndCheckCert(certAliasName);
        if (null != certB64) {
            x509Certificate = PKIHelper.parseCert(DatatypeConverter.parseBase64Binary(certB64));
        }

        if (null == x509Certificate) {
            throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(), AksExceptionEnum.AKS_99_00043.getDesc());
        }

        // 2 sign
        byte[] signPdf = PDFSigner.signPDF(srcPdf, signPng, certAliasName, x509Certificate, x, y, page,
                isAllSign, requiredTimestamp, tsaUrl, appID);

        long expireDate = x509Certificate.getNotBefore().getTime();

        LOGGER.debug("signPdf done.");

        return new SignPdfResponse(signPdf, expireDate);
    }

    /**
     * @param certAliasName
     * @param srcPdf
     * @param signPng
     * @param signKeyWord
     * @param isAllSign
     * @param page
     * @throws KeyException
     */
    public SignPdfResponse signPdf(String certAliasName, byte[] srcPdf, byte[] signPng, String signKeyWord,
            boolean isAllSign, int page) throws KeyException {
        return signPdf(certAliasName, srcPdf, signPng, signKeyWord, isAllSign, page, true);
    }

    /**
     * @param certAliasName
     * @param srcPdf
     * @param signPng
     * @param signKeyWord
     * @param isAllSign
     * @param page
     * @param requiredTimestamp
     * @throws KeyException
     */
    public SignPdfResponse signPdf(String certAliasName, byte[] srcPdf, byte[] signPng, String signKeyWord,
            boolean isAllSign, int page, boolean requiredTimestamp) throws KeyException {

        // 1 check. 参数是否为null，png是否是png
        Preconditions.validate(certAliasName, signKeyWord);
        Preconditions.validate(srcPdf, signPng);
        Preconditions.checkAliasName(certAliasName);

        // 1.2 检查权限
        checkPermission();

        if (!FileTypeVerify.isFileType(signPng, "png")) {

            throw new KeyException(AksExceptionEnum.AKS_99_00034.getCode(), AksExceptionEnum.AKS_99_00034.getDesc());
        }

        X509Certificate x509Certificate = null;
        String certB64 = getAndCheckCert(certAliasName);
        if (null != certB64) {
            x509Certificate = PKIHelper.parseCert(DatatypeConverter.parseBase64Binary(certB64));
        }

        if (null == x509Certificate) {
            LOGGER.warn("{} isn't found public key cert.", certAliasName);

            throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(), AksExceptionEnum.AKS_99_00043.getDesc());
        }

        // 2 sign
        byte[] signPdf = PDFSigner.signPDF(srcPdf, signPng, signKeyWord, certAliasName, x509Certificate,
                isAllSign, page, requiredTimestamp, tsaUrl, appID);

        long expireDate = x509Certificate.getNotBefore().getTime();

        LOGGER.debug("signPdf done.");

        return new SignPdfResponse(signPdf, expireDate);

    }

    public String exportCert(String certAliasName) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.checkAliasName(certAliasName);

        checkPermission();

        String cert = null;

        CertCache cache = CacheUtil.getInstance().getCertCache(appID, certAliasName);

        if (cache != null) {
            if (cache.getCert() != null) {
                if (!PKIHelper.certIsExpire(DatatypeConverter.parseBase64Binary(cache.getCert()))) {
                    return cache.getCert();
                }
            }
        }
        try {
            cert = cryptoDisService.exportCert(getTokenAndApiVersion(), appID, certAliasName);

            if (cert == null) {
                LOGGER.warn("{}证书过期，重新获取证书过期。", certAliasName);

                return (cache == null) ? cert : (cache.getCert() == null ? cert
                        : cache.getCert());
            }

            if (PKIHelper.certIsExpire(DatatypeConverter.parseBase64Binary(cert))) {
                LOGGER.warn("{}证书过期，重新获取证书过期。", certAliasName);

                return (cache == null) ? cert : (cache.getCert() == null ? cert
                        : cache.getCert());
            } else {
                CacheUtil.getInstance().updateCertCache(appID, certAliasName, cert);

                return cert;
            }

        } catch (Exception e) {
            LOGGER.warn("{}证书过期，重新获取时失败。 Exception: {}", certAliasName, e.getMessage());

            return (cache == null) ? null : cache.getCert();
        }
    }

    /**
     * Encrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymmString(String certAliasName, String certB64, String dataB64)
            throws KeyException {
        return encryptEvpWithSymmString(certAliasName, certB64, AKSConstant.DEFAULT_ALG, dataB64);
    }

    /**
     * Encrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param alg
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymmString(String certAliasName, String certB64, AlgEnum alg, String dataB64)
            throws KeyException {
        return encryptEvpWithSymmString(certAliasName, certB64, alg, AKSConstant.DEFAULT_MODE, null, dataB64);
    }

    /**
     * Encrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param alg
     * @param mode
     * @param iv
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymmString(String certAliasName, String certB64, AlgEnum alg, ModeEnum mode,
            byte[] iv, String dataB64) throws KeyException {
        return encryptEvpWithSymmString(certAliasName, certB64, alg, mode, AKSConstant.DEFAULT_PADDING, iv, dataB64);
    }

    /**
     * 对称加密数据信封
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param alg
     * @param mode
     * @param padding
     * @param iv
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymmString(String certAliasName, String certB64, AlgEnum alg, ModeEnum mode,
            PaddingEnum padding, byte[] iv, String dataB64) throws KeyException {
        Preconditions.validate(dataB64);
        Preconditions.checkIsBase64Data(certB64);

        byte[] data = DatatypeConverter.parseBase64Binary(dataB64);

        return encryptEvpWithSymm(certAliasName, certB64, alg, mode, padding, iv, data);
    }

    /**
     * Encrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param data
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymm(String certAliasName, String certB64, byte[] data) throws KeyException {
        return encryptEvpWithSymm(certAliasName, certB64, AKSConstant.DEFAULT_ALG, data);
    }

    /**
     * Encrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param certB64
     *            server public key cert. must not be null.
     * @param data
     *            must not be null.
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymm(String certAliasName, String certB64, AlgEnum alg, byte[] data)
            throws KeyException {
        return encryptEvpWithSymm(certAliasName, certB64, alg, AKSConstant.DEFAULT_MODE, null, data);
    }

    /**
     * Encrypts data using the specified algorithm (alg) in the requested mode.
     * 
     * @param alg
     * @param mode
     * @param iv
     * @param data
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymm(String certAliasName, String certB64, AlgEnum alg, ModeEnum mode, byte[] iv,
            byte[] data) throws KeyException {
        return encryptEvpWithSymm(certAliasName, certB64, alg, mode, AKSConstant.DEFAULT_PADDING, iv, data);
    }

    /**
     * @param alg
     * @param mode
     * @param padding
     * @param iv
     * @param data
     * @throws KeyException
     */
    public List<String> encryptEvpWithSymm(String certAliasName, String certB64, AlgEnum alg, ModeEnum mode,
            PaddingEnum padding, byte[] iv, byte[] data) throws KeyException {
        List<String> result = null;

        String tmp_aliasName = String.format("eee_%02d_001", CryptUtil.getAlg(alg));

        Preconditions.validate(certAliasName, certB64);
        Preconditions.validate(data);
        Preconditions.checkIsBase64Data(certB64);
        Preconditions.checkAliasName(certAliasName);
        Preconditions.validate(tmp_aliasName, mode, padding, iv);

        checkPermission();

        try {
            // 数据较大时走本地处理
            if (isOnLine() && data.length / 3 * 4 < 9984) {
                String ivB64 = "";
                if ((ModeEnum.MODE_CBC == mode) && (null != iv)) {
                    ivB64 = DatatypeConverter.printBase64Binary(iv);
                }

                result = cryptoDisService.encryptEvpWithSymm(getTokenAndApiVersion(), appID, certAliasName,
                        certB64, alg, mode, padding, ivB64, data);
            } else {
                result = aksNativeEncryptEvpWithSymm(certB64, alg, mode, padding, iv, data, false);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }

            LOGGER.warn("AKS转被动离线处理 ... 加密外带数据数字信封. KeyException:{}", k.getMessage());

            result = aksNativeEncryptEvpWithSymm(certB64, alg, mode, padding, iv, data, true);

        } catch (Throwable t) {
            if (!isRpcException(t)) {
                LOGGER.error("An exception occured when encrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00045.getCode(), AksExceptionEnum.AKS_99_00045.getDesc()
                        + t + t.getMessage());
            }

            LOGGER.warn("AKS转被动离线处理 ... 加密外带数据数字信封. RpcException:{}", t.getMessage());

            result = aksNativeEncryptEvpWithSymm(certB64, alg, mode, padding, iv, data, true);
        }

        return result;

    }

    private List<String> aksNativeEncryptEvpWithSymm(String certB64, AlgEnum alg, ModeEnum mode, PaddingEnum padding,
            byte[] iv, byte[] data, boolean isOffLineStatus) {
        if (isOffLineStatus) {
            setOffLineStatus();
        }

        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "aksNativeEncryptEvpWithSymm",
                    appID, null, data.length);
            monitorMessage.tail(200, null, null);

            return AKSNativeCryptoService.encryptEvpWithSymm(certB64, alg, mode, padding, iv, data, 1);

        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    /**
     * Decrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param evpB64
     *            must not be null.
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymmString(String certAliasName, String evpB64, String dataB64) throws KeyException {
        return decryptEvpWithSymmString(certAliasName, AKSConstant.DEFAULT_ALG, evpB64, dataB64);
    }

    /**
     * Decrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param evpB64
     *            must not be null.
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymmString(String certAliasName, AlgEnum alg, String evpB64, String dataB64)
            throws KeyException {
        return decryptEvpWithSymmString(certAliasName, alg, AKSConstant.DEFAULT_MODE, null, evpB64,
                dataB64);
    }

    /**
     * Decrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param mode
     * @param iv
     * @param evpB64
     *            must not be null.
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymmString(String certAliasName, AlgEnum alg, ModeEnum mode, byte[] iv,
            String evpB64, String dataB64) throws KeyException {
        return decryptEvpWithSymmString(certAliasName, alg, mode, AKSConstant.DEFAULT_PADDING, iv, evpB64,
                dataB64);
    }

    /**
     * 对称解密数据信封
     * 
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param mode
     * @param padding
     * @param iv
     * @param evpB64
     *            must not be null.
     * @param dataB64
     *            must not be null.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymmString(String certAliasName, AlgEnum alg, ModeEnum mode, PaddingEnum padding,
            byte[] iv, String evpB64, String dataB64) throws KeyException {
        Preconditions.validate(evpB64, dataB64);
        Preconditions.checkIsBase64Data(evpB64, dataB64);

        byte[] evp = DatatypeConverter.parseBase64Binary(evpB64);
        byte[] data = DatatypeConverter.parseBase64Binary(dataB64);

        return decryptEvpWithSymm(certAliasName, alg, mode, padding, iv, evp, data);
    }

    /**
     * Decrypts data using the AES algorithm.
     * 
     * @param certAliasName
     *            must not be null.
     * @param evp
     * @param data
     * @return byte array data.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymm(String certAliasName, byte[] evp, byte[] data) throws KeyException {
        return decryptEvpWithSymm(certAliasName, AKSConstant.DEFAULT_ALG, evp, data);
    }

    /**
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param evp
     * @param data
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymm(String certAliasName, AlgEnum alg, byte[] evp, byte[] data)
            throws KeyException {
        return decryptEvpWithSymm(certAliasName, alg, AKSConstant.DEFAULT_MODE, null, evp, data);
    }

    /**
     * 
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param mode
     * @param iv
     * @param evp
     * @param data
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymm(String certAliasName, AlgEnum alg, ModeEnum mode, byte[] iv, byte[] evp,
            byte[] data) throws KeyException {
        return decryptEvpWithSymm(certAliasName, alg, mode, AKSConstant.DEFAULT_PADDING, iv, evp, data);
    }

    /**
     * 
     * @param certAliasName
     *            must not be null.
     * @param alg
     * @param mode
     * @param padding
     * @param iv
     * @param evp
     * @param data
     * @return byte array data.
     * @throws KeyException
     */
    public byte[] decryptEvpWithSymm(String certAliasName, AlgEnum alg, ModeEnum mode, PaddingEnum padding,
            byte[] iv, byte[] evp, byte[] data) throws KeyException {
        byte[] result = null;

        String tmp_aliasName = String.format("eee_%02d_001", CryptUtil.getAlg(alg));

        Preconditions.validate(certAliasName);
        Preconditions.validate(evp, data);
        Preconditions.checkAliasName(certAliasName);
        Preconditions.validate(tmp_aliasName, mode, padding, iv);

        checkPermission();

        try {
            // 数据较大时走本地处理
            if (isOnLine() && data.length / 3 * 4 < 9984) {
                String ivB64 = "";
                if ((ModeEnum.MODE_CBC == mode) && (null != iv)) {
                    ivB64 = DatatypeConverter.printBase64Binary(iv);
                }

                result = cryptoDisService.decryptEvpWithSymm(getTokenAndApiVersion(), appID, certAliasName,
                        alg, mode, padding, ivB64, evp, data);
            } else {
                result = aksNativeDecryptEvpWithSymm(certAliasName, alg, mode, padding, iv, evp, data, false);
            }

        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }

            LOGGER.warn("AKS转被动离线处理 ... 解密外带数据数字信封. KeyException:{}", k.getMessage());

            result = aksNativeDecryptEvpWithSymm(certAliasName, alg, mode, padding, iv, evp, data, true);

        } catch (Throwable t) {
            if (!isRpcException(t)) {
                LOGGER.error("An exception occured when encrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00046.getCode(), AksExceptionEnum.AKS_99_00046.getDesc()
                        + t + t.getMessage());
            }

            LOGGER.warn("AKS转被动离线处理 ... 解密外带数据数字信封. RpcException:{}", t.getMessage());

            result = aksNativeDecryptEvpWithSymm(certAliasName, alg, mode, padding, iv, evp, data, true);
        }

        return result;
    }

    private byte[] aksNativeDecryptEvpWithSymm(String certAliasName, AlgEnum alg, ModeEnum mode,
            PaddingEnum padding, byte[] iv, byte[] evp, byte[] data, boolean isOffLineStatus) {
        if (isOffLineStatus) {
            setOffLineStatus();
        }

        MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "aksNativeDecryptEvpWithSymm",
                    appID, certAliasName, data.length);
            monitorMessage.tail(200, null, null);

            return AKSNativeCryptoService.decryptEvpWithSymm(certAliasName, alg, mode, padding, iv, evp,
                    data);

        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }
}

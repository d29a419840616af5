package com.talrinor.key.server;
import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.jni.AKSNativeCryptoService;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.monitor2.MonitorMessage;
import com.talrinor.key.server.util.AKSCertInfo;
import com.talrinor.key.server.util.AKSConstant;
import com.talrinor.key.server.util.AKSP7Object;
import com.talrinor.key.server.util.CryptUtil;
import com.talrinor.key.server.util.DatatypeConverter;
import com.talrinor.key.server.util.Preconditions;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCryptoService extends CryptoServiceBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceCryptoService.class);

    private String indexingWithAppIdPrivate(String appId, byte[] srcData) {
        Preconditions.validate(srcData);
        try {
            if (isOnLine() && (srcData.length / 3 * 4) < 9984) {
                return cryptoDisService.indexing(getTokenAndApiVersion(), appId, srcData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... 计算索引. KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 计算索引. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when indexing failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00074.getCode(), AksExceptionEnum.AKS_99_00074.getDesc() + t + t.getMessage());
            }
        }
        return AKSNativeCryptoService.createIndex(appId, srcData);
    }

    public AKSP7Object decryptSignedEnvelop(String certAliasName, String envelop) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "decryptSignedEnvelop", appID, certAliasName, lengthOf(envelop));
            monitorMessage.tail(200, null, null);

            AKSP7Object result = new AKSP7Object();
            List<byte[]> listResult = this.decryptSignedEnvelopPrivate(certAliasName, envelop);
            if (null != listResult && listResult.size() > 1) {
                List<AKSCertInfo> certInfos = new ArrayList<AKSCertInfo>();
                for (int i = 0; i < listResult.size(); i++) {
                    if (i == 0) {
                        result.setDataB64(DatatypeConverter.printBase64Binary(listResult.get(i)));
                    } else {
                        AKSCertInfo certInfo = getCertInfo(listResult.get(i));
                        certInfos.add(certInfo);
                    }
                }
                result.setCertInfos(certInfos);
            }
            return result;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    public List<byte[]> deP7envelop(String certAliasName, String envelop) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "deP7envelop", appID, certAliasName, lengthOf(envelop));
            monitorMessage.tail(200, null, null);
            return this.decryptSignedEnvelopPrivate(certAliasName, envelop);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    private List<byte[]> decryptSignedEnvelopPrivate(String certAliasName, String envelop) throws KeyException {
        Preconditions.validate(certAliasName, envelop);
        Preconditions.checkIsBase64Data(envelop);
        Preconditions.checkCertAliasName(certAliasName);
        this.checkPermission();
        try {
            if (isOnLine() && envelop.length() < 9984) {
                return cryptoDisService.deP7envelop(getTokenAndApiVersion(), appID, certAliasName, envelop);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... 解密签名的数字信封. KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 解密签名的数字信封. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when deP7envelop failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00029.getCode(), AksExceptionEnum.AKS_99_00029.getDesc() + t + t.getMessage());
            }
        }
        return AKSNativeCryptoService.decryptSignedEnvelop(certAliasName, envelop);
    }

    public String GMT_encryptSignedEnvelop(String certAliasName, byte[] cert, byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "GMT_encryptSignedEnvelop", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(certAliasName);
            Preconditions.validate(cert, srcData);
            Preconditions.checkCertAliasName(certAliasName);
            this.checkPermission();
            try {
                if (isOnLine() && (srcData.length / 3 * 4) < 9984) {
                    return cryptoDisService.encryptSignedEnvelop(getTokenAndApiVersion(), appID, certAliasName + "|3", cert, srcData);
                }
            } catch (KeyException e) {
                if (!AKSConstant.errorcodes.contains(e.getCode())) {
                    throw e;
                }
                LOGGER.warn("AKS转被动离线处理 ... GMT加密签名数字信封. KeyException:{}", e.getMessage());
                setOffLineStatus();
            } catch (Throwable t) {
                if (isRpcException(t)) {
                    LOGGER.warn("AKS转被动离线处理 ... GMT加密签名数字信封. RpcException:{}", t.getMessage());
                    setOffLineStatus();
                } else {
                    LOGGER.error("An exception occured when encryptSignedEnvelop failed.", t);
                    throw new KeyException(AksExceptionEnum.AKS_99_00041.getCode(),
                            AksExceptionEnum.AKS_99_00041.getDesc() + t + t.getMessage());
                }
            }
            String recipCertB64 = this.getCertInfo(cert).getCertB64();
            String signedCertB64 = this.getAndCheckCert(certAliasName);
            if (signedCertB64 == null) {
                throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(),
                        AksExceptionEnum.AKS_99_00043.getDesc());
            }
            byte[] signedEnvelopBytes = AKSNativeCryptoService.encryptSignedEnvelop(certAliasName, recipCertB64, signedCertB64, srcData, 3);
            String b64String = DatatypeConverter.printBase64Binary(signedEnvelopBytes);
            return b64String;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    public String encryptSignedEnvelop(String certAliasName, byte[] cert, byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "encryptSignedEnvelop", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(certAliasName);
            Preconditions.validate(cert, srcData);
            Preconditions.checkCertAliasName(certAliasName);
            this.checkPermission();
            try {
                if (isOnLine() && (srcData.length / 3 * 4) < 9984) {
                    return cryptoDisService.encryptSignedEnvelop(getTokenAndApiVersion(), appID, certAliasName, cert, srcData);
                }
            } catch (KeyException e) {
                if (!AKSConstant.errorcodes.contains(e.getCode())) {
                    throw e;
                }
                LOGGER.warn("AKS转被动离线处理 ... 加密签名数字信封. KeyException:{}", e.getMessage());
                setOffLineStatus();
            } catch (Throwable t) {
                if (isRpcException(t)) {
                    LOGGER.warn("AKS转被动离线处理 ... 加密签名数字信封. RpcException:{}", t.getMessage());
                    setOffLineStatus();
                } else {
                    LOGGER.error("An exception occured when encryptSignedEnvelop failed.", t);
                    throw new KeyException(AksExceptionEnum.AKS_99_00041.getCode(),
                            AksExceptionEnum.AKS_99_00041.getDesc() + t + t.getMessage());
                }
            }
            String recipCertB64 = this.getCertInfo(cert).getCertB64();
            String signedCertB64 = this.getAndCheckCert(certAliasName);
            if (signedCertB64 == null) {
                throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(),
                        AksExceptionEnum.AKS_99_00043.getDesc());
            }
            byte[] signedEnvelopBytes = AKSNativeCryptoService.encryptSignedEnvelop(certAliasName, recipCertB64, signedCertB64, srcData, 1);
            String b64String = DatatypeConverter.printBase64Binary(signedEnvelopBytes);
            return b64String;
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    public byte[] private_decrypt(String certAliasName, final byte[] envData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "private_decrypt", appID, certAliasName, lengthOf(envData));
            monitorMessage.tail(200, null, null);
            return privateDecryptBytes(certAliasName, envData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    private byte[] privateDecryptBytes(String certAliasName, final byte[] envData) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.validate(envData);
        Preconditions.checkCertAliasName(certAliasName);
        AlgEnum alg = CryptUtil.getAlgByAliasName(certAliasName);
        Preconditions.checkEncryptedData(alg, envData);
        checkPermission();
        try {
            if (isOnLine()) {
                return cryptoDisService.private_decrypt(getTokenAndApiVersion(), appID, certAliasName, envData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... 私钥解密. KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 私钥解密. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when private_decrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00016.getCode(), AksExceptionEnum.AKS_99_00016.getDesc() + t + t.getMessage());
            }
        }
        return AKSNativeCryptoService.privateKeyDecrypt(certAliasName, envData);
    }

    public byte[] public_encrypt(String certAliasName, final byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "public_encrypt", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return publicEncryptPrivate(certAliasName, new byte[0], srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    public byte[] public_encrypt(String certAliasName, byte[] publicKey_Cert, final byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "public_encrypt2", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return publicEncryptPrivate(certAliasName, publicKey_Cert, srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    private byte[] publicEncryptPrivate(String certAliasName, byte[] publicKey_Cert, final byte[] srcData) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.validate(srcData);
        Preconditions.checkCertAliasName(certAliasName);
        if (publicKey_Cert == null || publicKey_Cert.length == 0) {
            AlgEnum _alg = CryptUtil.getAlgByAliasName(certAliasName);   // 仅在没有证书时按别名判断算法
            Preconditions.checkPlaintextAsymm(_alg, srcData);
        }

        checkPermission();
        try {
            // 验证证书是否过期
            if (null != publicKey_Cert && publicKey_Cert.length > 0) {
                AKSCertInfo certInfo = this.getCertInfo(publicKey_Cert);
                if (null != certInfo && certInfo.getCertResidualTime() < 0) {
                    LOGGER.error("cert has expired, {}", certInfo.getCertResidualTime());
                    throw new KeyException(AksExceptionEnum.AKS_99_00031.getCode(), AksExceptionEnum.AKS_99_00031.getDesc());
                }
            }
            if (isOnLine()) {
                return cryptoDisService.public_encrypt(getTokenAndApiVersion(), appID, certAliasName, publicKey_Cert, srcData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... 公钥加密. KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... 公钥加密. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when public_encrypt failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00017.getCode(), AksExceptionEnum.AKS_99_00017.getDesc() + t + t.getMessage());
            }
        }
        return AKSNativeCryptoService.publicKeyEncrypt(certAliasName, publicKey_Cert, srcData);
    }

    public byte[] p1_sign(String certAliasName, byte[] srcData) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "p1_sign", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);

            Preconditions.validate(certAliasName);
            Preconditions.validate(srcData);
            Preconditions.checkCertAliasName(certAliasName);
            this.checkPermission();
            try {
                if (isOnLine() && (srcData.length / 3 * 4) < 9984) {
                    return cryptoDisService.p1Sign(getTokenAndApiVersion(), appID, certAliasName, srcData);
                }
            } catch (KeyException k) {
                if (!AKSConstant.errorcodes.contains(k.getCode())) {
                    throw k;
                }
                LOGGER.warn("AKS转被动离线处理 ... P1签名. KeyException:{}", k.getMessage());
                setOffLineStatus();
            } catch (Throwable t) {
                if (isRpcException(t)) {
                    LOGGER.warn("AKS转被动离线处理 ... P1签名. RpcException:{}", t.getMessage());
                    setOffLineStatus();
                } else {
                    LOGGER.error("An exception occured when p1_sign failed.", t);
                    throw new KeyException(AksExceptionEnum.AKS_99_00020.getCode(), AksExceptionEnum.AKS_99_00020.getDesc() + t + t.getMessage());
                }
            }
            return AKSNativeCryptoService.p1Sign(certAliasName, srcData);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    public boolean p1_verify(String certAliasName, byte[] srcData, byte[] p1Data) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "p1_verify", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return p1VerifyPrivate(certAliasName, new byte[0], srcData, p1Data);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    public boolean p1_verify(String certAliasName, byte[] publicKey_Cert, byte[] srcData, byte[] p1Data) throws KeyException {
        final MonitorMessage monitorMessage = new MonitorMessage();
        try {
            monitorMessage.head("com.talrinor.key.server.DeviceCryptoService", "p1_verify2", appID, certAliasName, lengthOf(srcData));
            monitorMessage.tail(200, null, null);
            return p1VerifyPrivate(certAliasName, publicKey_Cert, srcData, p1Data);
        } catch (RuntimeException e) {
            monitorMessage.tail(500, e.getClass().getName(), e.getMessage());
            throw e;
        } finally {
            report(monitorMessage);
        }
    }

    private boolean p1VerifyPrivate(String certAliasName, byte[] publicKey_Cert, byte[] srcData, byte[] p1Data) throws KeyException {
        Preconditions.validate(certAliasName);
        Preconditions.validate(srcData, p1Data);
        Preconditions.checkCertAliasName(certAliasName);
        if (publicKey_Cert == null || publicKey_Cert.length == 0) {
            AlgEnum _alg = CryptUtil.getAlgByAliasName(certAliasName);   // 仅在没有证书时按别名判断算法
            Preconditions.checkEncryptedData(_alg, p1Data);
        }

        if (128 != p1Data.length && 256 != p1Data.length && 512 != p1Data.length
                && 68 != p1Data.length && 69 != p1Data.length && 70 != p1Data.length
                && 71 != p1Data.length && 72 != p1Data.length) {
            LOGGER.error("p1_verify验签数据的长度错误 {}", p1Data.length);
            throw new KeyException(AksExceptionEnum.AKS_99_00021.getCode(), AksExceptionEnum.AKS_99_00021.getDesc());
        }
        this.checkPermission();
        try {
            if (isOnLine()) {
                return cryptoDisService.p1Verify(getTokenAndApiVersion(), appID, certAliasName, publicKey_Cert, p1Data, srcData);
            }
        } catch (KeyException k) {
            if (!AKSConstant.errorcodes.contains(k.getCode())) {
                throw k;
            }
            LOGGER.warn("AKS转被动离线处理 ... P1验签. KeyException:{}", k.getMessage());
            setOffLineStatus();
        } catch (Throwable t) {
            if (isRpcException(t)) {
                LOGGER.warn("AKS转被动离线处理 ... P1验签. RpcException:{}", t.getMessage());
                setOffLineStatus();
            } else {
                LOGGER.error("An exception occured when p1_verify failed.", t);
                throw new KeyException(AksExceptionEnum.AKS_99_00030.getCode(),
                        AksExceptionEnum.AKS_99_00030.getDesc() + t + t.getMessage());
            }
        }
        String recipCertB64;
        if (publicKey_Cert == null || publicKey_Cert.length == 0) {
            recipCertB64 = this.getCert(certAliasName);
            if (recipCertB64 == null) {
                throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(),
                        AksExceptionEnum.AKS_99_00043.getDesc());
            }
        } else {
            recipCertB64 = this.getCertInfo(publicKey_Cert).getCertB64();
        }
        return AKSNativeCryptoService.p1Verify(DatatypeConverter.printBase64Binary(p1Data), recipCertB64, srcData);
    }
}

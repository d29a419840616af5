/*
 * Parses X.509 certificates and unpacks SM2/SM4 payloads. Certificate bytes in PEM, Base64 or
 * binary form go through certToInput into parseCert, which tries the default X.509 factory and
 * then the Bouncy Castle one; getCertInfo, certIsExpire and getPubKeyForSM2 all build on that
 * parsed certificate. parseSMWebData and parseSMKeyboardData cut a Base64 blob at fixed offsets
 * and rebuild its SM2 part as a DER sequence. The static block registers Bouncy Castle, which
 * parseCert and getCipherBC request by name, so it must run before them.
 */
package com.talrinor.key.server.util;

import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.model.AlgEnum;
import com.talrinor.key.server.model.ModeEnum;
import com.talrinor.key.server.model.PaddingEnum;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PKI相关
 */
public class PKIHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(PKIHelper.class);

    static {
        // Adds the provider only when absent, so loading this class after other code registered
        // Bouncy Castle adds no second copy.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * 获取证书信息
     *
     * @param cert 证书字节码
     * @return 证书信息
     * @throws KeyException
     */
    public static AKSCertInfo getCertInfo(byte[] cert) {

        // Null covers null input, a failed Base64 decode and certificates neither factory could
        // read, all reported with one error code.
        X509Certificate x509Cert = parseCert(cert);
        if (x509Cert == null) {
            throw new KeyException(AksExceptionEnum.AKS_99_00043.getCode(), AksExceptionEnum.AKS_99_00043.getDesc());
        }

        AKSCertInfo certInfo = new AKSCertInfo();
        Date currentTime = new Date();
        //证书base64编码
        try {
            // A re-encoding failure only leaves the Base64 field unset; the remaining fields are
            // still filled.
            certInfo.setCertB64(DatatypeConverter.printBase64Binary(x509Cert.getEncoded()));
        } catch (CertificateEncodingException e) {
            LOGGER.warn("getCertInfo CertificateEncodingException");
        }
        //证书主题
        certInfo.setCertDN(x509Cert.getSubjectDN().getName());
        //证书的序列号
        byte[] bsSN = x509Cert.getSerialNumber().toByteArray();
        // BigInteger.toByteArray is two's complement, so a serial with its top bit set gains a
        // leading zero byte, e.g. serial 0x80 gives "0080".
        String sn = ByteUtil.bytesToHexString(bsSN).toUpperCase();
        certInfo.setCertSN(sn);
        //签发者DN
        certInfo.setCertIDN(x509Cert.getIssuerDN().getName());
        //剩余时间(天)
        certInfo.setCertResidualTime(((x509Cert.getNotAfter().getTime() - currentTime.getTime()) / 1000L / 3600L / 24L));

        return certInfo;
    }

    /**
     * 把证书的字节码转换为证书对象
     *
     * @param cert 证书字节码
     * @return 证书
     */
    public static X509Certificate parseCert(byte[] cert) {
        ByteArrayInputStream in = certToInput(cert);
        if (in == null) return null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certFactory.generateCertificate(in);
        } catch (CertificateException e) {
            // 默认实现解析失败时，改用BC包解析
            try {
                in = certToInput(cert);
                // A fresh stream is built because the first factory may have consumed the first
                // one.
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
                return (X509Certificate) certFactory.generateCertificate(in);
            } catch (Exception e1) {
                // Any failure of the fallback, including a missing provider, ends as a null return
                // instead of an exception.
                LOGGER.warn("X509证书初始化失败, cert is {}", DatatypeConverter.printBase64Binary(cert));
                return null;
            }
        }
    }

    /**
     * 对证书resp的处理
     *
     * @param cert 证书字节码：PEM格式、base64编码或其他二进制格式
     * @return new ByteArrayInputStream(cert) or new ByteArrayInputStream(base64.decode(cert))
     */
    private static ByteArrayInputStream certToInput(byte[] cert) {
        if (cert == null) return null;
        try {
            ByteArrayInputStream in;
            String certStr = new String(cert, "UTF-8");
            // PEM text, whose armor lines must begin and end the data exactly, and any data
            // StringUtil.isBase64 rejects are passed on as raw bytes for the factory to parse;
            // everything else is Base64-decoded to DER first.
            if ((certStr.startsWith("-----BEGIN CERTIFICATE-----") && certStr.endsWith("-----END CERTIFICATE-----"))
                    || (certStr.startsWith("-----BEGIN X509 CERTIFICATE-----") && certStr.endsWith("-----END X509 CERTIFICATE-----"))
                    || !StringUtil.isBase64(cert)) {
                // PEM证书或非base64数据直接使用
                in = new ByteArrayInputStream(cert);
            } else {
                //默认走base64方式
                in = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(certStr));
            }
            return in;
        } catch (Exception e) {
            // Returning null here makes parseCert return null as well.
            LOGGER.warn("certToInputStream error, cert is {}", DatatypeConverter.printBase64Binary(cert));
            return null;
        }
    }

    /**
     * 证书是否过期(超过有效期)
     *
     * @param cert 证书字节码
     * @return true：过期或cert解析失败；false：有效期内的证书
     */
    public static boolean certIsExpire(byte[] cert) {
        X509Certificate x509Cert = parseCert(cert);
        return certIsExpire(x509Cert);
    }

    /**
     * 证书是否过期(超过有效期)
     *
     * @param x509Cert 证书
     * @return true：过期或证书为null；false：有效期内的证书
     */
    public static boolean certIsExpire(X509Certificate x509Cert) {
        if (x509Cert == null) return true;
        long expireTime = x509Cert.getNotAfter().getTime();
        long currentTime = new Date().getTime();
        // Only moments strictly after notAfter count as expired; notBefore is not checked, so a
        // certificate not yet valid gives false.
        return currentTime > expireTime;
    }

    /**
     * SM2算法下获取公钥
     *
     * @param alias 别名
     * @param cert  证书
     * @return base64字符串
     */
    public static String getPubKeyStringForSM2(String alias, byte[] cert) {
        byte[] pubKey = getPubKeyForSM2(cert);
        // Nine bytes cover the three header bytes plus the alias, so the buffer fits exactly when
        // the alias, with "_13_" removed, encodes to six bytes; a longer alias overflows the
        // buffer and a shorter one leaves zero bytes at the end.
        ByteBuffer byteBuffer = ByteBuffer.allocate(9 + pubKey.length);
        byteBuffer.put(new byte[]{0x01, 0x13, 0x00});
        byteBuffer.put(alias.replace("_13_", "").getBytes());
        byteBuffer.put(pubKey);
        return DatatypeConverter.printBase64Binary(byteBuffer.array());
    }

    /**
     * 获取SM2的公钥
     *
     * @param cert 证书字节码
     * @return 公钥
     */
    public static byte[] getPubKeyForSM2(byte[] cert) {
        try {
            X509Certificate x509Certificate = PKIHelper.parseCert(cert); // 解析证书
            InputStream inStream = new ByteArrayInputStream(x509Certificate.getPublicKey().getEncoded());
            ASN1InputStream asn1InputStream = new ASN1InputStream(inStream);
            // The encoded key is a SubjectPublicKeyInfo, a sequence of algorithm identifier and
            // bit string; element 1 is that bit string, whose octets are the encoded public key.
            ASN1Sequence asn1Sequence = (ASN1Sequence) asn1InputStream.readObject();
            DERBitString derBitString = (DERBitString) asn1Sequence.getObjectAt(1);
            return derBitString.getOctets();
        } catch (Exception e) {
            LOGGER.warn("getPubKeyForSM2 error, cert is {}", DatatypeConverter.printBase64Binary(cert));
            // Every failure, including a null certificate from parseCert, becomes this error code
            // with the cause text appended.
            throw new KeyException(AksExceptionEnum.AKS_99_00089.getCode(),
                    AksExceptionEnum.AKS_99_00089.getDesc() + e.toString() + e.getMessage());
        }
    }


    /**
     * 解析SM-手机web的data参数
     *
     * @param data base64([version][alias][C1][C3][C2][iv][SM4Cipher])
     * @return byte[4][]:<br/>
     * 0：alias<br/>
     * 1：iv<br/>
     * 2：SM4Cipher<br/>
     * 3：SM2Cipher的DERSequence<br/>
     * @throws KeyException
     */
    public static byte[][] parseSMWebData(String data) {
        try {
            byte[][] result = new byte[4][];
            byte[] cipherText = DatatypeConverter.parseBase64Binary(data);
            byte version = cipherText[0];
            // The minimum is 137 bytes: version, the 8 bytes through the alias, C1, C3, C2 and iv,
            // so the SM4 part may be empty. Empty data fails at index 0 instead, and the outer
            // catch also takes this KeyException and throws the same code again.
            if (version != (byte) 0x01 || cipherText.length < (1 + 8 + 64 + 32 + 16 + 16)) {
                LOGGER.warn("parseSMWebData error, data is {}", data);
                throw new KeyException(AksExceptionEnum.AKS_99_00057.getCode(), AksExceptionEnum.AKS_99_00057.getDesc() + data);
            }

            // Offsets: version at 0, bytes 1 and 2 skipped, alias 3 to 8, C1 9 to 72, C3 73 to
            // 104, C2 105 to 120, iv 121 to 136, SM4 cipher from 137 to the end.
            byte[] alias = new byte[6];
            System.arraycopy(cipherText, 3, alias, 0, alias.length);
            result[0] = alias;
            byte[] c1 = new byte[64];
            System.arraycopy(cipherText, 9, c1, 0, c1.length);
            byte[] c3 = new byte[32];
            System.arraycopy(cipherText, c1.length + 9, c3, 0, c3.length);
            byte[] c2 = new byte[16];
            System.arraycopy(cipherText, c1.length + c3.length + 9, c2, 0, c2.length);
            byte[] iv = new byte[16];
            System.arraycopy(cipherText, 1 + 8 + c1.length + c3.length + c2.length, iv, 0, iv.length);
            result[1] = iv;
            byte[] sm4 = new byte[cipherText.length - (1 + 8 + c1.length + c3.length + c2.length + iv.length)];
            System.arraycopy(cipherText, 1 + 8 + c1.length + c3.length + c2.length + iv.length, sm4, 0, sm4.length);
            result[2] = sm4;
            // C1 holds X then Y, 32 bytes each, read as unsigned so a high first bit does not make
            // the integer negative.
            BigInteger c1X = BigIntegers.fromUnsignedByteArray(c1, 0, 32);
            BigInteger c1Y = BigIntegers.fromUnsignedByteArray(c1, 32, 32);
            ASN1Integer asn1X = new ASN1Integer(c1X);
            ASN1Integer asn1Y = new ASN1Integer(c1Y);
            DEROctetString asn1C2 = new DEROctetString(c2);
            DEROctetString asn1C3 = new DEROctetString(c3);
            // Fields go in the order X, Y, C3, C2, the layout of the SM2 ciphertext structure.
            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(asn1X);
            vector.add(asn1Y);
            vector.add(asn1C3);
            vector.add(asn1C2);
            result[3] = new DERSequence(vector).getEncoded();

            return result;
        } catch (Exception e) {
            LOGGER.warn("parseSMWebData error, data is {}", data, e);
            // Index errors, Base64 failures and the check above all end here with the same code
            // and the input appended.
            throw new KeyException(AksExceptionEnum.AKS_99_00057.getCode(), AksExceptionEnum.AKS_99_00057.getDesc() + data);
        }
    }

    /**
     * 解析SM-安全键盘的data参数
     *
     * @param data base64([C1][C3][C2][iv][SM4Cipher])
     * @return byte[3][]:<br/>
     * 0：iv<br/>
     * 1：SM4Cipher<br/>
     * 2：SM2Cipher的DERSequence<br/>
     * @throws KeyException
     */
    public static byte[][] parseSMKeyboardData(String data) {
        try {
            byte[][] result = new byte[3][];
            byte[] cipherText = DatatypeConverter.parseBase64Binary(data);
            // Same layout as parseSMWebData minus the 9-byte prefix: minimum 128 bytes, C1 at 0,
            // C3 at 64, C2 at 96, iv at 112, SM4 cipher from 128 on, possibly empty.
            if (cipherText.length < (64 + 32 + 16 + 16)) {
                LOGGER.warn("parseSMKeyboardData error, data is {}", data);
                throw new KeyException(AksExceptionEnum.AKS_99_00090.getCode(), AksExceptionEnum.AKS_99_00090.getDesc() + data);
            }

            byte[] c1 = new byte[64];
            System.arraycopy(cipherText, 0, c1, 0, c1.length);
            byte[] c3 = new byte[32];
            System.arraycopy(cipherText, c1.length, c3, 0, c3.length);
            byte[] c2 = new byte[16];
            System.arraycopy(cipherText, c1.length + c3.length, c2, 0, c2.length);
            byte[] iv = new byte[16];
            System.arraycopy(cipherText, c1.length + c3.length + c2.length, iv, 0, iv.length);
            result[0] = iv;
            byte[] sm4 = new byte[cipherText.length - (c1.length + c3.length + c2.length + iv.length)];
            System.arraycopy(cipherText, c1.length + c3.length + c2.length + iv.length, sm4, 0, sm4.length);
            result[1] = sm4;
            BigInteger c1X = BigIntegers.fromUnsignedByteArray(c1, 0, 32);
            BigInteger c1Y = BigIntegers.fromUnsignedByteArray(c1, 32, 32);
            ASN1Integer asn1X = new ASN1Integer(c1X);
            ASN1Integer asn1Y = new ASN1Integer(c1Y);
            DEROctetString asn1C2 = new DEROctetString(c2);
            DEROctetString asn1C3 = new DEROctetString(c3);
            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(asn1X);
            vector.add(asn1Y);
            vector.add(asn1C3);
            vector.add(asn1C2);
            // Built as in parseSMWebData; only its place in the result differs, index 2 here
            // instead of 3.
            result[2] = new DERSequence(vector).getEncoded();

            return result;
        } catch (Exception e) {
            LOGGER.warn("parseSMKeyboardData error, data is {}", data, e);
            throw new KeyException(AksExceptionEnum.AKS_99_00090.getCode(), AksExceptionEnum.AKS_99_00090.getDesc() + data);
        }
    }

    /**
     * The transformation string comes from CryptUtil.getAlgorithmString and is always requested
     * from the Bouncy Castle provider registered in the static block.
     */
    public static Cipher getCipherBC(AlgEnum algEnum, ModeEnum modeEnum, PaddingEnum paddingEnum) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
        return Cipher.getInstance(CryptUtil.getAlgorithmString(algEnum, modeEnum, paddingEnum), BouncyCastleProvider.PROVIDER_NAME);
    }
}

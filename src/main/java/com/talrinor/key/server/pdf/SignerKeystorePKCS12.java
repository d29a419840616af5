/*
 * Parses a PKCS#12 (pfx) byte array with its password through a Bouncy Castle provider, then
 * caches the first alias's private key, certificate chain and certificate expiry for signing. The
 * constructor does all the parsing, so the getters only return cached values. Any load failure is
 * logged and rethrown as a KeyException with code AKS_99_00038.
 */
package com.talrinor.key.server.pdf;

import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * PKCS12证书
 *
 */

public class SignerKeystorePKCS12 implements SignerKeystore {

	private static final Logger LOGGER = LoggerFactory.getLogger(SignerKeystorePKCS12.class);

	/**
	 * Shared by all instances: created and added to Security on first construction, then reused.
	 */
	private static Provider provider = null;
	private KeyStore keystore = null;
	private String alias;
	private PrivateKey privateKey;
	private Certificate[] chain;
	private long expiredDate;

	/**
	 * 创建证书
	 * @param pfxBytes
	 *            pfx证书二进制
	 * @param pfxPwd
	 *            pfx证书密码
	 */
	private SignerKeystorePKCS12(byte[] pfxBytes, String pfxPwd) {
		try {
			if (provider == null) {
				provider = new BouncyCastleProvider();
				Security.addProvider(provider);
			}
			keystore = KeyStore.getInstance("pkcs12", provider);
			InputStream pfxIn = new ByteArrayInputStream(pfxBytes);
			keystore.load(pfxIn, pfxPwd.toCharArray());
			// Only the first alias is used; an empty store makes nextElement throw, which ends as
			// the KeyException.
			alias = keystore.aliases().nextElement();
			// The store password is reused as the key password.
			privateKey = (PrivateKey) keystore.getKey(alias, pfxPwd.toCharArray());
			chain = keystore.getCertificateChain(alias);
			X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
			// Kept as epoch milliseconds from this certificate's notAfter.
			expiredDate = cert.getNotAfter().getTime();
		} catch (Exception e) {
			LOGGER.error("SignerKeystorePKCS12() error.", e);
			throw new KeyException(AksExceptionEnum.AKS_99_00038.getCode(),
					AksExceptionEnum.AKS_99_00038.getDesc());
		}

	}

	/**
	 * 根据pfx证书及密码初始化证书
	 * @param pfxBytes pfx证书二进制
	 * @param pfxPwd pfx证书密码
	 */
	public static SignerKeystore getInstance(byte[] pfxBytes, String pfxPwd) {

		return new SignerKeystorePKCS12(pfxBytes, pfxPwd);

	}

	@Override
	public Certificate[] getChain() {

		return chain;

	}

	@Override
	public PrivateKey getPrivateKey() {

		return privateKey;

	}

	@Override
	public Provider getProvider() {

		return keystore.getProvider();

	}

	@Override
	public long getExpireDate() {

		return expiredDate;

	}

	@Override
	public boolean isExpired() {

		// 判断当前时间是否是证书的有效期内
		int compare = (new Date()).compareTo(new Date(expiredDate));

		// Expired only when now is strictly after notAfter; at exactly expiredDate compare is 0,
		// so still valid.
		return (compare > 0);
	}

}

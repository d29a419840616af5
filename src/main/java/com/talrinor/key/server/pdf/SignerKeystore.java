package com.talrinor.key.server.pdf;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;

/**
 * 印章证书接口
 */
public interface SignerKeystore {

	/**
	 * 获取印章私钥
	 */
	public PrivateKey getPrivateKey();

	/**
	 * 获取证书链
	 */
	public Certificate[] getChain();

	/**
	 * 获取加密服务
	 */
	public Provider getProvider();

	/**
	 * 获取证书过期时间(Unix毫秒数）
	 */
	public long getExpireDate();

	/**
	 * 是否过期
	 *
	 * @return true 过期，false没过期
	 */
	public boolean isExpired();

}

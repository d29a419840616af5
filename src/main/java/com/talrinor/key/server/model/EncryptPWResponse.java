package com.talrinor.key.server.model;

import java.io.Serializable;

/**
 * 类说明：密码类接口的返回结果
 */
public class EncryptPWResponse implements Serializable {

	private static final long serialVersionUID = 6120947735210298837L;
	/** 操作是否成功 */
	private boolean success;
	/** 密码是否匹配 */
	private boolean login;
	/** 加密后的密码 */
	private String cryptPW;
	/** 加密后的盐 */
	private String cryptSalt;
	/** 密码安全级别 */
	private String securityLevel;
	/** 公钥模 */
	private String pubKey;
	/** 别名的SHA256 */
	private String shaKey;
	/** 密码的SHA1(Base64) */
	private String sha1;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public String getCryptPW() {
		return cryptPW;
	}

	public void setCryptPW(String cryptPW) {
		this.cryptPW = cryptPW;
	}

	public String getCryptSalt() {
		return cryptSalt;
	}

	public void setCryptSalt(String cryptSalt) {
		this.cryptSalt = cryptSalt;
	}

	public String getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}

	public String getPubKey() {
		return pubKey;
	}

	public void setPubKey(String pubKey) {
		this.pubKey = pubKey;
	}

	public String getShaKey() {
		return shaKey;
	}

	public void setShaKey(String shaKey) {
		this.shaKey = shaKey;
	}

	public String getSha1() {
		return sha1;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}
}

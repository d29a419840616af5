/*
 * Holds the string parameters of a payment-code request as a Serializable bean. Every getter
 * except getType returns an empty string in place of null, so callers can read fields without null
 * checks. getWalletId/setWalletId and getJDPin/setJDPin share the single userId field, so
 * whichever setter runs last decides what both getters return.
 */
package com.talrinor.key.server.model;

import java.io.Serializable;

public class PayCode implements Serializable{

	/**
	 * Changing this value stops earlier serialized instances from deserializing into this class.
	 */
	private static final long serialVersionUID = -22492210078933507L;
	/**
	 * payCode参数对象
	 * */
	private String userId;//通用ID，钱包ID或者京东Pin
	private String status;//支付码状态【0：未签发，1：已签发】
	private String token;//token
	private String appID;//应用ID【1：手机钱包APP，2：银联快付通，10：客户端，11：框架】
	private String ip;//IP
	private String optcode;//终端操作码【0：初始状态，1：充值成功状态】
	private String codetype;//支付码类型   PayCodeTypeEnum
	private String isupdateseed;//是否更新支付码种子（0：不更新，1：更新）
	private String type;//是否需要做用户清理get：不需要做用户清理拿存储的支付码set：需要做用户清理
	private String apiVersion;//版本号，非必传


	/**钱包ID
	 * @return
	 */
	public String getWalletId() {
		return userId == null?EMPTY:userId;
	}


	/**
	 * As a non-static, non-transient field, EMPTY is part of the serialized form; getters return
	 * it in place of null fields.
	 */
	private String EMPTY = "";
	
	/**钱包ID
	 */
	public void setWalletId(String walletId) {
		this.userId = walletId;
	}
	
	/**京东pin
	 * @return
	 */
	public String getJDPin() {
		return userId == null?EMPTY:userId;
	}
	
	/**京东pin
	 */
	public void setJDPin(String jdPin) {
		// Overwrites the same userId that setWalletId writes; after setWalletId("a") then
		// setJDPin("b"), getWalletId() returns "b".
		this.userId = jdPin;
	}
	

	/**支付码状态【0：未签发，1：已签发】
	 * @return
	 */
	public String getPaycodeStatus() {
		return status == null?EMPTY:status;
	}
	

	/**支付码状态【0：未签发，1：已签发】
	 */
	public void setPaycodeStatus(String paycodeStatus) {
		status = paycodeStatus;
	}
	
	/**token
	 * @return
	 */
	public String getToken() {
		return token == null?EMPTY:token;
	}
	
	/**token
	 */
	public void setToken(String token) {
		this.token = token;
	}
	
	/**应用ID
	 * @return
	 */
	public String getAppID() {
		return appID == null?EMPTY:appID;
	}
	
	/**应用ID
	 */
	public void setAppID(String appID) {
		this.appID = appID;
	}

	/**IP
	 * @return
	 */
	public String getIp() {
		return ip == null?EMPTY:ip;
	}
	

	/**IP
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	/**终端操作码
	 * @return
	 */
	public String getOptcode() {
		return optcode == null?EMPTY:optcode;
	}
	

	/**终端操作码
	 */
	public void setOptcode(String optcode) {
		this.optcode = optcode;
	}
	
	/** @see PayCodeTypeEnum
	 * @return
	 */
	public String getPaycodeType() {
		return codetype == null?EMPTY:codetype;
	}
	

	/** @see PayCodeTypeEnum
	 */
	public void setPaycodeType(String codetype) {
		this.codetype = codetype;
	}
	
	/**是否更新支付码种子
	 * @return
	 */
	public String getUpdateSeed() {
		return isupdateseed == null?EMPTY:isupdateseed;
	}
	

	/**是否更新支付码种子
	 */
	public void setUpdateSeed(String updateSeed) {
		this.isupdateseed = updateSeed;
	}
	
	/**是否需要做用户清理
	 * @return
	 */
	public String getType() {
		// Unlike the other getters, this returns null when type was never set, so callers must
		// check for null.
		return type;
	}

	/**是否需要做用户清理
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**版本号
	 * @return
	 */
	public String getApiVersion() {
		return apiVersion == null ? EMPTY:apiVersion;
	}
	

	/**版本号
	 */
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}
	
}

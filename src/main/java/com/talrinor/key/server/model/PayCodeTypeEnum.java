/*
 * Numbers three pay code types from 1 to 3 and maps each number to a one-character type string.
 */
package com.talrinor.key.server.model;

public enum PayCodeTypeEnum {
	//类型：1：钱包ID，2：京东pin，3：银联
	PayCode_WalletID(1),
	PayCode_JDPIN(2),
	PayCode_ChinaUnion(3);

	private int len = 0;
	
	PayCodeTypeEnum(int len){
		setLen(len);
	}

	public int getLen() {
		return len;
	}

	private void setLen(int len) {
		this.len = len;
	}

	/**
	 * Switches on the stored number: 1 gives "1", 2 gives "P" and 3 gives "U". Any other value
	 * returns the initial empty string.
	 */
	public String getPayCodeType (){
		String type = "";
		switch (len) {
		case 1:
			type = "1";
			break;
		case 2:
			type = "P";
			break;
		case 3:
			type = "U";
			break;
		default:
			break;
		}
		return type;
	}
	
}

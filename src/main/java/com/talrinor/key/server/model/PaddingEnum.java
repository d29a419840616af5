/*
 * Lists four padding schemes. Each code is the scheme's standard name, such as PKCS5Padding or
 * NoPadding, and getEnum maps that name back to its constant.
 */
package com.talrinor.key.server.model;

/**
 * 
 * 类说明：填充方式枚举
 * 
 */
public enum PaddingEnum {
	
	PADDING_PKCS5("PKCS5Padding", "PKCS5Padding填充"),
	PADDING_PKCS7("PKCS7Padding", "PKCS7Padding填充"),
	PADDING_PKCS1("PKCS1Padding", "PKCS1Padding填充"),
	PADDING_NOPADDING("NoPadding", "NoPadding填充");
	
	private String code;
	private String desc;
	
	PaddingEnum(String code, String desc){
		this.code = code;
		this.desc = desc;
	}
	
	/**
	 * The code must match exactly, including case, so "pkcs7padding" throws
	 * IllegalArgumentException. Any string other than the four codes also throws.
	 */
	public static PaddingEnum getEnum(String code){  
		for(PaddingEnum type : PaddingEnum.values()){  
		  if(type.code.equals(code)){  
		    return type;  
		  }  
		}  
		throw new IllegalArgumentException("No enum code '" + code + "'. " + PaddingEnum.class);  
	}
	
	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

}

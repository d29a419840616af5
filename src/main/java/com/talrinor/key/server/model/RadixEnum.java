/*
 * Two text encodings keyed by radix code: "10" for decimal digit strings and "64" for base64
 * strings.
 */
package com.talrinor.key.server.model;

public enum RadixEnum {
	
	Radix_10("10", "10进制_数字字符串"),
	Radix_64("64", "64进制_base64字符串");
	
	private String code;
	private String desc;
	
	private RadixEnum(String code, String desc) { 
		this.code = code; 
		this.desc = desc; 
	} 
	
	/**
	 * Returns the constant whose code equals the argument exactly. For example, "16" matches
	 * nothing and throws IllegalArgumentException.
	 */
	public static RadixEnum getEnum(String code){  
		for(RadixEnum type : RadixEnum.values()){  
		  if(type.code.equals(code)){  
		    return type;  
		  }  
		}  
		throw new IllegalArgumentException("No enum code '" + code + "'. " + RadixEnum.class);  
	}
	
	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}
		
}

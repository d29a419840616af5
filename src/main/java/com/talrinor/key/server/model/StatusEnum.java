/*
 * Three review states, Apply, Review and Checked, each with a capitalized code and a description.
 * getEnum maps a code string back to its constant.
 */
package com.talrinor.key.server.model;

/**
 * 
 * 类说明：Apply(新申请),Review(审核中),Checked(已审核)
 * 
 */
public enum StatusEnum {
	
	STA_APPLY("Apply","新申请"),
	STA_REVIEW("Review","审核中"),
	STA_CHECKED("Checked","已审核");
	
	private String code;
	private String desc;
	
	StatusEnum(String code,String desc){
		this.code = code;
		this.desc = desc;
	}
	
	/**
	 * Matching is case-sensitive, so "apply" throws IllegalArgumentException. Only the three
	 * capitalized codes resolve.
	 */
	public static StatusEnum getEnum(String code){  
		for(StatusEnum type : StatusEnum.values()){  
		  if(type.code.equals(code)){  
		    return type;  
		  }  
		}  
		throw new IllegalArgumentException("No enum code '" + code + "'. " + StatusEnum.class);  
	}
	
	public String getCode() {
		return code;
	}
	public String getDesc() {
		return desc;
	}
	
}

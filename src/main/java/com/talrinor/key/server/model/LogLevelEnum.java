/*
 * Maps the lowercase level codes error, warning, info and debug to constants. Each constant
 * carries a code and a description, read through the getters.
 */
package com.talrinor.key.server.model;

/**
 * 日志级别枚举类
 * 
 */
public enum LogLevelEnum {
	
	ERROR("error", "错误日志级别"),
	WARNING("warning", "警告"),
	INFO("info", "info级别"),
	DEBUG("debug", "debug级别");
	
	
	/** 日志级别编号 */
	private String code;
	/** 日志级别描述 */
	private String desc;
	
	private LogLevelEnum(String code, String desc) { 
		this.code = code; 
		this.desc = desc; 
	} 
	
	/**
	 * Walks values() and compares each code exactly and case-sensitively. An unknown code throws
	 * IllegalArgumentException, and so does null, because equals(null) is false for every
	 * constant.
	 */
	public static LogLevelEnum getEnum(String code){  
		for(LogLevelEnum type : LogLevelEnum.values()){  
		  if(type.code.equals(code)){  
		    return type;  
		  }  
		}  
		throw new IllegalArgumentException("No enum code '" + code + "'. " + LogLevelEnum.class);  
	}
	
	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}
}

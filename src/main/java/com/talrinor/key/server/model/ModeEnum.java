/*
 * Names the two block cipher modes CBC and ECB by code string, each with a description. getEnum
 * turns a code back into its constant.
 */
package com.talrinor.key.server.model;

/**
 * 
 * 类说明：模式枚举类
 * 
 */
public enum ModeEnum {
	MODE_CBC("CBC", "CBC加密模式"),
	MODE_ECB("ECB", "ECB加密模式");
	
		/** 模式编号 */
		private String code;
		/** 模式描述 */
		private String desc;
		
		ModeEnum(String code, String desc){
			this.code = code;
			this.desc = desc;
		}
		
		/**
		 * The match is exact, so a lowercase "cbc" is not found and throws
		 * IllegalArgumentException instead of returning null.
		 */
		public static ModeEnum getEnum(String code){  
			for(ModeEnum type : ModeEnum.values()){  
			  if(type.code.equals(code)){  
			    return type;  
			  }  
			}  
			throw new IllegalArgumentException("No enum code '" + code + "'. " + ModeEnum.class);  
		}
		
		public String getCode() {
			return code;
		}

		public String getDesc() {
			return desc;
		}
}

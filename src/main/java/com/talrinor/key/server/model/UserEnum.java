/*
 * Four user roles with the codes superAdmin, admin, user_crypto and dev_crypto. USER_CRYPTO and
 * DEV_CRYPTO share the same description, so only the code tells them apart.
 */
package com.talrinor.key.server.model;

public enum UserEnum {

    SUPER_ADMIN("superAdmin","超级管理员"),
    ADMIN("admin","普通管理员"),
    USER_CRYPTO("user_crypto","加解密用户"),
    DEV_CRYPTO("dev_crypto","加解密用户");


    private String code;
    private String desc;

    UserEnum(String code, String desc){
        this.code = code;
        this.desc = desc;
    }

    /**
     * Matches the code exactly and throws IllegalArgumentException for unknown codes. DEV_CRYPTO
     * is the default user type in Session.
     */
    public static UserEnum getEnum(String code){  
		for(UserEnum type : UserEnum.values()){  
		  if(type.code.equals(code)){  
		    return type;  
		  }  
		}  
		throw new IllegalArgumentException("No enum code '" + code + "'. " + UserEnum.class);  
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}
}

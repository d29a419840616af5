/*
 * Collects the byte-array parts of a response into one shared map under the names errorcode, data
 * and sessioninfo. The array form of addParam checks the first element as an error code and either
 * records it or throws KeyException. It then stores each later element through the single-key
 * addParam. getParams returns that same live map.
 */
package com.talrinor.key.server.model;

import com.talrinor.key.server.exception.KeyException;
import com.talrinor.key.server.util.ByteUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SecureChannel implements Serializable{

	private static final long serialVersionUID = -3553549719248084392L;
	
	/**
	 * Elements are named by their position: the first is the error code, the second is data and
	 * the third is session info.
	 */
	private String[] keys = {"errorcode","data","sessioninfo"};
	
	private Map<String, byte[]> params = new HashMap<String, byte[]>();
	
	public Map<String, byte[]> addParam(byte[][] values) throws KeyException {
		String code;
		String msg;
		for (int i = 0; i < values.length; i++){
			byte[] value = values[i];
			if (i == 0) {
				
				int errorCode = ByteUtil.byteToInt(value);
				// Codes 0, 1001 and 1005 pass and are stored as decimal text bytes; for example,
				// 1001 becomes the bytes of "1001". Any other code throws with "AKS99" plus the
				// code, and the message is taken from the second element.
				if(errorCode == 0 || errorCode == 1001 || errorCode == 1005){
					addParam(keys[i], String.valueOf(errorCode).getBytes());
					continue;
				}else {
					code = String.valueOf(errorCode);
					msg = new String(values[1]);
					throw new KeyException("AKS99"+code,msg);
				}
			}

			addParam(keys[i], value);
		}
		
		return params;
	}
	
	public void addParam(String key , byte[] value) {
		
		params.put(key, value);
		
	}
	
	public Map<String, byte[]> getParams() {
		return params;
	}

	public long getCurrentTime() {
		
		return System.currentTimeMillis() / 1000;
		
	}

}

/*
 * Template for a payment step: run rejects a null or empty token with KeyException AKS_99_00003
 * before calling the subclass's doPay. KeyExceptions are logged and then rethrown.
 */
package com.talrinor.key.server.model;

import com.talrinor.key.server.exception.AksExceptionEnum;
import com.talrinor.key.server.exception.KeyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Paymark {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Paymark.class);

    public String run(String token) throws KeyException {

        try {

            if (isTokenMissing(token)) {
                LOGGER.warn("Do pay business has exception when token is null...");
                throw new KeyException(AksExceptionEnum.AKS_99_00003.getCode(), AksExceptionEnum.AKS_99_00003.getDesc());
            }
            return doPay();
        }catch (KeyException e){
            LOGGER.error(e.getCode(),e.getMessage(),e);
            throw e;
        }catch (Throwable e){
            // Other throwables are rethrown without logging.
            throw e;
        }
    }

    private boolean isTokenMissing(String token){
        if (token == null || token.isEmpty()){
            return true;
        }
        return false;
    }
    public abstract String doPay() throws KeyException;

}

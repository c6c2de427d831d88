package com.qualevik.identityx.rest.model.support;

/**
 * If stored by ordinal, reordering changes stored meaning; add new constants last.
 */
public enum OtpTransportTypeEnum {
	
	EMAIL,
	
	SMS,
	
	RETURN // Return in Response Body

}

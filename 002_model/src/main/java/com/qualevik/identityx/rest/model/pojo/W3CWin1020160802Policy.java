/*
 * Wraps one array of FIDOCryptoParameter, stored and returned by reference without copying or null
 * checks.
 */
package com.qualevik.identityx.rest.model.pojo;

public class W3CWin1020160802Policy {
	
	private FIDOCryptoParameter[] cryptoParameters;
	
	public FIDOCryptoParameter[] getCryptoParameters() {
		return cryptoParameters;
	}
	public void setCryptoParameters(FIDOCryptoParameter[] cryptoParameters) {
		this.cryptoParameters = cryptoParameters;
	}
}

/*
 * Groups the policy objects for one W3C configuration: a RegPolicyV1, an AuthPolicyV1 and a
 * deprecated W3CWin1020160802Policy. Each is an independent field; any may be null, or all may be
 * set together.
 */
package com.qualevik.identityx.rest.model.pojo;

import com.qualevik.identityx.rest.model.pojo.webauthn.v1.AuthPolicyV1;
import com.qualevik.identityx.rest.model.pojo.webauthn.v1.RegPolicyV1;

public class W3CPolicy {

	private W3CWin1020160802Policy w3cWin1020160802Policy;
	private RegPolicyV1 regPolicyV1;
	private AuthPolicyV1 authPolicyV1;
	
	
	public AuthPolicyV1 getAuthPolicyV1() {
		return authPolicyV1;
	}
	public void setAuthPolicyV1(AuthPolicyV1 authPolicyV1) {
		this.authPolicyV1 = authPolicyV1;
	}
	public RegPolicyV1 getRegPolicyV1() {
		return regPolicyV1;
	}
	public void setRegPolicyV1(RegPolicyV1 regPolicyV1) {
		this.regPolicyV1 = regPolicyV1;
	}
	
	@Deprecated
	public W3CWin1020160802Policy getW3cWin1020160802Policy() {
		return w3cWin1020160802Policy;
	}
	
	@Deprecated
	public void setW3cWin1020160802Policy(W3CWin1020160802Policy w3cWin1020160802Policy) {
		this.w3cWin1020160802Policy = w3cWin1020160802Policy;
	}

	
}

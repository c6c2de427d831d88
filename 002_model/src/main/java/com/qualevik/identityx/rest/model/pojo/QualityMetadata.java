/*
 * A HashMap from String keys to String values, adding no behavior of its own.
 */
package com.qualevik.identityx.rest.model.pojo;

import java.util.HashMap;

public class QualityMetadata extends HashMap<String, String> {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 945499963208001861L;

}

/*
 * Pairs a regular expression string with a tag as a plain bean, and the pattern is only stored as
 * text, never compiled or checked here.
 */
package com.qualevik.identityx.rest.model.pojo;

public class RegularExpression {
	private String regularExpression;
	private String tag;

	public RegularExpression() {
		super();
	}

	public RegularExpression(String regularExpression, String tag) {
		super();
		this.regularExpression = regularExpression;
		this.tag = tag;
	}

	/**
	 * The output includes Object's identity hashCode, because this class does not override
	 * hashCode.
	 */
	public String toString() {
		return getClass().getName() + "@" + hashCode() +
				"[regularExpression=" + regularExpression + ", tag=" + tag + "]";
	}

	public String getRegularExpression() {
		return regularExpression;
	}
	public void setRegularExpression(String regularExpression) {
		this.regularExpression = regularExpression;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
}

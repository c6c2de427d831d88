/*
 * Holds passcode rule settings as a mutable bean. It has six nullable Integer settings and three
 * arrays of RegularExpression objects, set either all at once through the full constructor or one
 * by one through setters. No method checks values or relates one setting to another, so ranges,
 * null handling and the meaning of each array are left to whatever code reads this object.
 */
package com.qualevik.identityx.rest.model.pojo;

public class PasscodeCriteria {
	
	/**
	 * Every numeric setting is a boxed Integer, so it can stay null; the no-arg constructor leaves
	 * all nine fields null.
	 */
	private Integer passcodeHistory;
	private Integer requiredSymbolCount;
	private Integer requiredUpperCaseCount;
	private Integer requiredLowerCaseCount;
	private Integer requiredDigitCount;
	private Integer characterVariety;
	/**
	 * The constructor and the setters keep these three arrays by reference, and the getters hand
	 * back that same array, so a caller's changes to its elements show up here.
	 */
	private RegularExpression[] disallowedRegExArray;
	private RegularExpression[] requiredRegExArray;
	private RegularExpression[] allowedRegExArray;
	
	public PasscodeCriteria() {
	}
	
	/**
	 * Assigns each argument to the field of the same name, in order; null is accepted for every
	 * one of them.
	 */
	public PasscodeCriteria(Integer passcodeHistory,
			Integer requiredSymbolCount, Integer requiredUpperCaseCount,
			Integer requiredLowerCaseCount, Integer requiredDigitCount,
			Integer characterVariety,
			RegularExpression[] disallowedRegExArray,
			RegularExpression[] requiredRegExArray,
			RegularExpression[] allowedRegExArray) {
		
		// Chains to the empty no-arg constructor, so it adds no work beyond normal field
		// initialisation.
		this();
		
		this.passcodeHistory = passcodeHistory;
		this.requiredSymbolCount = requiredSymbolCount;
		this.requiredUpperCaseCount = requiredUpperCaseCount;
		this.requiredLowerCaseCount = requiredLowerCaseCount;
		this.requiredDigitCount = requiredDigitCount;
		this.characterVariety = characterVariety;
		this.disallowedRegExArray = disallowedRegExArray;
		this.requiredRegExArray = requiredRegExArray;
		this.allowedRegExArray = allowedRegExArray;
	}
	
	@Override
	public String toString() {
		// Starts with the runtime class name and the result of hashCode, then lists every field as
		// name=value inside brackets.
		return this.getClass().getName()
				+ "@"
				+ this.hashCode()
				+ "[passcodeHistory=" + passcodeHistory + ", requiredSymbolCount="
				+ requiredSymbolCount + ", requiredUpperCaseCount="
				+ requiredUpperCaseCount + ", requiredLowerCaseCount="
				+ requiredLowerCaseCount + ", requiredDigitCount="
				+ requiredDigitCount + ", characterVariety=" + characterVariety
				+ ", disallowedRegExArray=" + disallowedRegExArray
				+ ", requiredRegExArray=" + requiredRegExArray
				+ ", allowedRegExArray=" + allowedRegExArray + "]";
	}

	public Integer getPasscodeHistory() {
		return passcodeHistory;
	}

	public void setPasscodeHistory(Integer passcodeHistory) {
		this.passcodeHistory = passcodeHistory;
	}

	public Integer getRequiredSymbolCount() {
		return requiredSymbolCount;
	}

	public void setRequiredSymbolCount(Integer requiredSymbolCount) {
		this.requiredSymbolCount = requiredSymbolCount;
	}

	public Integer getRequiredUpperCaseCount() {
		return requiredUpperCaseCount;
	}

	public void setRequiredUpperCaseCount(Integer requiredUpperCaseCount) {
		this.requiredUpperCaseCount = requiredUpperCaseCount;
	}

	public Integer getRequiredLowerCaseCount() {
		return requiredLowerCaseCount;
	}

	public void setRequiredLowerCaseCount(Integer requiredLowerCaseCount) {
		this.requiredLowerCaseCount = requiredLowerCaseCount;
	}

	public Integer getRequiredDigitCount() {
		return requiredDigitCount;
	}

	public void setRequiredDigitCount(Integer requiredDigitCount) {
		this.requiredDigitCount = requiredDigitCount;
	}

	public Integer getCharacterVariety() {
		return characterVariety;
	}

	public void setCharacterVariety(Integer characterVariety) {
		this.characterVariety = characterVariety;
	}

	public RegularExpression[] getDisallowedRegExArray() {
		return disallowedRegExArray;
	}

	public void setDisallowedRegExArray(RegularExpression[] disallowedRegExArray) {
		this.disallowedRegExArray = disallowedRegExArray;
	}

	public RegularExpression[] getRequiredRegExArray() {
		return requiredRegExArray;
	}

	public void setRequiredRegExArray(RegularExpression[] requiredRegExArray) {
		this.requiredRegExArray = requiredRegExArray;
	}

	public RegularExpression[] getAllowedRegExArray() {
		return allowedRegExArray;
	}

	public void setAllowedRegExArray(RegularExpression[] allowedRegExArray) {
		this.allowedRegExArray = allowedRegExArray;
	}

}

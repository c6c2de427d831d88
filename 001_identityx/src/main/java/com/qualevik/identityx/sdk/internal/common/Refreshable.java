package com.qualevik.identityx.sdk.internal.common;

/**
 * Interface indicating the class implements a method to facilitate a refresh of its content.
  */
public interface Refreshable {
	
	/**
	 * Implement and refresh the object. 
	 */
	void refresh();
	
	/**
	 * Select the object in the UI 
	 */
	void select();
	
	/**
	 * Get the number of items. 
	 */
	int getNumberOfItems();
}

/*
 * Plain bean of three numeric settings with matching getters and setters; the fields are
 * primitives, so unset values read as 0, and no method checks ranges.
 */
package com.qualevik.identityx.rest.model.pojo;

public class PatternAccuracyDescriptor {
	
	private long minComplexity;
	private int maxRetries;
	private int blockSlowdown;
	
	public long getMinComplexity() {
		return minComplexity;
	}
	public void setMinComplexity(long minComplexity) {
		this.minComplexity = minComplexity;
	}
	public int getMaxRetries() {
		return maxRetries;
	}
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	public int getBlockSlowdown() {
		return blockSlowdown;
	}
	public void setBlockSlowdown(int blockSlowdown) {
		this.blockSlowdown = blockSlowdown;
	}
	
}

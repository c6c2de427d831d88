/*
 * Holds four paging links, first, previous, next and last, for moving through a paged result, and
 * each link is a RestResource that stays null when not set.
 */
package com.qualevik.identityx.rest.model.pojo;

public class RestPaging {
	private RestResource first;
	private RestResource previous;
	private RestResource next;
	private RestResource last;

	/**
	 * All four links start null.
	 */
	public RestPaging() {
		super();
	}

	public RestResource getFirst() {
		return first;
	}
	public void setFirst(RestResource first) {
		this.first = first;
	}
	public RestResource getPrevious() {
		return previous;
	}
	public void setPrevious(RestResource previous) {
		this.previous = previous;
	}
	public RestResource getNext() {
		return next;
	}
	public void setNext(RestResource next) {
		this.next = next;
	}
	public RestResource getLast() {
		return last;
	}
	public void setLast(RestResource last) {
		this.last = last;
	}
}

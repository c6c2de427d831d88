/*
 * An interface that declares no methods, so any class can implement it.
 */
package com.qualevik.identityx.rest.model.def;

public interface IRestResource {
}

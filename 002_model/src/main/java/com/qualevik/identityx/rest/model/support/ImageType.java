/*
 * An enum that declares no constants, so values() gives an empty array.
 */
package com.qualevik.identityx.rest.model.support;

public enum ImageType {
}

/*
 * Empty class with no members or behavior.
 */
package com.qualevik.identityx.sdk;

public class IdxUtils {
}

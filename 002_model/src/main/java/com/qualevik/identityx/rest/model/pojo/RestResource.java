/*
 * Base bean for model resources, holding an href, an id and an allowed-permissions string;
 * toString gives the href when one is set.
 */
package com.qualevik.identityx.rest.model.pojo;

import com.qualevik.identityx.rest.model.def.IRestResource;

public class RestResource implements IRestResource {

    private String href;
    private String allowedPermissions;
    private String id;

    public RestResource() {

    }

    public RestResource(String href) {
        setHref(href);
    }

    public RestResource(String href, String allowedPermissions) {
        setHref(href);
        this.allowedPermissions = allowedPermissions;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Extract external ID from Href.
     *
     * @param href
     *            Href
     * @return Extracted external ID
     */
    public String getExternalId(String href) {

        // This method works on its parameter, not on this object's href field. For example,
        // "a/b/c" splits into three parts and returns "c". Because split drops trailing empty
        // strings, "a/b/" returns "b", and "/" splits into no parts, which the length check turns
        // into null.
        String id = null;

        if (href != null) {

            String[] parts = href.split("/");
            if (parts.length != 0) {
                id = parts[parts.length - 1];
            }
        }

        return id;

    }

    public String toString() {
        String result = null;
        if (href != null) {
            result = href;
        } else {
            // Without an href, toString falls back to Object's class-name-and-hash form.
            result = super.toString();
        }
        return result;
    }

    public String getAllowedPermissions() {
		return allowedPermissions;
	}

	public void setAllowedPermissions(String permissions) {
		this.allowedPermissions = permissions;
	}

}

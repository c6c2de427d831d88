/*
 * JUnit 4 checks of Permission's static conversions between bit flags and comma-joined names, its
 * toString, and PermissionSelector's constructor, setters and toString. Entity names follow bit
 * order, while operation names follow a fixed order of Permission's own; a full set prints "*" and
 * zero prints "". The selector tests keep the constructor, which refuses bad resources with
 * IllegalArgumentException, apart from toString, which refuses bad state built through setters
 * with IllegalStateException.
 */
package com.qualevik.identityx.rest.model.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PermissionTest {

    @Test
    public void entitiesFromFlagsJoinsNamesInBitOrder() {
        // The five flags are ORed in a scrambled order, but the names must come out in the order
        // of their bits.
        assertEquals("Application,AuthenticationRequest,Statistics,Enrollment,DataSample", Permission.entitiesFromFlags(
                Permission.DataSample | Permission.AuthenticationRequest | Permission.Enrollment | Permission.Application
                        | Permission.Statistics));
        // Any set covering All_Entities prints "*", even with an extra bit 1 << 23 beside it.
        assertEquals("*", Permission.entitiesFromFlags(Permission.All_Entities | 1 << 23));
        // No flags give an empty string, not "*".
        assertEquals("", Permission.entitiesFromFlags(0));
    }

    @Test
    public void operationFromFlagsListsNamesInItsOwnOrder() {
        // GET | CREATE still prints CREATE first, so the order comes from Permission and not from
        // the argument.
        assertEquals("CREATE,GET", Permission.operationFromFlags(Permission.GET | Permission.CREATE));
        // CREATE is a bit within ALL_OPERATIONS, so subtracting it just clears that bit and leaves
        // the other five names.
        assertEquals("DELETE,GET,UPDATE,BLOCK,UNBLOCK", Permission.operationFromFlags(Permission.ALL_OPERATIONS - Permission.CREATE));
        // All six operations print "*" instead of the list.
        assertEquals("*", Permission.operationFromFlags(Permission.ALL_OPERATIONS));
        assertEquals("", Permission.operationFromFlags(0));
    }

    @Test
    public void flagsFromOperationReversesOperationFromFlags() {
        // Every integer from 1 up to ALL_OPERATIONS must survive names-and-back, including the
        // full set printed as "*".
        for (int flags = 1; flags <= Permission.ALL_OPERATIONS; flags++) {
            assertEquals(flags, Permission.flagsFromOperation(Permission.operationFromFlags(flags)));
        }
        // Null and the unknown word "ALL" both give 0 instead of throwing, unlike the strings in
        // the next test.
        assertEquals(0, Permission.flagsFromOperation(null));
        assertEquals(0, Permission.flagsFromOperation("ALL"));
    }

    @Test
    public void flagsFromOperationRefusesLowerCaseAndSpaces() {
        // Lower case and a space after the comma are refused here, although setOperation at 331
        // accepts "CREATE, GET".
        for (String bad : new String[] {"create", "CREATE, GET"}) {
            try {
                Permission.flagsFromOperation(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void toStringJoinsEntityOperationAndSelector() {
        // A fresh Permission prints "*" for each of its three parts.
        assertEquals("*:*:*", new Permission().toString());
        Permission permission = new Permission();
        permission.setEntity("User");
        permission.setOperation("CREATE, GET");
        permission.setPermissionSelector(new PermissionSelector(new RestResource("http://host/tenants/42")));
        // The spaced operation list is printed without spaces. A full URL with scheme and host is
        // accepted, and its tenants segment and id 42 become __WithinTenant(42).
        assertEquals("User:CREATE,GET:__WithinTenant(42)", permission.toString());
    }

    /**
     * Expects the constructor to throw IllegalArgumentException with exactly this message; null
     * stands for an exception with no message.
     */
    private static void assertRefused(RestResource resource, String message) {
        try {
            new PermissionSelector(resource);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void selectorConstructorRefusesMissingShortAndOtherHrefs() {
        // Both a null resource and a resource without a href are refused with no message.
        assertRefused(null, null);
        assertRefused(new RestResource(), null);
        // A href without a leading slash is "Bad href", while a users href is refused as an entity
        // type that is not allowed.
        assertRefused(new RestResource("tenants/42"), "Bad href");
        assertRefused(new RestResource("/api/users/42"), "Entity type not allowed or bad href");
    }

    @Test
    public void selectorConstructorScopesWithinACopyOfTheHref() {
        // The id and the "GET" permission set on the source must not reach the selector's
        // resource.
        RestResource application = new RestResource("/api/applications/7", "GET");
        application.setId("7");
        PermissionSelector selector = new PermissionSelector(application);
        assertEquals("WITHIN", selector.getSelectorType());
        // The selector holds its own RestResource, so later changes to the argument do not reach
        // it.
        assertNotSame(application, selector.getResource());
        assertEquals("/api/applications/7", selector.getResource().getHref());
        assertNull(selector.getResource().getId());
        assertNull(selector.getResource().getAllowedPermissions());
        assertEquals("__WithinApplication(7)", selector.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void setSelectorTypeRefusesUnknownNames() {
        // Selector type names must match exactly; "within" in lower case is refused.
        new PermissionSelector().setSelectorType("within");
    }

    /**
     * Builds a selector through setters, which skip the constructor's href checks, so toString's
     * own checks can be tested; a null href means no resource.
     */
    private static PermissionSelector selector(String type, String href) {
        PermissionSelector selector = new PermissionSelector();
        selector.setSelectorType(type);
        selector.setResource(href == null ? null : new RestResource(href));
        return selector;
    }

    @Test
    public void selectorToStringPrintsPrefixAndScopedEntity() {
        // GENERIC prints "*" and ignores the resource, even one whose href is bad.
        assertEquals("*", selector("GENERIC", "bad").toString());
        // WITHIN_CURRENT_USER needs no resource and prints no parenthesised id.
        assertEquals("__WithinCurrentUser", selector("WITHIN_CURRENT_USER", null).toString());
        // The entity comes from the applications segment and the id from the last one; the leading
        // "/a" does not matter.
        assertEquals("__WithinCurrentInstanceApplication(9)", selector("WITHIN_CURRENT_INSTANCE", "/a/applications/9").toString());
    }

    @Test
    public void selectorToStringRefusesWithinWithoutResourceAndBadHrefs() {
        // WITHIN with no resource, a bad href given to WITHIN_CURRENT_USER, and a users href given
        // to WITHIN must each throw IllegalStateException from toString.
        String[][] cases = {{"WITHIN", null}, {"WITHIN_CURRENT_USER", "tenants/1"}, {"WITHIN", "/a/users/3"}};
        for (String[] c : cases) {
            try {
                selector(c[0], c[1]).toString();
                fail(c[0] + " " + c[1]);
            } catch (IllegalStateException expected) {
            }
        }
    }
}

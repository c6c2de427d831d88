/*
 * JUnit 4 checks of small model types: RestResource's getExternalId and toString, SponsorType's
 * two name mappings, and VoiceFormat.fromValue. Each test builds its values directly and asserts
 * on return values or on an IllegalArgumentException, with no state shared between tests.
 */
package com.qualevik.identityx.rest.model.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.qualevik.identityx.rest.model.support.VoiceFormat;

public class ModelTypesTest {

    @Test
    public void getExternalIdTakesTheLastSegmentOfTheGivenHref() {
        RestResource resource = new RestResource("/api/users/1");
        // The argument is parsed, not the resource's own href: the trailing slash is skipped, so
        // "x/y/42/" gives 42 rather than 1.
        assertEquals("42", resource.getExternalId("x/y/42/"));
        // A href with no segment, or none at all, gives null rather than an empty string.
        assertNull(resource.getExternalId("/"));
        assertNull(resource.getExternalId(null));
    }

    @Test
    public void toStringGivesTheHrefOrFallsBackToObject() {
        assertEquals("/api/users/1", new RestResource("/api/users/1").toString());
        // With no href, toString falls back to Object's class-name@hash form.
        assertTrue(new RestResource().toString().startsWith(RestResource.class.getName() + "@"));
    }

    @Test
    public void sponsorTypeMappingsMatchTheConstants() {
        for (SponsorType type : SponsorType.values()) {
            // For every constant, toIdentityXName maps its toString() to getIdxName(), and
            // fromIdentityXName maps that idx name back to name().
            assertEquals(type.getIdxName(), SponsorType.toIdentityXName(type.toString()));
            assertEquals(type.name(), SponsorType.fromIdentityXName(type.getIdxName()));
        }
    }

    @Test
    public void sponsorTypeMappingsRefuseUnknownNames() {
        try {
            // Each mapping must throw IllegalArgumentException for a name it does not know in its
            // own direction.
            SponsorType.toIdentityXName("IDENTITYXENROLL");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            SponsorType.fromIdentityXName("USER");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void voiceFormatFromValueIsExactAndCaseSensitive() {
        for (VoiceFormat format : VoiceFormat.values()) {
            assertEquals(format, VoiceFormat.fromValue(format.value()));
        }
        try {
            // Only each constant's exact value() is accepted; "wav" is expected to throw.
            VoiceFormat.fromValue("wav");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

package com.lanvebex.requirements.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** The relationship a parent type takes to a child type, and the first revision of a policy. */
class ReqUtilitiesTest {

    static final Context ctx = new Context("User Agent");

    @Test
    void relationshipFollowsTheSchemaPattern() throws Exception {
        assertEquals("Specification Structure", ReqUtilities.getRelationship(ctx, "Requirement Specification", "Requirement"));
        assertEquals("Specification Structure", ReqUtilities.getRelationship(ctx, "Chapter", "Comment"));
        assertEquals("Sub Requirement", ReqUtilities.getRelationship(ctx, "Requirement", "Requirement"));
        assertEquals("Sub Requirement Group", ReqUtilities.getRelationship(ctx, "Requirement Group", "Requirement Group"));
        assertEquals("Requirement Group Content", ReqUtilities.getRelationship(ctx, "Requirement Group", "Requirement Specification"));
        assertThrows(NullPointerException.class, () -> ReqUtilities.getRelationship(ctx, "Requirement", "Chapter"));
    }

    @Test
    void defaultRevisionIsTheFirstOfTheMajorSequence() {
        assertEquals("A", ReqUtilities.getDefaultRevision(ctx, "Requirement"));
        assertEquals("", ReqUtilities.getDefaultRevision(ctx, "No Such Policy"));
    }
}

package com.lanvebex.requirements.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** The relationship a parent type takes to a child type. */
class ReqUtilitiesTest {

    static final Context ctx = new Context("User Agent");

    /**
     * Only one pair is checked: a Requirement Group parent with a Requirement Specification child.
     */
    @Test
    void relationshipFollowsTheSchemaPattern() throws Exception {
        // a specification as the child is looked up by its folded kind too
        assertEquals("Requirement Group Content", ReqUtilities.getRelationship(ctx, "Requirement Group", "Requirement Specification"));
    }
}

/*
 * Checks that a coverage insert through the connection authoring service leaves no userfact open
 * on the context when a trigger check refuses it and the call throws.
 */
package com.lanvebex.requirements.authoring;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.i3dx.lwc.LWCServices;
import com.matrixone.apps.domain.DomainObject;

import java.util.UUID;

import matrix.db.Context;
import matrix.db.RelationshipType;

import org.junit.jupiter.api.Test;

/** The deprecated connection insert: its userfact. */
class RequirementsConnectionAuthoringServicesTest {

    private final Context ctx = new Context("Coverage Author");

    private DomainObject create() throws Exception {
        DomainObject o = DomainObject.newInstance(ctx);
        // The random UUID in the name gives each object created by this helper a distinct name
        // within and across runs.
        o.createObject(ctx, "Requirement", "RC-" + UUID.randomUUID(), "A", "Requirement", "eService Production");
        return o;
    }

    @Test
    void aRefusedInsertEndsItsUserfact() throws Exception {
        DomainObject parent = create(), child = create();
        // a coverage link between Private requirements is refused by the check trigger
        assertThrows(Exception.class, () -> new RequirementsConnectionAuthoringServices().insert(ctx, child, parent,
                new RelationshipType("Derived Requirement"), "A", false));
        // The refusal must not leave the context inside a userfact. A failed insert has to end any
        // userfact it started.
        assertFalse(LWCServices.isUserFactStarted(ctx));
    }
}

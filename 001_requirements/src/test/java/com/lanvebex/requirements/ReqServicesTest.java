package com.lanvebex.requirements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;

import java.util.UUID;

import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;

/** Kind-of rules and the lookup of a connection from the latest revision. */
class ReqServicesTest {

    static final Context ctx = new Context("User Agent");

    static DomainObject create(String type) throws Exception {
        DomainObject o = DomainObject.newInstance(ctx);
        o.createObject(ctx, type, type + "-" + UUID.randomUUID(), "A", "Requirement", "eService Production");
        return o;
    }

    static String id(DomainRelationship rel) throws Exception {
        return ((StringList) rel.getRelationshipData(ctx, new StringList("id")).get("id")).get(0);
    }

    @Test
    void kindOfFoldsSpecificationsAndChecksSubtypes() throws Exception {
        assertEquals("Requirement Specification", ReqServices.getkindof(ctx, "Requirement Specification"));
        assertEquals("Chapter", ReqServices.getkindof(ctx, "Chapter"));
        String spec = create("Requirement Specification").getPhysicalId(ctx);
        assertTrue(ReqSchemaUtil.isExpectedType(ctx, spec, "DOCUMENTS"));
        assertFalse(ReqSchemaUtil.isExpectedType(ctx, spec, "Requirement"));
        assertFalse(ReqSchemaUtil.isParameter(ctx, spec));
    }

    @Test
    void latestRevisionConnectionIsFoundOrTheOldOneKept() throws Exception {
        DomainObject parent = create("Requirement"), child = create("Requirement");
        String oldRelId = id(DomainRelationship.connect(ctx, parent, "Sub Requirement", child));
        String newParent = ReqServices.addRevision(ctx, parent.getObjectId(), false).getObjectId();
        assertEquals(oldRelId, ReqServices.getLatestRevisionRelId(ctx, oldRelId));

        String newRelId = id(DomainRelationship.connect(ctx, new DomainObject(newParent), "Sub Requirement", child));
        assertEquals(newRelId, ReqServices.getLatestRevisionRelId(ctx, oldRelId));
        assertTrue(ReqSchemaUtil.isExpectedRelationship(ctx, newRelId, "Sub Requirement"));
    }
}

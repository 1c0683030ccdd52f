package com.lanvebex.requirements;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;

import java.util.UUID;

import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;

/** The lookup of a connection from the latest revision (top-down revise), or the old one kept. */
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
    void latestRevisionConnectionIsFoundOrTheOldOneKept() throws Exception {
        DomainObject parent = create("Requirement"), child = create("Requirement");
        String oldRelId = id(DomainRelationship.connect(ctx, parent, "Sub Requirement", child));
        String newParent = ReqServices.addRevision(ctx, parent.getObjectId(), false).getObjectId();
        assertEquals(oldRelId, ReqServices.getLatestRevisionRelId(ctx, oldRelId));

        String newRelId = id(DomainRelationship.connect(ctx, new DomainObject(newParent), "Sub Requirement", child));
        assertEquals(newRelId, ReqServices.getLatestRevisionRelId(ctx, oldRelId));
    }
}

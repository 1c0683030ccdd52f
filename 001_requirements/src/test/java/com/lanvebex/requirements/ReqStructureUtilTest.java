package com.lanvebex.requirements;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.MapList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;

/** Leaf marks on a structure expanded depth-first (whole structure, expand). */
class ReqStructureUtilTest {

    static final Context ctx = ReqServicesTest.ctx;

    @Test
    void leavesAreMarked() throws Exception {
        DomainObject spec = ReqServicesTest.create("Requirement Specification"), chapter = ReqServicesTest.create("Chapter");
        DomainRelationship.connect(ctx, spec, "Specification Structure", chapter);
        DomainRelationship.connect(ctx, chapter, "Specification Structure", ReqServicesTest.create("Requirement"));
        DomainRelationship.connect(ctx, spec, "Specification Structure", ReqServicesTest.create("Comment"));

        MapList rows = spec.getRelatedObjects(ctx, "Specification Structure,", "*", new StringList("type"),
                new StringList(), false, true, (short) 0, null, null);
        ReqStructureUtil.markLeafNodes(rows, 0);

        List<String> seen = new ArrayList<>();
        for (Object o : rows) {
            Map row = (Map) o;
            seen.add(row.get("level") + " " + row.get("type") + " " + row.get("hasChildren"));
        }
        assertEquals(List.of("1 Chapter null", "2 Requirement false", "1 Comment false"), seen);
    }
}

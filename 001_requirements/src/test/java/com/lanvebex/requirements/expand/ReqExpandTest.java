/*
 * Compares the two expand engines, database and index, on the same small structure at several
 * expand levels. Type and relationship filters are given to each engine. Each result tree is
 * turned into a sorted text form, so both engines can be checked against one expected string. It
 * also checks how each engine reports a root that does not exist, and that a visitor walks a
 * two-node cycle once.
 */
package com.lanvebex.requirements.expand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** The expand engine's trees, database and index, by expand level. */
class ReqExpandTest {

    static final Context ctx = new Context("User Agent");
    /**
     * These filters drive what each expand returns: objects of other types, such as the Comment
     * below, and other relationship types are left out of the tree.
     */
    static final List<String> TYPES = List.of("Requirement Specification", "Chapter", "Requirement");
    static final List<String> RELS = List.of("Specification Structure", "Sub Requirement");

    static DomainObject create(String type) throws Exception {
        DomainObject o = DomainObject.newInstance(ctx);
        o.createObject(ctx, type, type + "-" + UUID.randomUUID(), "A", "Requirement", "eService Production");
        return o;
    }

    /** type{child,...}, children sorted. */
    static String tree(ReqBusExpandNode node) {
        // Children are sorted after being rendered, so the expected string does not depend on the
        // order each engine returns siblings in.
        String children = node.getChildRelNodes().stream().map(rel -> rel.getType() + ">" + tree(rel.getChildBusNode()))
                .sorted().collect(Collectors.joining(","));
        return node.getType() + (children.isEmpty() ? "" : "{" + children + "}");
    }

    @Test
    void levelsLimitTheTreeAlikeInDatabaseAndIndex() throws Exception {
        DomainObject spec = create("Requirement Specification"), chapter = create("Chapter"), req = create("Requirement");
        DomainRelationship.connect(ctx, spec, "Specification Structure", chapter);
        // The Comment child is connected but is not in TYPES. It must be missing from every
        // expected tree.
        DomainRelationship.connect(ctx, spec, "Specification Structure", create("Comment"));
        DomainRelationship.connect(ctx, chapter, "Specification Structure", req);
        DomainRelationship.connect(ctx, req, "Sub Requirement", create("Requirement"));
        String pid = spec.getPhysicalId(ctx);
        // Index 0 is the root alone, index 1 is one level down, and index 2 is the full depth
        // through the Sub Requirement link.
        String[] expected = { "Requirement Specification",
                "Requirement Specification{Specification Structure>Chapter}",
                "Requirement Specification{Specification Structure>Chapter{Specification Structure>Requirement{Sub Requirement>Requirement}}}" };

        for (int level : new int[] { 0, 1, -1 }) {
            // Level -1 means no limit and maps to the full tree at index 2. Levels 0 and 1 map to
            // their own index.
            String want = expected[level < 0 ? 2 : level];
            assertEquals(want, tree(ReqDbExpand.create(ctx).withBusTypes(TYPES).withRelTypes(RELS).withExpandLevel(level).expand(pid)));
            assertEquals(want, tree(ReqIndexExpand.create(ctx).withBusTypes(TYPES).withRelTypes(RELS).withExpandLevel(level).expand(pid)));
        }
        // A random UUID gives a physical id that matches no object, used to trigger the
        // missing-root errors.
        String missing = UUID.randomUUID().toString();
        assertEquals("ROOT_NOT_FOUND: " + missing + " does not exist", assertThrows(ReqDbExpandException.class,
                () -> ReqDbExpand.create(ctx).withBusTypes(TYPES).withRelTypes(RELS).expand(missing)).toString());
        // The index engine reports the missing root through an error code, while the database
        // engine's error is checked through its whole text.
        assertEquals(ReqIndexExpandException.ErrorCode.INVALID_ROOT, assertThrows(ReqIndexExpandException.class,
                () -> ReqIndexExpand.create(ctx).withBusTypes(TYPES).withRelTypes(RELS).expand(missing)).getCode());
    }

    @Test
    void visitWalksACycleOnce() throws Exception {
        DomainObject a = create("Requirement"), b = create("Requirement");
        DomainRelationship.connect(ctx, a, "Sub Requirement", b);
        // a and b now point at each other through Sub Requirement, so an unlimited expand would
        // loop if the engine did not stop on a revisit.
        DomainRelationship.connect(ctx, b, "Sub Requirement", a);
        List<String> visited = new ArrayList<>();
        ReqDbExpand.create(ctx).withBusTypes(TYPES).withRelTypes(RELS).withExpandLevel(-1).expand(a.getPhysicalId(ctx))
                .visit(new ReqBusExpandNode.ReqExpandTreeVisitor() {
                    @Override
                    public boolean acceptPRE(ReqBusExpandNode node) {
                        // List.add always returns true, so this visitor always asks to go on. The
                        // visit of each node exactly once has to come from the expand engine, not
                        // from the visitor.
                        return visited.add(node.getPhysicalId());
                    }
                });
        assertEquals(List.of(a.getPhysicalId(ctx), b.getPhysicalId(ctx)), visited);
    }
}

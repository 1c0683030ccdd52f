/*
 * Checks cleanStacks on two lists of paths: a path found in both lists is removed from each, and
 * the paths found in only one list stay.
 */
package com.lanvebex.requirements.reconciliation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** Implement-link reconciliation: the paths two path lists have in common. */
class ILReconciliationServicesTest {

    /**
     * Builds a path as a stack of id maps, root first. Map equality lets equal ids compare equal
     * across separately built paths.
     */
    static Stack<Map<String, String>> path(String... ids) {
        Stack<Map<String, String>> path = new Stack<>();
        for (String id : ids) path.push(Map.of("id", id));
        return path;
    }

    @Test
    void cleanStacksRemovesTheCommonPathFromBothLists() {
        List<Stack> before = new ArrayList<>(List.of(path("spec", "x"), path("spec", "common")));
        List<Stack> after = new ArrayList<>(List.of(path("spec", "common"), path("spec", "y")));
        ILReconciliationServices.cleanStacks(new Context("User Agent"), before, after);
        // spec>common was in both lists and is gone from each. The unshared spec>x and spec>y
        // remain, and the lists are changed in place.
        assertEquals(List.of(path("spec", "x")), before);
        assertEquals(List.of(path("spec", "y")), after);
    }
}

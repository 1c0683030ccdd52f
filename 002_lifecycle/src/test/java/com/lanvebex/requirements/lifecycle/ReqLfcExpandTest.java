/*
 * Builds one specification tree once for the class, then plays the host's side of the lifecycle
 * framework. It asks the operation provider for capabilities and for the expand provider's factory
 * id, picks the matching factory, and expands the root with fixed selects. The tests render the
 * returned nodes as a string of labels and tree orders and check attributes, capabilities and
 * default action. They cover Duplicate in database mode, Compare in index mode against database
 * mode, and an operation the provider does not handle, all reading the same static tree.
 */
package com.lanvebex.requirements.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProviderFactory;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.requirements.lifecycle.expand.ReqLfcExpandFactory;
import com.lanvebex.requirements.lifecycle.provider.ReqOperationProvider;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Lifecycle expand (Compare, Duplicate) through the provider as the lifecycle framework finds and calls it. */
class ReqLfcExpandTest {

    /**
     * Static because the BeforeAll method and the helpers it calls are static and need it.
     */
    static final Context ctx = new Context("User Agent");
    /**
     * The selects passed to every expand: object attributes, one computed icon, and relationship
     * type plus tree order; tree() and the assertions read only these keys.
     */
    static final IAttributeSelect SELECT = new IAttributeSelect() {
        public List<String> selectBO() {
            return List.of("ds6w:type", "ds6wg:revision", "ds6w:status", "ds6w:label", "versionid", "name");
        }

        public List<String> computeSelectBO() {
            return List.of("icon");
        }

        public List<String> selectRel() {
            return List.of("ds6w:type", "ro.plminstance.V_treeorder");
        }
    };
    static DomainObject spec, r1;
    static String r2r4; // the two children of equal tree order, in pid order of their connections

    /** Spec{SS 2: Chapter{SS 0: R2, SS 0: R4}, SS 1: R1{Sub Requirement 1: R3, ParameterAggregation 5: P}}. */
    @BeforeAll
    static void data() throws Exception {
        spec = create("Requirement Specification", "Spec");
        DomainObject chapter = create("Chapter", "Chapter"), r2 = create("Requirement", "R2"), r4 = create("Requirement", "R4");
        r1 = create("Requirement", "R1");
        connect(spec, "Specification Structure", chapter, "2");
        connect(spec, "Specification Structure", r1, "1");
        // R2 and R4 get no TreeOrder, so their order ties.
        String rel2 = connect(chapter, "Specification Structure", r2, null), rel4 = connect(chapter, "Specification Structure", r4, null);
        // The expected trees assume the tie is broken by comparing the connection pids as strings;
        // if rel2 sorts first the expected pair is R2,R4.
        r2r4 = rel2.compareTo(rel4) < 0 ? "R2,R4" : "R4,R2";
        connect(r1, "Sub Requirement", create("Requirement", "R3"), "1");
        // The parameter under R1 appears in the Compare index-mode tree but not in the Duplicate
        // tree.
        connect(r1, "ParameterAggregation", create("PlmParameter", "P"), "5");
    }

    /**
     * The name gets a UUID suffix to stay unique, while Title holds the short label the tests
     * later expect back as each node's ds6w:label.
     */
    static DomainObject create(String type, String title) throws Exception {
        DomainObject o = DomainObject.newInstance(ctx);
        o.createObject(ctx, type, title + "-" + UUID.randomUUID(), "A", "Requirement", "eService Production");
        o.setAttributeValue(ctx, "Title", title);
        return o;
    }

    /**
     * A null tree order leaves the TreeOrder attribute as connect created it.
     */
    static String connect(DomainObject from, String rel, DomainObject to, String treeOrder) throws Exception {
        DomainRelationship r = DomainRelationship.connect(ctx, from, rel, to);
        if (treeOrder != null)
            r.setAttributeValue(ctx, "TreeOrder", treeOrder);
        return r.getPhysicalId(ctx);
    }

    /** The host's part: the operation provider names the expand provider's factory, which creates the provider. */
    static ExpandResult hostExpand(OperationType op, boolean authoringMode, String filterV2) throws Exception {
        ReqOperationProvider operations = new ReqOperationProvider();
        UUID[] capabilities = operations.getCapabilites(ctx, op, Set.of(spec.getType(ctx)), null);
        // Expand must be among the capabilities before the provider id is asked for; orElseThrow
        // fails the test when no expand provider is named.
        assertTrue(Arrays.asList(capabilities).contains(CapabilityConstant.Expand));
        UUID factoryId = operations.getProviderId(op, ProviderConstants.Expand).orElseThrow();
        // Only one factory is on offer, so the filter just checks that its id matches the one the
        // operation provider names.
        IExpandProviderFactory factory = Stream.<IExpandProviderFactory>of(new ReqLfcExpandFactory())
                .filter(f -> f.getId().equals(factoryId)).findFirst().orElseThrow();
        ExpandOptions options = new ExpandOptions();
        options.isAuthoringMode = authoringMode;
        options.operationType = op;
        // Minus one asks for every level; the trees checked below go three levels deep.
        options.expandLevels = -1;
        options.isRoot = true;
        options.filterV2 = filterV2;
        return factory.create(null).expand(ctx, List.of(spec.getPhysicalId(ctx)), options, SELECT, List.of());
    }

    static Map<String, String> attributes(IExpandNode node) {
        // Collected into a TreeMap so two nodes' maps compare by content in key order; on a
        // repeated key the first value is kept.
        return node.getAttributes().stream().collect(Collectors.toMap(kv -> kv.getKey(), kv -> kv.getValue(), (a, b) -> a, TreeMap::new));
    }

    /** label{order:child,...} for an object node and its subtree. */
    static String tree(IExpandNode node) {
        // Each child of an object node is a relationship node whose first child is the object
        // below it; the relationship's tree order prefixes the recursive result, e.g. 1.0:R3 under
        // R1.
        String children = node.getChildren().stream()
                .map(rel -> attributes(rel).get("ro.plminstance.V_treeorder") + ":" + tree(rel.getChildren().get(0)))
                .collect(Collectors.joining(","));
        // A node with no children renders as its label alone, with no braces.
        return attributes(node).get("ds6w:label") + (children.isEmpty() ? "" : "{" + children + "}");
    }

    /**
     * Fails the test if the expand reported an error, then picks the node flagged as root from the
     * flat node list.
     */
    static IExpandNode root(ExpandResult result) {
        assertNull(result.getErrorMessage());
        return result.getNodes().stream().filter(IExpandNode::isRoot).findFirst().orElseThrow();
    }

    @Test
    void duplicateInDatabaseMode() throws Exception {
        ExpandResult result = hostExpand(OperationType.Duplicate, true, "");
        IExpandNode root = root(result);

        // TreeOrder values 1 and 2 come back as 1.0 and 2.0, and the untied-by-order R2 and R4 are
        // numbered 1.0 and 2.0 in pid order; the replace turns R2,R4 into R2,2.0:R4 after the
        // leading 1.0:.
        assertEquals("Spec{1.0:R1{1.0:R3},2.0:Chapter{1.0:" + r2r4.replace(",", ",2.0:") + "}}", tree(root));
        // Exactly six labels come back, so P is not among Duplicate's nodes at all.
        assertEquals(Set.of("Spec", "Chapter", "R1", "R2", "R3", "R4"),
                result.getNodes().stream().map(n -> attributes(n).get("ds6w:label")).collect(Collectors.toSet()));
        Map<String, String> attributes = attributes(root);
        assertEquals("Requirement Specification", attributes.get("ds6w:type"));
        assertEquals("A", attributes.get("ds6wg:revision"));
        assertEquals("Requirement.Private", attributes.get("ds6w:status"));
        assertEquals(spec.getInfo(ctx, "versionid"), attributes.get("versionid"));
        assertEquals(spec.getInfo(ctx, "name"), attributes.get("name"));
        assertEquals("/common/images/icons/small/Requirement%20Specification.png", attributes.get("icon"));
        assertEquals("Specification Structure", attributes(root.getChildren().get(0)).get("ds6w:type"));
        // Comparing lists fixes the order of the capabilities as well as their members.
        assertEquals(List.of(2, 1, 3, 4), root.getCapabilites());
        assertEquals(1, root.getDefaultAction().orElseThrow());
    }

    @Test
    void compareInIndexModeAnswersAsTheDatabase() throws Exception {
        // Index mode gets a filter asking for all, while database mode is given an empty filter.
        IExpandNode root = root(hostExpand(OperationType.Compare, false, "{\"filter\":{\"all\":1}}"));

        // Unlike Duplicate, this tree includes P, listed at 1.0 before R3 under R1 even though P's
        // TreeOrder is 5.
        assertEquals("Spec{1.0:R1{1.0:P,2.0:R3},2.0:Chapter{1.0:" + r2r4.replace(",", ",2.0:") + "}}", tree(root));
        IExpandNode dbRoot = root(hostExpand(OperationType.Compare, true, ""));
        // The root's attributes, and those of the object under the root's first relationship, must
        // match between the index and database answers.
        assertEquals(attributes(dbRoot), attributes(root));
        assertEquals(attributes(dbRoot.getChildren().get(0).getChildren().get(0)), attributes(root.getChildren().get(0).getChildren().get(0)));
        // For Compare the root offers no capabilities.
        assertTrue(root.getCapabilites().isEmpty());
    }

    @Test
    void operationNotHandledGivesErrorResult() throws Exception {
        // Branch is not among the provider's operation types, yet hostExpand still finds Expand
        // and a factory, and the expand answers with an error message instead of throwing.
        assertFalse(Arrays.asList(new ReqOperationProvider().OperationType()).contains(OperationType.Branch));
        assertEquals("Invalid types for expand", hostExpand(OperationType.Branch, true, "").getErrorMessage());
    }
}

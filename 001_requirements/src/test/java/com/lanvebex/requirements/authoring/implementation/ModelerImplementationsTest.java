/*
 * Calls the requirement modeler implementations the way the hosting platform calls them. The
 * creation panel is built per call on the test context and used inside a transaction that the
 * helper commits. The access object is looked up by relationship type and gives the duplication
 * service. Results come back as navigation connections and objects; the pid helper reads their
 * physical ids. children expands a parent's structure to check the tree order that each create,
 * insert or duplication leaves behind.
 */
package com.lanvebex.requirements.authoring.implementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.createcontent.models.ENONewBOProxy;
import com.lanvebex.createcontent.models.ENONewContext;
import com.lanvebex.createcontent.models.ENONewOptions;
import com.lanvebex.createcontent.models.ENONewType;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.requirements.reqOperations.ReqStructureExpander;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.interfaces.IDuplicationServiceForConfiguredOperations;
import com.matrixone.apps.interfaces.IModelerImplAccessForConfig;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.CreateParameters;

import org.junit.jupiter.api.Test;

/** The platform-loaded modeler implementations, called as the host calls them. */
class ModelerImplementationsTest {

    private final Context ctx = new Context("User Agent");

    /**
     * Navigation objects returned by the modelers expose their identity only through
     * IOxIdentifiable, so the cast is needed to reach the physical id.
     */
    private static String pid(Object navBus) {
        return ((IOxIdentifiable) navBus).getOxid().getPhysicalid();
    }

    /** The creation panel's host: sets the panel's context and calls it inside a transaction. */
    private ModelerImplementationForObjectCreationPanel panel() {
        // A fresh panel is built for each call and gets its context before any create or insert.
        // This matches the order in which the host sets it up.
        ModelerImplementationForObjectCreationPanel panel = new ModelerImplementationForObjectCreationPanel();
        panel.setNewContext(new ENONewContext(ctx));
        return panel;
    }

    private String createNew(String type, String title) throws Exception {
        AttributeList attributes = new AttributeList();
        attributes.add(new Attribute(new AttributeType("Title"), title));
        // The modeler call runs inside an explicit transaction that the helper commits, as the
        // host does. The created object is only read after the commit.
        ContextUtil.startTransaction(ctx, true);
        Object created = panel().createNewObject(new ENONewType(), new ENONewBOProxy(new CreateParameters(type, null, attributes)),
                new ENONewOptions(Map.of()));
        ContextUtil.commitTransaction(ctx);
        return pid(created);
    }

    private INavBusConnection insertNew(String parentPid) throws Exception {
        ContextUtil.startTransaction(ctx, true);
        // The parentPIDs option names a single parent. One connection per parent is expected, so
        // the result must hold exactly one entry.
        List<INavBusConnection> created = panel().insertNewObject(new ENONewType(),
                new ENONewBOProxy(new CreateParameters("Requirement", null, null)), new ENONewOptions(Map.of("parentPIDs", List.of(parentPid))));
        ContextUtil.commitTransaction(ctx);
        assertEquals(1, created.size());
        return created.get(0);
    }

    private List<Object> children(String parentPid) throws Exception {
        // Only physicalid is selected. Each row then gives one child object id, and the list keeps
        // the expand's row order, which is the tree order.
        List<Map<String, Object>> rows = ReqStructureExpander.create(ctx, new DomainObject(parentPid),
                ReqStructureExpander.ExpandKind.STRUCTURE).withObjSelects(List.of("physicalid")).run();
        return rows.stream().map(r -> r.get("physicalid")).toList();
    }

    @Test
    void creationPanelCreatesANewObject() throws Exception {
        String pid = createNew("Requirement", "From the panel");
        DomainObject created = new DomainObject(pid);
        assertEquals("Requirement", created.getInfo(ctx, "type"));
        assertEquals("From the panel", created.getInfo(ctx, "attribute[Title]"));
    }

    @Test
    void creationPanelInsertsNewObjectsAtTheEnd() throws Exception {
        String spec = createNew("Requirement Specification", "Spec");
        INavBusConnection first = insertNew(spec);
        INavBusConnection second = insertNew(spec);
        assertEquals(spec, pid(second.getFrom()));
        assertEquals("Requirement", ((IOxIdentifiable) second.getTo()).getOxid().getType());
        // Both inserts went under the same spec. The first inserted object comes first and the
        // second last, so each insert appends after the existing children.
        assertEquals(List.of(pid(first.getTo()), pid(second.getTo())), children(spec));
    }

    @Test
    void duplicatesInstancesRightAfterTheOriginals() throws Exception {
        String spec = createNew("Requirement Specification", "Spec");
        INavBusConnection a = insertNew(spec);
        INavBusConnection b = insertNew(spec);
        // The access is looked up by the relationship type, not the object type, and must support
        // Specification Structure before it can hand out the duplication service.
        IModelerImplAccessForConfig access = new ModelerImplementationAccessForRequirementModeler();
        assertTrue(access.isSupportingFromType(ctx, "Specification Structure"));
        IDuplicationServiceForConfiguredOperations duplication = access.getModelerImplementationFromType(ctx,
                "Specification Structure", IDuplicationServiceForConfiguredOperations.class);

        ContextUtil.startTransaction(ctx, true);
        // Only a is duplicated. The map is keyed by the original connection, which is how the copy
        // is found below.
        Map<INavBusConnection, INavBusConnection> copies = duplication.duplicateInstanceList(ctx, Set.of(a), new Hashtable<>());
        ContextUtil.commitTransaction(ctx);

        INavBusConnection copy = copies.get(a);
        assertNotEquals(pid(a), pid(copy));
        assertEquals("Specification Structure", ((IOxIdentifiable) copy).getOxid().getType());
        assertEquals(spec, pid(copy.getFrom()));
        // The copy is a new connection to the same child object: a's target appears twice,
        // directly one after the other, with b's target still last.
        assertEquals(List.of(pid(a.getTo()), pid(a.getTo()), pid(b.getTo())), children(spec));
    }

    @Test
    void accessRefusesUnsupportedTypesAndInterfaces() throws Exception {
        IModelerImplAccessForConfig access = new ModelerImplementationAccessForRequirementModeler();
        // Both an unsupported relationship type and a null type yield false rather than an
        // exception.
        assertFalse(access.isSupportingFromType(ctx, "Derived Requirement"));
        assertFalse(access.isSupportingFromType(ctx, null));
        // Asking for an interface that this type does not provide returns null instead of
        // throwing.
        assertNull(access.getModelerImplementationFromType(ctx, "Sub Requirement", IModelerImplAccessForConfig.class));
    }
}

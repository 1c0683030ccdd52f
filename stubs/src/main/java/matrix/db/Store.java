// Stand-in internal: the platform's object database, one in-memory store per JVM of business objects and connections.
package matrix.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Objects and connections with their selects, expands, revisions, check triggers and undo of
 * changes made in a transaction. Every lookup takes the object id or the physical id.
 */
public final class Store {

    /** Separator of the values of a multi-valued attribute. */
    public static final String MULTI = "\u0007";
    static final String ORIGINATOR = "Originator";

    private static Store instance;

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
            instance.seed();
        }
        return instance;
    }

    /** A business object. */
    public static final class Obj {
        final String id;
        final String physicalid;
        String logicalid;
        String majorid;
        String versionid;
        String type;
        String name;
        String revision;
        String policy;
        String current;
        String owner;
        String originator;
        String organization;
        String project;
        String originated;
        String modified;
        String description;
        String vault;
        long stamp;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final Set<String> interfaces = new LinkedHashSet<>();
        final List<String> history = new ArrayList<>();
        final Map<String, List<String>> files = new LinkedHashMap<>();
        final List<Rel> fromRels = new ArrayList<>();
        final List<Rel> toRels = new ArrayList<>();

        Obj(String id, String physicalid) {
            this.id = id;
            this.physicalid = physicalid;
        }

        public String id() {
            return id;
        }

        public String physicalid() {
            return physicalid;
        }

        public String versionid() {
            return versionid;
        }

        public String type() {
            return type;
        }

        public String name() {
            return name;
        }

        public String revision() {
            return revision;
        }

        public String policy() {
            return policy;
        }

        public String owner() {
            return owner;
        }

        public String description() {
            return description;
        }

        public String attribute(String attribute) {
            return attrs.get(attribute);
        }

        /** Connections where this object is the FROM end, in creation order. */
        public List<Rel> fromRels() {
            return new ArrayList<>(fromRels);
        }

        /** Connections where this object is the TO end, in creation order. */
        public List<Rel> toRels() {
            return new ArrayList<>(toRels);
        }
    }

    /** A connection between two business objects. */
    public static final class Rel {
        final String id;
        final String physicalid;
        String logicalid;
        String majorid;
        String type;
        String originated;
        String modified;
        long stamp;
        Obj from;
        Obj to;
        final Map<String, String> attrs = new LinkedHashMap<>();

        Rel(String id, String physicalid) {
            this.id = id;
            this.physicalid = physicalid;
        }

        public String id() {
            return id;
        }

        public String physicalid() {
            return physicalid;
        }

        public String type() {
            return type;
        }

        public Obj from() {
            return from;
        }

        public Obj to() {
            return to;
        }

        public String attribute(String attribute) {
            return attrs.get(attribute);
        }
    }

    /** One row of an expand: the connection, the object reached, its depth and the object it was reached from. */
    public static final class Row {
        private final Rel rel;
        private final Obj obj;
        private final Obj parent;
        private final int level;

        Row(Rel rel, Obj obj, Obj parent, int level) {
            this.rel = rel;
            this.obj = obj;
            this.parent = parent;
            this.level = level;
        }

        public Rel rel() {
            return rel;
        }

        public Obj obj() {
            return obj;
        }

        public Obj parent() {
            return parent;
        }

        public int level() {
            return level;
        }
    }

    private final Map<String, Obj> objs = new HashMap<>();      // by id and by physical id
    private final Map<String, Rel> rels = new HashMap<>();      // by id and by physical id
    private final List<Obj> allObjs = new ArrayList<>();
    private final List<Rel> allRels = new ArrayList<>();
    private final Map<String, List<Obj>> families = new HashMap<>(); // logicalid -> revisions in order
    private long seq = 1000;

    private Store() {
    }

    private void seed() {
        Context system = new Context(null);
        for (Schema.Seed seed : Schema.get().seeds()) {
            try {
                Obj object = create(system, seed.type(), seed.name(), seed.revision(), seed.policy(), null);
                if (seed.current() != null) {
                    object.current = seed.current();
                }
                object.attrs.putAll(seed.attributes());
            } catch (MatrixException e) {
                throw new IllegalStateException("bad seed " + seed.type() + " " + seed.name() + " " + seed.revision(), e);
            }
        }
    }

    // ------------------------------------------------------------------ lookups

    public synchronized Obj obj(String idOrPid) {
        return idOrPid == null ? null : objs.get(idOrPid.trim());
    }

    public synchronized Rel rel(String idOrPid) {
        return idOrPid == null ? null : rels.get(idOrPid.trim());
    }

    public synchronized Obj requireObj(String idOrPid) throws MatrixException {
        Obj object = obj(idOrPid);
        if (object == null) {
            throw new MatrixException("Business object '" + idOrPid + "' does not exist");
        }
        return object;
    }

    public synchronized Rel requireRel(String idOrPid) throws MatrixException {
        Rel rel = rel(idOrPid);
        if (rel == null) {
            throw new MatrixException("Connection '" + idOrPid + "' does not exist");
        }
        return rel;
    }

    public synchronized Obj find(String type, String name, String revision) {
        for (Obj object : allObjs) {
            if (object.type.equals(type) && object.name.equals(name) && object.revision.equals(revision)) {
                return object;
            }
        }
        return null;
    }

    public synchronized List<Rel> allRels() {
        return new ArrayList<>(allRels);
    }

    /** All revisions of the object's major chain, oldest first. */
    public synchronized List<Obj> revisions(Obj object) {
        return new ArrayList<>(families.get(object.logicalid));
    }

    public synchronized List<String> attributeNames(Obj object) {
        return new ArrayList<>(object.attrs.keySet());
    }

    public synchronized List<String> history(Obj object) {
        return new ArrayList<>(object.history);
    }

    // ------------------------------------------------------------------ changes

    private String nextId(int kind) {
        seq++;
        return (kind == 0 ? "48192" : "48193") + ".40000." + (seq >> 16) + "." + (seq & 0xffff);
    }

    private static String newPid() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    static String now() {
        return new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).format(new Date());
    }

    private void history(Context ctx, Obj object, String action, String detail) {
        object.history.add(action + " - user: " + ctx.getUser() + " time: " + now() + " state: " + object.current
                + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    /** Records how to put the object back as it is now, and marks it modified. */
    private void touch(Context ctx, Obj object) {
        final String[] basics = {object.logicalid, object.majorid, object.versionid, object.type, object.name,
                object.revision, object.policy, object.current, object.owner, object.originator, object.organization,
                object.project, object.originated, object.modified, object.description, object.vault};
        final long stamp = object.stamp;
        final Map<String, String> attrs = new LinkedHashMap<>(object.attrs);
        final Set<String> interfaces = new LinkedHashSet<>(object.interfaces);
        final List<String> history = new ArrayList<>(object.history);
        final Map<String, List<String>> files = new LinkedHashMap<>();
        object.files.forEach((format, names) -> files.put(format, new ArrayList<>(names)));
        ctx.recordUndo(() -> {
            object.logicalid = basics[0];
            object.majorid = basics[1];
            object.versionid = basics[2];
            object.type = basics[3];
            object.name = basics[4];
            object.revision = basics[5];
            object.policy = basics[6];
            object.current = basics[7];
            object.owner = basics[8];
            object.originator = basics[9];
            object.organization = basics[10];
            object.project = basics[11];
            object.originated = basics[12];
            object.modified = basics[13];
            object.description = basics[14];
            object.vault = basics[15];
            object.stamp = stamp;
            object.attrs.clear();
            object.attrs.putAll(attrs);
            object.interfaces.clear();
            object.interfaces.addAll(interfaces);
            object.history.clear();
            object.history.addAll(history);
            object.files.clear();
            object.files.putAll(files);
        });
        object.modified = now();
        object.stamp = ++seq;
    }

    private void touch(Context ctx, Rel rel) {
        final Map<String, String> attrs = new LinkedHashMap<>(rel.attrs);
        final String modified = rel.modified;
        final long stamp = rel.stamp;
        ctx.recordUndo(() -> {
            rel.attrs.clear();
            rel.attrs.putAll(attrs);
            rel.modified = modified;
            rel.stamp = stamp;
        });
        rel.modified = now();
        rel.stamp = ++seq;
    }

    /** Creates a business object with its type's attributes at their defaults, in the first state of its policy. */
    public synchronized Obj create(Context ctx, String type, String name, String revision, String policy, String vault)
            throws MatrixException {
        Schema schema = Schema.get();
        if (!schema.isType(type)) {
            throw new MatrixException("Type '" + type + "' does not exist");
        }
        if (name == null || name.isEmpty()) {
            throw new MatrixException("Business object name is missing");
        }
        if (policy == null || policy.isEmpty()) {
            policy = schema.defaultPolicy(type);
        }
        Schema.Pol pol = schema.policy(policy);
        if (pol == null) {
            throw new MatrixException("Policy '" + policy + "' does not exist");
        }
        if (revision == null || revision.isEmpty()) {
            revision = pol.majorSequence().isEmpty() ? "" : pol.majorSequence().get(0);
        }
        if (find(type, name, revision) != null) {
            throw new MatrixException("Business object '" + type + " " + name + " " + revision + "' already exists");
        }
        Obj object = newObj(ctx, type, name, revision, pol, vault);
        object.logicalid = newPid();
        families.put(object.logicalid, new ArrayList<>(List.of(object)));
        history(ctx, object, "create", "");
        return object;
    }

    private Obj newObj(Context ctx, String type, String name, String revision, Schema.Pol pol, String vault) {
        Schema schema = Schema.get();
        Obj object = new Obj(nextId(0), newPid());
        object.majorid = newPid();
        object.versionid = newPid();
        object.type = type;
        object.name = name;
        object.revision = revision;
        object.policy = pol.name();
        object.current = pol.states().isEmpty() ? "" : pol.states().get(0);
        object.owner = ctx.getUser();
        object.originator = ctx.getUser();
        object.vault = vault == null ? ctx.getVault().getName() : vault;
        Schema.Person person = schema.person(ctx.getUser());
        object.organization = person == null ? "" : person.company();
        object.project = person == null ? "" : project(person);
        object.originated = now();
        object.modified = object.originated;
        object.description = "";
        object.stamp = ++seq;
        for (String attribute : schema.attributesOf(type)) {
            object.attrs.put(attribute, defaultOf(attribute));
        }
        if (object.attrs.containsKey(ORIGINATOR) && ctx.getUser() != null) {
            object.attrs.put(ORIGINATOR, ctx.getUser());
        }
        objs.put(object.id, object);
        objs.put(object.physicalid, object);
        allObjs.add(object);
        ctx.recordUndo(() -> {
            objs.remove(object.id);
            objs.remove(object.physicalid);
            allObjs.remove(object);
            List<Obj> family = families.get(object.logicalid);
            if (family != null) {
                family.remove(object);
                if (family.isEmpty()) {
                    families.remove(object.logicalid);
                }
            }
        });
        return object;
    }

    private static String project(Schema.Person person) {
        // assignments read "ctx::Role.Organization.Project"
        for (String assignment : person.assignments()) {
            String[] parts = assignment.replaceFirst("^ctx::", "").split("\\.");
            if (parts.length >= 3) {
                return parts[parts.length - 1];
            }
        }
        return "";
    }

    private static String defaultOf(String attribute) {
        Schema.Attr definition = Schema.get().attribute(attribute);
        return definition == null ? "" : definition.defaultValue();
    }

    /**
     * Adds a new revision to the object's major chain: a copy of the object (attributes, interfaces,
     * description, files when asked) in the first state of its policy. An empty revision takes the
     * next one of the policy's major sequence.
     */
    // used by the versioning stand-in
    public synchronized Obj revise(Context ctx, Obj object, String revision, boolean copyFiles) throws MatrixException {
        List<Obj> family = families.get(object.logicalid);
        Obj last = family.get(family.size() - 1);
        Schema.Pol pol = Schema.get().policy(object.policy);
        if (revision == null || revision.isEmpty()) {
            List<String> sequence = pol.majorSequence();
            int i = sequence.indexOf(last.revision);
            if (i >= 0 && i + 1 < sequence.size()) {
                revision = sequence.get(i + 1);
            } else if (last.revision.matches("\\d+")) {
                revision = String.valueOf(Integer.parseInt(last.revision) + 1);
            } else {
                throw new MatrixException("No revision follows '" + last.revision + "' in policy " + object.policy);
            }
        }
        if (find(object.type, object.name, revision) != null) {
            throw new MatrixException("Business object '" + object.type + " " + object.name + " " + revision + "' already exists");
        }
        Obj made = newObj(ctx, object.type, object.name, revision, pol, object.vault);
        made.logicalid = object.logicalid;
        made.description = object.description;
        made.attrs.putAll(object.attrs);
        if (made.attrs.containsKey(ORIGINATOR) && ctx.getUser() != null) {
            made.attrs.put(ORIGINATOR, ctx.getUser());
        }
        made.interfaces.addAll(object.interfaces);
        if (copyFiles) {
            object.files.forEach((format, names) -> made.files.put(format, new ArrayList<>(names)));
        }
        family.add(made);
        history(ctx, made, "revise", "from " + object.revision);
        touch(ctx, object);
        history(ctx, object, "revise", "to " + revision);
        return made;
    }

    /** Changes a basic of the object: name, current (a state of its policy), description or owner. */
    public synchronized void setBasic(Context ctx, Obj object, String basic, String value) throws MatrixException {
        switch (basic) {
            case "name":
                if (value == null || value.isEmpty()) {
                    throw new MatrixException("Business object name is missing");
                }
                if (!value.equals(object.name) && find(object.type, value, object.revision) != null) {
                    throw new MatrixException("Business object '" + object.type + " " + value + " " + object.revision + "' already exists");
                }
                break;
            case "current":
                Schema.Pol pol = Schema.get().policy(object.policy);
                if (pol == null || !pol.states().contains(value)) {
                    throw new MatrixException("State '" + value + "' is not in policy " + object.policy);
                }
                break;
            case "description":
            case "owner":
                break;
            default:
                throw new MatrixException("Cannot modify " + basic);
        }
        touch(ctx, object);
        String old;
        switch (basic) {
            case "name":
                old = object.name;
                object.name = value;
                break;
            case "current":
                old = object.current;
                object.current = value;
                break;
            case "owner":
                old = object.owner;
                object.owner = value;
                break;
            default:
                old = object.description;
                object.description = value;
                break;
        }
        history(ctx, object, "change" + basic, basic + ": " + value + " was: " + old);
    }

    /** Refuses a value outside the attribute's range, as the database does; each value of a multi-valued one is checked. */
    private static void checkRange(String attribute, String value) throws MatrixException {
        Schema.Attr definition = Schema.get().attribute(attribute);
        if (definition == null || definition.range().isEmpty()) {
            return;
        }
        for (String item : value.split(MULTI, -1)) {
            if (!definition.range().contains(item)) {
                throw new MatrixException("Value '" + item + "' is not in the range of attribute '" + attribute + "'");
            }
        }
    }

    /** Multi-valued input is joined by \u0007. */
    public synchronized void setAttribute(Context ctx, Obj object, String attribute, String value) throws MatrixException {
        if (!object.attrs.containsKey(attribute)) {
            throw new MatrixException("Attribute '" + attribute + "' is not on business object " + object.type + " "
                    + object.name + " " + object.revision);
        }
        if (value == null) {
            value = "";
        }
        checkRange(attribute, value);
        touch(ctx, object);
        object.attrs.put(attribute, value);
        history(ctx, object, "modify", attribute + ": " + value.replace(MULTI, ","));
    }

    public synchronized void setAttribute(Context ctx, Rel rel, String attribute, String value) throws MatrixException {
        if (!rel.attrs.containsKey(attribute)) {
            throw new MatrixException("Attribute '" + attribute + "' is not on connection " + rel.type);
        }
        if (value == null) {
            value = "";
        }
        checkRange(attribute, value);
        fire(ctx, rel.type, "modifyattribute", rel, null, null);
        touch(ctx, rel);
        rel.attrs.put(attribute, value);
    }

    public synchronized void addInterface(Context ctx, Obj object, String iface) throws MatrixException {
        Schema schema = Schema.get();
        if (!schema.isInterface(iface)) {
            throw new MatrixException("Interface '" + iface + "' does not exist");
        }
        if (object.interfaces.contains(iface)) {
            throw new MatrixException("Interface '" + iface + "' is already on the object");
        }
        touch(ctx, object);
        object.interfaces.add(iface);
        for (String attribute : schema.attributesOf(iface)) {
            object.attrs.putIfAbsent(attribute, defaultOf(attribute));
        }
        history(ctx, object, "addinterface", iface);
    }

    /** Adds a file name to a format of the object (stand-in internal, used by other stand-ins). */
    public synchronized void addFile(Context ctx, Obj object, String format, String fileName) {
        touch(ctx, object);
        List<String> names = object.files.computeIfAbsent(format, key -> new ArrayList<>());
        if (!names.contains(fileName)) {
            names.add(fileName);
        }
        history(ctx, object, "checkin", "format: " + format + " file: " + fileName);
    }

    /** Connects from -> to after the relationship type's create check trigger. */
    public synchronized Rel connect(Context ctx, String relType, Obj from, Obj to) throws MatrixException {
        Schema schema = Schema.get();
        if (!schema.isRelationship(relType)) {
            throw new MatrixException("Relationship type '" + relType + "' does not exist");
        }
        fire(ctx, relType, "create", null, from, to);
        Rel rel = new Rel(nextId(1), newPid());
        rel.logicalid = newPid();
        rel.majorid = newPid();
        rel.type = relType;
        rel.from = from;
        rel.to = to;
        rel.originated = now();
        rel.modified = rel.originated;
        rel.stamp = ++seq;
        for (String attribute : schema.attributesOf(relType)) {
            rel.attrs.put(attribute, defaultOf(attribute));
        }
        rels.put(rel.id, rel);
        rels.put(rel.physicalid, rel);
        allRels.add(rel);
        from.fromRels.add(rel);
        to.toRels.add(rel);
        ctx.recordUndo(() -> {
            rels.remove(rel.id);
            rels.remove(rel.physicalid);
            allRels.remove(rel);
            rel.from.fromRels.remove(rel);
            rel.to.toRels.remove(rel);
        });
        touch(ctx, from);
        history(ctx, from, "connect", relType + " to " + to.type + " " + to.name + " " + to.revision);
        touch(ctx, to);
        history(ctx, to, "connect", relType + " from " + from.type + " " + from.name + " " + from.revision);
        return rel;
    }

    /** Removes the connection after the relationship type's delete check trigger. */
    public synchronized void disconnect(Context ctx, Rel rel) throws MatrixException {
        if (!allRels.contains(rel)) {
            throw new MatrixException("Connection '" + rel.id + "' does not exist");
        }
        fire(ctx, rel.type, "delete", rel, null, null);
        final int indexInAll = allRels.indexOf(rel);
        final int indexInFrom = rel.from.fromRels.indexOf(rel);
        final int indexInTo = rel.to.toRels.indexOf(rel);
        rels.remove(rel.id);
        rels.remove(rel.physicalid);
        allRels.remove(rel);
        rel.from.fromRels.remove(rel);
        rel.to.toRels.remove(rel);
        ctx.recordUndo(() -> {
            rels.put(rel.id, rel);
            rels.put(rel.physicalid, rel);
            allRels.add(indexInAll, rel);
            rel.from.fromRels.add(indexInFrom, rel);
            rel.to.toRels.add(indexInTo, rel);
        });
        touch(ctx, rel.from);
        history(ctx, rel.from, "disconnect", rel.type + " to " + rel.to.type + " " + rel.to.name + " " + rel.to.revision);
        touch(ctx, rel.to);
        history(ctx, rel.to, "disconnect", rel.type + " from " + rel.from.type + " " + rel.from.name + " " + rel.from.revision);
    }

    /** Deletes an object: its connections first, then the object itself. */
    public synchronized void delete(Context ctx, Obj object) throws MatrixException {
        if (!allObjs.contains(object)) {
            throw new MatrixException("Business object '" + object.id + "' does not exist");
        }
        for (Rel rel : object.fromRels()) {
            disconnect(ctx, rel);
        }
        for (Rel rel : object.toRels()) {
            disconnect(ctx, rel);
        }
        final int indexInAll = allObjs.indexOf(object);
        final List<Obj> family = families.get(object.logicalid);
        final int indexInFamily = family == null ? -1 : family.indexOf(object);
        objs.remove(object.id);
        objs.remove(object.physicalid);
        allObjs.remove(object);
        if (family != null) {
            family.remove(object);
        }
        ctx.recordUndo(() -> {
            objs.put(object.id, object);
            objs.put(object.physicalid, object);
            allObjs.add(indexInAll, object);
            if (family != null) {
                family.add(indexInFamily, object);
            }
        });
    }

    /**
     * Runs the check trigger the schema names for this relationship type and event: a public static
     * method taking the context and the values of the trigger's selects. A MatrixException it throws
     * reaches the caller unchanged.
     */
    private void fire(Context ctx, String relType, String event, Rel rel, Obj from, Obj to) throws MatrixException {
        Schema.Trig trigger = Schema.get().trigger(relType, event);
        if (trigger == null) {
            return;
        }
        List<Object> args = new ArrayList<>();
        args.add(ctx);
        for (String select : trigger.args()) {
            List<String> values;
            if (rel != null) {
                values = select(ctx, rel, select);
            } else if (select.startsWith("from.")) {
                values = select(ctx, from, select.substring(5));
            } else if (select.startsWith("to.")) {
                values = select(ctx, to, select.substring(3));
            } else {
                values = null;
            }
            args.add(values == null || values.isEmpty() ? "" : String.join(MULTI, values));
        }
        int dot = trigger.program().lastIndexOf('.');
        try {
            Class<?> programClass = Class.forName(trigger.program().substring(0, dot));
            Method method = null;
            for (Method candidate : programClass.getMethods()) {
                if (candidate.getName().equals(trigger.program().substring(dot + 1))
                        && candidate.getParameterCount() == args.size()) {
                    method = candidate;
                }
            }
            if (method == null) {
                throw new MatrixException("Trigger program " + trigger.program() + " not found");
            }
            method.invoke(null, args.toArray());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof MatrixException) {
                throw (MatrixException) cause;
            }
            throw new MatrixException(cause);
        } catch (ReflectiveOperationException e) {
            throw new MatrixException(e);
        }
    }

    // ------------------------------------------------------------------ selects

    static String bracket(String sel, String prefix) {
        // "prefix[X]" -> X when the whole select has that form
        if (!sel.startsWith(prefix + "[") || !sel.endsWith("]")) {
            return null;
        }
        return sel.substring(prefix.length() + 1, sel.length() - 1);
    }

    private static List<String> one(String value) {
        List<String> list = new ArrayList<>();
        list.add(value == null ? "" : value);
        return list;
    }

    static List<String> bool(boolean value) {
        return one(value ? "TRUE" : "FALSE");
    }

    private static List<String> values(String attributeValue) {
        return new ArrayList<>(List.of(attributeValue.split(MULTI, -1)));
    }

    /** Values of a select on a business object, null when the select does not apply to it. */
    public synchronized List<String> select(Context ctx, Obj object, String sel) {
        if (object == null || sel == null) {
            return null;
        }
        sel = sel.trim();
        Schema schema = Schema.get();
        switch (sel) {
            case "id":
                return one(object.id);
            case "physicalid":
                return one(object.physicalid);
            case "logicalid":
                return one(object.logicalid);
            case "majorid":
                return one(object.majorid);
            case "versionid":
                return one(object.versionid);
            case "type":
                return one(object.type);
            case "name":
                return one(object.name);
            case "revision":
                return one(object.revision);
            case "policy":
                return one(object.policy);
            case "current":
                return one(object.current);
            case "owner":
                return one(object.owner);
            case "originator":
                return one(object.originator);
            case "organization":
                return one(object.organization);
            case "project":
                return one(object.project);
            case "originated":
                return one(object.originated);
            case "modified":
                return one(object.modified);
            case "description":
                return one(object.description);
            case "vault":
                return one(object.vault);
            case "cestamp":
                return one(Long.toHexString(object.stamp).toUpperCase());
            case "interface":
                return new ArrayList<>(object.interfaces);
            case "type.kindof":
                return one(schema.root(object.type));
            case "type.derived":
                return one(schema.parent(object.type));
            default:
                break;
        }
        String inside = bracket(sel, "type.kindof");
        if (inside != null) {
            return bool(schema.isKindOf(object.type, inside));
        }
        inside = bracket(sel, "current.access");
        if (inside != null) {
            return bool(hasAccess(ctx, object, inside));
        }
        inside = bracket(sel, "attribute");
        if (inside != null) {
            String attributeValue = object.attrs.get(inside);
            return attributeValue == null ? null : values(attributeValue);
        }
        inside = bracket(sel, "interface");
        if (inside != null) {
            return bool(object.interfaces.contains(inside));
        }
        if (sel.startsWith("format[")) {
            // format[f].file[n]
            int end = sel.indexOf(']');
            List<String> names = object.files.getOrDefault(sel.substring(7, end), List.of());
            return bool(names.contains(bracket(sel.substring(end + 1), ".file")));
        }
        if (sel.startsWith("state[") && sel.endsWith("].current")) {
            return bool(sel.substring(6, sel.length() - 9).equals(object.current));
        }
        if (sel.startsWith("majorid.lastmajorid")) {
            List<Obj> family = families.get(object.logicalid);
            Obj last = family.get(family.size() - 1);
            String rest = sel.substring("majorid.lastmajorid".length());
            if (rest.startsWith(".bestsofar")) {
                rest = rest.substring(".bestsofar".length());
            }
            if (rest.isEmpty()) {
                return one(last.physicalid);
            }
            return rest.startsWith(".") ? select(ctx, last, rest.substring(1)) : null;
        }
        if (sel.startsWith("from[") || sel.startsWith("to[")) {
            boolean from = sel.startsWith("from[");
            int end = sel.indexOf(']');
            String relType = sel.substring(from ? 5 : 3, end);
            String rest = sel.substring(end + 1).replaceFirst("^\\.", "");
            List<String> out = new ArrayList<>();
            for (Rel rel : from ? object.fromRels : object.toRels) {
                List<String> values = matches(rel.type, relType) ? select(ctx, rel, rest) : null;
                if (values != null) {
                    out.addAll(values);
                }
            }
            return out;
        }
        return null;
    }

    /**
     * True when the object's current state grants the access (read, modify) to the user: the policy may name,
     * per state and access, the roles of the persons' assignments that hold it; a state that names none grants all.
     * The super user (person_UserAgent, the user of a pushed context) holds every access.
     */
    private static boolean hasAccess(Context ctx, Obj object, String access) {
        Schema schema = Schema.get();
        Map<String, List<String>> stateAccess = schema.policy(object.policy).access().get(object.current);
        if (stateAccess == null || !stateAccess.containsKey(access) || ctx.getUser().equals(schema.symbolic("person_UserAgent"))) {
            return true;
        }
        Schema.Person person = schema.person(ctx.getUser());
        if (person == null) {
            return false;
        }
        for (String assignment : person.assignments()) {
            // assignments read "ctx::Role.Organization.Project"
            String role = assignment.replaceFirst("^ctx::", "").split("\\.")[0];
            if (stateAccess.get(access).contains(role)) {
                return true;
            }
        }
        return false;
    }

    /** Values of a select on a connection, null when the select does not apply to it. */
    public synchronized List<String> select(Context ctx, Rel rel, String sel) {
        if (rel == null || sel == null) {
            return null;
        }
        sel = sel.trim();
        if (sel.endsWith("[connection]")) {
            sel = sel.substring(0, sel.length() - "[connection]".length());
        }
        switch (sel) {
            case "id":
                return one(rel.id);
            case "physicalid":
                return one(rel.physicalid);
            case "logicalid":
                return one(rel.logicalid);
            case "majorid":
                return one(rel.majorid);
            case "type":
            case "name":
                return one(rel.type);
            case "originated":
                return one(rel.originated);
            case "modified":
                return one(rel.modified);
            case "cestamp":
                return one(Long.toHexString(rel.stamp).toUpperCase());
            case "from":
                return one(rel.from.type + " " + rel.from.name + " " + rel.from.revision);
            case "to":
                return one(rel.to.type + " " + rel.to.name + " " + rel.to.revision);
            default:
                break;
        }
        String attribute = bracket(sel, "attribute");
        if (attribute != null) {
            String attributeValue = rel.attrs.get(attribute);
            return attributeValue == null ? null : values(attributeValue);
        }
        String kind = bracket(sel, "type.kindof");
        if (kind != null) {
            return bool(Schema.get().isKindOf(rel.type, kind));
        }
        if (sel.startsWith("from.")) {
            return select(ctx, rel.from, sel.substring(5));
        }
        if (sel.startsWith("to.")) {
            return select(ctx, rel.to, sel.substring(3));
        }
        return null;
    }

    /** True when a type or relationship name matches a pattern: comma list of names (kind-of) or "*"; empty items ignored. */
    public static boolean matches(String name, String pattern) {
        if (pattern == null || pattern.isBlank()) {
            return true;
        }
        boolean anyItem = false;
        for (String item : pattern.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            anyItem = true;
            if (item.equals("*") || Schema.get().isKindOf(name, item)) {
                return true;
            }
        }
        return !anyItem;
    }

    /** A select result as the callers read it: null, a String, or a StringList when there are several values. */
    public static Object asValue(List<String> values) {
        if (values == null) {
            return null;
        }
        if (values.size() == 1) {
            return values.get(0);
        }
        return values.isEmpty() ? "" : new StringList(values);
    }

    /** A select result as one String (several values joined by \u0007), null when it does not apply. */
    public static String asString(List<String> values) {
        return values == null ? null : String.join(MULTI, values);
    }

    /** A select result as a StringList, null when it does not apply or has no value. */
    public static StringList asList(List<String> values) {
        return values == null || values.isEmpty() ? null : new StringList(values);
    }

    // ------------------------------------------------------------------ expand

    /**
     * Rows depth-first from the root (not included): connections of the relationship pattern leaving
     * the object (getFrom) and/or reaching it (getTo), to objects of the type pattern; recurse 0 (or
     * less) means all levels. An object already on the path is listed but not expanded again.
     */
    public synchronized List<Row> expand(Obj root, String relPattern, String typePattern, boolean getTo,
                                         boolean getFrom, int recurse) {
        List<Row> rows = new ArrayList<>();
        List<Obj> path = new ArrayList<>();
        path.add(root);
        expand(root, relPattern, typePattern, getTo, getFrom, recurse, 1, path, rows);
        return rows;
    }

    private void expand(Obj object, String relPattern, String typePattern, boolean getTo, boolean getFrom, int recurse,
                        int level, List<Obj> path, List<Row> rows) {
        List<Rel> candidates = new ArrayList<>();
        if (getFrom) {
            candidates.addAll(object.fromRels);
        }
        if (getTo) {
            candidates.addAll(object.toRels);
        }
        for (Rel rel : candidates) {
            Obj other = rel.from == object ? rel.to : rel.from;
            if (!matches(rel.type, relPattern) || !matches(other.type, typePattern)) {
                continue;
            }
            rows.add(new Row(rel, other, object, level));
            if ((recurse <= 0 || level < recurse) && !path.contains(other)) {
                path.add(other);
                expand(other, relPattern, typePattern, getTo, getFrom, recurse, level + 1, path, rows);
                path.remove(path.size() - 1);
            }
        }
    }
}

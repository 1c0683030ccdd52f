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
        String logicalid, majorid, versionid, type, name, revision, policy, current, owner, originator,
                organization, project, originated, modified, description, vault;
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

        public String id() { return id; }
        public String physicalid() { return physicalid; }
        public String versionid() { return versionid; }
        public String type() { return type; }
        public String name() { return name; }
        public String revision() { return revision; }
        public String policy() { return policy; }
        public String owner() { return owner; }
        public String description() { return description; }
        public String attribute(String a) { return attrs.get(a); }
        /** Connections where this object is the FROM end, in creation order. */
        public List<Rel> fromRels() { return new ArrayList<>(fromRels); }
        /** Connections where this object is the TO end, in creation order. */
        public List<Rel> toRels() { return new ArrayList<>(toRels); }
    }

    /** A connection between two business objects. */
    public static final class Rel {
        final String id;
        final String physicalid;
        String logicalid, majorid, type, originated, modified;
        long stamp;
        Obj from, to;
        final Map<String, String> attrs = new LinkedHashMap<>();

        Rel(String id, String physicalid) {
            this.id = id;
            this.physicalid = physicalid;
        }

        public String id() { return id; }
        public String physicalid() { return physicalid; }
        public String type() { return type; }
        public Obj from() { return from; }
        public Obj to() { return to; }
        public String attribute(String a) { return attrs.get(a); }
    }

    /** One row of an expand: the connection, the object reached, its depth and the object it was reached from. */
    public record Row(Rel rel, Obj obj, Obj parent, int level) {}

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
        for (Schema.Seed s : Schema.get().seeds()) {
            try {
                Obj o = create(system, s.type(), s.name(), s.revision(), s.policy(), null);
                if (s.current() != null) o.current = s.current();
                for (Map.Entry<String, String> a : s.attributes().entrySet()) o.attrs.put(a.getKey(), a.getValue());
            } catch (MatrixException e) {
                throw new IllegalStateException("bad seed " + s, e);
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
        Obj o = obj(idOrPid);
        if (o == null) throw new MatrixException("Business object '" + idOrPid + "' does not exist");
        return o;
    }

    public synchronized Rel requireRel(String idOrPid) throws MatrixException {
        Rel r = rel(idOrPid);
        if (r == null) throw new MatrixException("Connection '" + idOrPid + "' does not exist");
        return r;
    }

    public synchronized Obj find(String type, String name, String revision) {
        for (Obj o : allObjs) {
            if (o.type.equals(type) && o.name.equals(name) && o.revision.equals(revision)) return o;
        }
        return null;
    }

    public synchronized List<Rel> allRels() {
        return new ArrayList<>(allRels);
    }

    /** All revisions of the object's major chain, oldest first. */
    public synchronized List<Obj> revisions(Obj o) {
        return new ArrayList<>(families.get(o.logicalid));
    }

    public synchronized List<String> attributeNames(Obj o) {
        return new ArrayList<>(o.attrs.keySet());
    }

    public synchronized List<String> history(Obj o) {
        return new ArrayList<>(o.history);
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

    private void history(Context ctx, Obj o, String action, String detail) {
        o.history.add(action + " - user: " + ctx.getUser() + " time: " + now() + " state: " + o.current
                + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    /** Records how to put the object back as it is now, and marks it modified. */
    private void touch(Context ctx, Obj o) {
        final String[] basics = {o.logicalid, o.majorid, o.versionid, o.type, o.name, o.revision, o.policy, o.current,
                o.owner, o.originator, o.organization, o.project, o.originated, o.modified, o.description, o.vault};
        final long stamp = o.stamp;
        final Map<String, String> attrs = new LinkedHashMap<>(o.attrs);
        final Set<String> ifs = new LinkedHashSet<>(o.interfaces);
        final List<String> hist = new ArrayList<>(o.history);
        final Map<String, List<String>> files = new LinkedHashMap<>();
        o.files.forEach((k, v) -> files.put(k, new ArrayList<>(v)));
        ctx.recordUndo(() -> {
            int i = 0;
            o.logicalid = basics[i++]; o.majorid = basics[i++]; o.versionid = basics[i++]; o.type = basics[i++];
            o.name = basics[i++]; o.revision = basics[i++]; o.policy = basics[i++]; o.current = basics[i++];
            o.owner = basics[i++]; o.originator = basics[i++]; o.organization = basics[i++]; o.project = basics[i++];
            o.originated = basics[i++]; o.modified = basics[i++]; o.description = basics[i++]; o.vault = basics[i];
            o.stamp = stamp;
            o.attrs.clear(); o.attrs.putAll(attrs);
            o.interfaces.clear(); o.interfaces.addAll(ifs);
            o.history.clear(); o.history.addAll(hist);
            o.files.clear(); o.files.putAll(files);
        });
        o.modified = now();
        o.stamp = ++seq;
    }

    private void touch(Context ctx, Rel r) {
        final Map<String, String> attrs = new LinkedHashMap<>(r.attrs);
        final String modified = r.modified;
        final long stamp = r.stamp;
        ctx.recordUndo(() -> {
            r.attrs.clear(); r.attrs.putAll(attrs);
            r.modified = modified; r.stamp = stamp;
        });
        r.modified = now();
        r.stamp = ++seq;
    }

    /** Creates a business object with its type's attributes at their defaults, in the first state of its policy. */
    public synchronized Obj create(Context ctx, String type, String name, String revision, String policy, String vault)
            throws MatrixException {
        Schema s = Schema.get();
        if (!s.isType(type)) throw new MatrixException("Type '" + type + "' does not exist");
        if (name == null || name.isEmpty()) throw new MatrixException("Business object name is missing");
        if (policy == null || policy.isEmpty()) policy = s.defaultPolicy(type);
        Schema.Pol pol = s.policy(policy);
        if (pol == null) throw new MatrixException("Policy '" + policy + "' does not exist");
        if (revision == null || revision.isEmpty()) {
            revision = pol.majorSequence().isEmpty() ? "" : pol.majorSequence().get(0);
        }
        if (find(type, name, revision) != null) {
            throw new MatrixException("Business object '" + type + " " + name + " " + revision + "' already exists");
        }
        Obj o = newObj(ctx, type, name, revision, pol, vault);
        o.logicalid = newPid();
        families.put(o.logicalid, new ArrayList<>(List.of(o)));
        history(ctx, o, "create", "");
        return o;
    }

    private Obj newObj(Context ctx, String type, String name, String revision, Schema.Pol pol, String vault) {
        Schema s = Schema.get();
        Obj o = new Obj(nextId(0), newPid());
        o.majorid = newPid();
        o.versionid = newPid();
        o.type = type;
        o.name = name;
        o.revision = revision;
        o.policy = pol.name();
        o.current = pol.states().isEmpty() ? "" : pol.states().get(0);
        o.owner = ctx.getUser();
        o.originator = ctx.getUser();
        o.vault = vault == null ? ctx.getVault().getName() : vault;
        Schema.Person p = s.person(ctx.getUser());
        o.organization = p == null ? "" : p.company();
        o.project = p == null ? "" : project(p);
        o.originated = now();
        o.modified = o.originated;
        o.description = "";
        o.stamp = ++seq;
        for (String a : s.attributesOf(type)) o.attrs.put(a, defaultOf(a));
        if (o.attrs.containsKey(ORIGINATOR) && ctx.getUser() != null) o.attrs.put(ORIGINATOR, ctx.getUser());
        objs.put(o.id, o);
        objs.put(o.physicalid, o);
        allObjs.add(o);
        ctx.recordUndo(() -> {
            objs.remove(o.id);
            objs.remove(o.physicalid);
            allObjs.remove(o);
            List<Obj> fam = families.get(o.logicalid);
            if (fam != null) {
                fam.remove(o);
                if (fam.isEmpty()) families.remove(o.logicalid);
            }
        });
        return o;
    }

    private static String project(Schema.Person p) {
        // assignments read "ctx::Role.Organization.Project"
        for (String a : p.assignments()) {
            String[] parts = a.replaceFirst("^ctx::", "").split("\\.");
            if (parts.length >= 3) return parts[parts.length - 1];
        }
        return "";
    }

    private static String defaultOf(String attribute) {
        Schema.Attr a = Schema.get().attribute(attribute);
        return a == null ? "" : a.defaultValue();
    }

    /**
     * Adds a new revision to the object's major chain: a copy of the object (attributes, interfaces,
     * description, files when asked) in the first state of its policy. An empty revision takes the
     * next one of the policy's major sequence.
     */
    // used by the versioning stand-in
    public synchronized Obj revise(Context ctx, Obj o, String revision, boolean copyFiles) throws MatrixException {
        List<Obj> family = families.get(o.logicalid);
        Obj last = family.get(family.size() - 1);
        Schema.Pol pol = Schema.get().policy(o.policy);
        if (revision == null || revision.isEmpty()) {
            List<String> seqs = pol.majorSequence();
            int i = seqs.indexOf(last.revision);
            if (i >= 0 && i + 1 < seqs.size()) {
                revision = seqs.get(i + 1);
            } else if (last.revision.matches("\\d+")) {
                revision = String.valueOf(Integer.parseInt(last.revision) + 1);
            } else {
                throw new MatrixException("No revision follows '" + last.revision + "' in policy " + o.policy);
            }
        }
        if (find(o.type, o.name, revision) != null) {
            throw new MatrixException("Business object '" + o.type + " " + o.name + " " + revision + "' already exists");
        }
        Obj n = newObj(ctx, o.type, o.name, revision, pol, o.vault);
        n.logicalid = o.logicalid;
        n.description = o.description;
        n.attrs.putAll(o.attrs);
        if (n.attrs.containsKey(ORIGINATOR) && ctx.getUser() != null) n.attrs.put(ORIGINATOR, ctx.getUser());
        n.interfaces.addAll(o.interfaces);
        if (copyFiles) o.files.forEach((k, v) -> n.files.put(k, new ArrayList<>(v)));
        family.add(n);
        history(ctx, n, "revise", "from " + o.revision);
        touch(ctx, o);
        history(ctx, o, "revise", "to " + revision);
        return n;
    }

    public synchronized void setBasic(Context ctx, Obj o, String basic, String value) throws MatrixException {
        Schema s = Schema.get();
        switch (basic) {
            case "name" -> {
                if (value == null || value.isEmpty()) throw new MatrixException("Business object name is missing");
                if (!value.equals(o.name) && find(o.type, value, o.revision) != null) {
                    throw new MatrixException("Business object '" + o.type + " " + value + " " + o.revision + "' already exists");
                }
            }
            case "current" -> {
                Schema.Pol pol = s.policy(o.policy);
                if (pol == null || !pol.states().contains(value)) {
                    throw new MatrixException("State '" + value + "' is not in policy " + o.policy);
                }
            }
            case "description", "owner" -> { }
            default -> throw new MatrixException("Cannot modify " + basic);
        }
        touch(ctx, o);
        String old;
        switch (basic) {
            case "name" -> { old = o.name; o.name = value; }
            case "current" -> { old = o.current; o.current = value; }
            case "owner" -> { old = o.owner; o.owner = value; }
            default -> { old = o.description; o.description = value; }
        }
        history(ctx, o, "change" + basic, basic + ": " + value + " was: " + old);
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
    public synchronized void setAttribute(Context ctx, Obj o, String attribute, String value) throws MatrixException {
        if (!o.attrs.containsKey(attribute)) {
            throw new MatrixException("Attribute '" + attribute + "' is not on business object " + o.type + " " + o.name + " " + o.revision);
        }
        if (value == null) value = "";
        checkRange(attribute, value);
        touch(ctx, o);
        o.attrs.put(attribute, value);
        history(ctx, o, "modify", attribute + ": " + value.replace(MULTI, ","));
    }

    public synchronized void setAttribute(Context ctx, Rel r, String attribute, String value) throws MatrixException {
        if (!r.attrs.containsKey(attribute)) {
            throw new MatrixException("Attribute '" + attribute + "' is not on connection " + r.type);
        }
        if (value == null) value = "";
        checkRange(attribute, value);
        fire(ctx, r.type, "modifyattribute", r, null, null);
        touch(ctx, r);
        r.attrs.put(attribute, value);
    }

    public synchronized void addInterface(Context ctx, Obj o, String iface) throws MatrixException {
        Schema s = Schema.get();
        if (!s.isInterface(iface)) throw new MatrixException("Interface '" + iface + "' does not exist");
        if (o.interfaces.contains(iface)) throw new MatrixException("Interface '" + iface + "' is already on the object");
        touch(ctx, o);
        o.interfaces.add(iface);
        for (String a : s.attributesOf(iface)) o.attrs.putIfAbsent(a, defaultOf(a));
        history(ctx, o, "addinterface", iface);
    }

    /** Adds a file name to a format of the object (stand-in internal, used by other stand-ins). */
    public synchronized void addFile(Context ctx, Obj o, String format, String fileName) {
        touch(ctx, o);
        List<String> names = o.files.computeIfAbsent(format, k -> new ArrayList<>());
        if (!names.contains(fileName)) names.add(fileName);
        history(ctx, o, "checkin", "format: " + format + " file: " + fileName);
    }

    public synchronized Rel connect(Context ctx, String relType, Obj from, Obj to) throws MatrixException {
        Schema s = Schema.get();
        if (!s.isRelationship(relType)) throw new MatrixException("Relationship type '" + relType + "' does not exist");
        fire(ctx, relType, "create", null, from, to);
        Rel r = new Rel(nextId(1), newPid());
        r.logicalid = newPid();
        r.majorid = newPid();
        r.type = relType;
        r.from = from;
        r.to = to;
        r.originated = now();
        r.modified = r.originated;
        r.stamp = ++seq;
        for (String a : s.attributesOf(relType)) r.attrs.put(a, defaultOf(a));
        rels.put(r.id, r);
        rels.put(r.physicalid, r);
        allRels.add(r);
        from.fromRels.add(r);
        to.toRels.add(r);
        ctx.recordUndo(() -> {
            rels.remove(r.id);
            rels.remove(r.physicalid);
            allRels.remove(r);
            r.from.fromRels.remove(r);
            r.to.toRels.remove(r);
        });
        touch(ctx, from);
        history(ctx, from, "connect", relType + " to " + to.type + " " + to.name + " " + to.revision);
        touch(ctx, to);
        history(ctx, to, "connect", relType + " from " + from.type + " " + from.name + " " + from.revision);
        return r;
    }

    public synchronized void disconnect(Context ctx, Rel r) throws MatrixException {
        if (!allRels.contains(r)) throw new MatrixException("Connection '" + r.id + "' does not exist");
        fire(ctx, r.type, "delete", r, null, null);
        final int ia = allRels.indexOf(r), ifr = r.from.fromRels.indexOf(r), ito = r.to.toRels.indexOf(r);
        rels.remove(r.id);
        rels.remove(r.physicalid);
        allRels.remove(r);
        r.from.fromRels.remove(r);
        r.to.toRels.remove(r);
        ctx.recordUndo(() -> {
            rels.put(r.id, r);
            rels.put(r.physicalid, r);
            allRels.add(ia, r);
            r.from.fromRels.add(ifr, r);
            r.to.toRels.add(ito, r);
        });
        touch(ctx, r.from);
        history(ctx, r.from, "disconnect", r.type + " to " + r.to.type + " " + r.to.name + " " + r.to.revision);
        touch(ctx, r.to);
        history(ctx, r.to, "disconnect", r.type + " from " + r.from.type + " " + r.from.name + " " + r.from.revision);
    }

    /** Deletes an object: its connections first, then the object itself. */
    public synchronized void delete(Context ctx, Obj o) throws MatrixException {
        if (!allObjs.contains(o)) throw new MatrixException("Business object '" + o.id + "' does not exist");
        for (Rel r : o.fromRels()) disconnect(ctx, r);
        for (Rel r : o.toRels()) disconnect(ctx, r);
        final int ia = allObjs.indexOf(o);
        final List<Obj> fam = families.get(o.logicalid);
        final int ifam = fam == null ? -1 : fam.indexOf(o);
        objs.remove(o.id);
        objs.remove(o.physicalid);
        allObjs.remove(o);
        if (fam != null) fam.remove(o);
        ctx.recordUndo(() -> {
            objs.put(o.id, o);
            objs.put(o.physicalid, o);
            allObjs.add(ia, o);
            if (fam != null) fam.add(ifam, o);
        });
    }

    /**
     * Runs the check trigger the schema names for this relationship type and event: a public static
     * method taking the context and the values of the trigger's selects. A MatrixException it throws
     * reaches the caller unchanged.
     */
    private void fire(Context ctx, String relType, String event, Rel r, Obj from, Obj to) throws MatrixException {
        Schema.Trig t = Schema.get().trigger(relType, event);
        if (t == null) return;
        List<Object> args = new ArrayList<>();
        args.add(ctx);
        for (String sel : t.args()) {
            List<String> v;
            if (r != null) {
                v = select(ctx, r, sel);
            } else if (sel.startsWith("from.")) {
                v = select(ctx, from, sel.substring(5));
            } else if (sel.startsWith("to.")) {
                v = select(ctx, to, sel.substring(3));
            } else {
                v = null;
            }
            args.add(v == null || v.isEmpty() ? "" : String.join(MULTI, v));
        }
        int dot = t.program().lastIndexOf('.');
        try {
            Class<?> c = Class.forName(t.program().substring(0, dot));
            Method m = null;
            for (Method mm : c.getMethods()) {
                if (mm.getName().equals(t.program().substring(dot + 1)) && mm.getParameterCount() == args.size()) m = mm;
            }
            if (m == null) throw new MatrixException("Trigger program " + t.program() + " not found");
            m.invoke(null, args.toArray());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof MatrixException me) throw me;
            throw new MatrixException(cause);
        } catch (ReflectiveOperationException e) {
            throw new MatrixException(e);
        }
    }

    // ------------------------------------------------------------------ selects

    static String bracket(String sel, String prefix) {
        // "prefix[X]" -> X when the whole select has that form
        if (!sel.startsWith(prefix + "[") || !sel.endsWith("]")) return null;
        return sel.substring(prefix.length() + 1, sel.length() - 1);
    }

    private static List<String> one(String v) {
        List<String> l = new ArrayList<>();
        l.add(v == null ? "" : v);
        return l;
    }

    static List<String> bool(boolean b) {
        return one(b ? "TRUE" : "FALSE");
    }

    private static List<String> values(String attributeValue) {
        return new ArrayList<>(List.of(attributeValue.split(MULTI, -1)));
    }

    /** Values of a select on a business object, null when the select does not apply to it. */
    public synchronized List<String> select(Context ctx, Obj o, String sel) {
        if (o == null || sel == null) return null;
        sel = sel.trim();
        Schema s = Schema.get();
        switch (sel) {
            case "id": return one(o.id);
            case "physicalid": return one(o.physicalid);
            case "logicalid": return one(o.logicalid);
            case "majorid": return one(o.majorid);
            case "versionid": return one(o.versionid);
            case "type": return one(o.type);
            case "name": return one(o.name);
            case "revision": return one(o.revision);
            case "policy": return one(o.policy);
            case "current": return one(o.current);
            case "owner": return one(o.owner);
            case "originator": return one(o.originator);
            case "organization": return one(o.organization);
            case "project": return one(o.project);
            case "originated": return one(o.originated);
            case "modified": return one(o.modified);
            case "description": return one(o.description);
            case "vault": return one(o.vault);
            case "cestamp": return one(Long.toHexString(o.stamp).toUpperCase());
            case "interface": return new ArrayList<>(o.interfaces);
            case "type.kindof": return one(s.root(o.type));
            case "type.derived": return one(s.parent(o.type));
            default: break;
        }
        String v;
        if ((v = bracket(sel, "type.kindof")) != null) return bool(s.isKindOf(o.type, v));
        if ((v = bracket(sel, "current.access")) != null) return bool(hasAccess(ctx, o, v));
        if ((v = bracket(sel, "attribute")) != null) {
            String a = o.attrs.get(v);
            return a == null ? null : values(a);
        }
        if ((v = bracket(sel, "interface")) != null) return bool(o.interfaces.contains(v));
        if (sel.startsWith("format[")) {
            // format[f].file[n]
            int e = sel.indexOf(']');
            return bool(o.files.getOrDefault(sel.substring(7, e), List.of()).contains(bracket(sel.substring(e + 1), ".file")));
        }
        if (sel.startsWith("state[") && sel.endsWith("].current")) {
            return bool(sel.substring(6, sel.length() - 9).equals(o.current));
        }
        if (sel.startsWith("majorid.lastmajorid")) {
            List<Obj> fam = families.get(o.logicalid);
            Obj last = fam.get(fam.size() - 1);
            String rest = sel.substring("majorid.lastmajorid".length());
            if (rest.startsWith(".bestsofar")) rest = rest.substring(".bestsofar".length());
            return rest.isEmpty() ? one(last.physicalid) : rest.startsWith(".") ? select(ctx, last, rest.substring(1)) : null;
        }
        if (sel.startsWith("from[") || sel.startsWith("to[")) {
            boolean from = sel.startsWith("from[");
            int e = sel.indexOf(']');
            String relType = sel.substring(from ? 5 : 3, e);
            String rest = sel.substring(e + 1).replaceFirst("^\\.", "");
            List<String> out = new ArrayList<>();
            for (Rel r : from ? o.fromRels : o.toRels) {
                List<String> x = matches(r.type, relType) ? select(ctx, r, rest) : null;
                if (x != null) out.addAll(x);
            }
            return out;
        }
        return null;
    }

    /**
     * True when the object's current state grants the access (read, modify) to the user: the policy may name,
     * per state and access, the roles of the persons' assignments that hold it; a state that names none grants all.
     */
    private static boolean hasAccess(Context ctx, Obj o, String access) {
        Schema schema = Schema.get();
        Map<String, List<String>> stateAccess = schema.policy(o.policy).access().get(o.current);
        if (stateAccess == null || !stateAccess.containsKey(access)) {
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
    public synchronized List<String> select(Context ctx, Rel r, String sel) {
        if (r == null || sel == null) return null;
        sel = sel.trim();
        if (sel.endsWith("[connection]")) sel = sel.substring(0, sel.length() - "[connection]".length());
        switch (sel) {
            case "id": return one(r.id);
            case "physicalid": return one(r.physicalid);
            case "logicalid": return one(r.logicalid);
            case "majorid": return one(r.majorid);
            case "type": case "name": return one(r.type);
            case "originated": return one(r.originated);
            case "modified": return one(r.modified);
            case "cestamp": return one(Long.toHexString(r.stamp).toUpperCase());
            case "from": return one(r.from.type + " " + r.from.name + " " + r.from.revision);
            case "to": return one(r.to.type + " " + r.to.name + " " + r.to.revision);
            default: break;
        }
        String v;
        if ((v = bracket(sel, "attribute")) != null) {
            String a = r.attrs.get(v);
            return a == null ? null : values(a);
        }
        if ((v = bracket(sel, "type.kindof")) != null) return bool(Schema.get().isKindOf(r.type, v));
        if (sel.startsWith("from.")) return select(ctx, r.from, sel.substring(5));
        if (sel.startsWith("to.")) return select(ctx, r.to, sel.substring(3));
        return null;
    }

    /** True when a type or relationship name matches a pattern: comma list of names (kind-of) or "*"; empty items ignored. */
    public static boolean matches(String name, String pattern) {
        if (pattern == null || pattern.isBlank()) return true;
        boolean anyItem = false;
        for (String item : pattern.split(",")) {
            item = item.trim();
            if (item.isEmpty()) continue;
            anyItem = true;
            if (item.equals("*") || Schema.get().isKindOf(name, item)) return true;
        }
        return !anyItem;
    }

    /** A select result as the callers read it: null, a String, or a StringList when there are several values. */
    public static Object asValue(List<String> v) {
        if (v == null) return null;
        if (v.size() == 1) return v.get(0);
        return v.isEmpty() ? "" : new StringList(v);
    }

    /** A select result as one String (several values joined by \u0007), null when it does not apply. */
    public static String asString(List<String> v) {
        return v == null ? null : String.join(MULTI, v);
    }

    /** A select result as a StringList, null when it does not apply or has no value. */
    public static StringList asList(List<String> v) {
        return v == null || v.isEmpty() ? null : new StringList(v);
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

    private void expand(Obj o, String relPattern, String typePattern, boolean getTo, boolean getFrom, int recurse,
                        int level, List<Obj> path, List<Row> rows) {
        List<Rel> candidates = new ArrayList<>();
        if (getFrom) candidates.addAll(o.fromRels);
        if (getTo) candidates.addAll(o.toRels);
        for (Rel r : candidates) {
            Obj other = r.from == o ? r.to : r.from;
            if (!matches(r.type, relPattern) || !matches(other.type, typePattern)) continue;
            rows.add(new Row(r, other, o, level));
            if ((recurse <= 0 || level < recurse) && !path.contains(other)) {
                path.add(other);
                expand(other, relPattern, typePattern, getTo, getFrom, recurse, level + 1, path, rows);
                path.remove(path.size() - 1);
            }
        }
    }
}

// Stand-in for the platform's schema and settings (types, attributes, policies, expressions, persons), read from platform-data.json.
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The merged content of every classpath resource named platform-data.json. Its form:
 * <pre>
 * { "types":         { NAME: {"parent": P, "abstract": b, "hidden": b, "attributes": [A...], "properties": {K: V}} },
 *   "relationships": { NAME: {"parent": P, "attributes": [A...], "triggers": {EVENT: {"program": "pkg.Class.method", "args": [SEL...]}}} },
 *   "interfaces":    { NAME: {"parent": P, "attributes": [A...]} },
 *   "attributes":    { NAME: {"type": "string|integer|real|boolean|timestamp", "default": V, "range": [V...], "multiValue": b, "properties": {K: V}} },
 *   "policies":      { NAME: {"states": [S...], "majorSequence": [R...], "minorSequence": [R...], "types": [T...],
 *                              "access": {STATE: {ACCESS: [ROLE...]}}} },
 *   "expressions":   { NAME: VALUE },
 *   "symbolic":      { SYMBOLIC_NAME: ACTUAL_NAME },
 *   "persons":       { NAME: {"fullName": F, "company": C, "assignments": ["ctx::Role.Org.Project"...], "properties": {K: V}} },
 *   "seeds":         [ {"type": T, "name": N, "revision": R, "policy": P, "current": S, "attributes": {A: V}} ] }
 * </pre>
 * Every part is optional; later files add to (and override entries of) earlier ones.
 */
public final class Schema {

    public record Attr(String name, String type, String defaultValue, List<String> range, boolean multiValue,
                       Map<String, String> properties) {}

    /** access: state -> access (read, modify) -> the roles that hold it; a state or access not named is granted to all. */
    public record Pol(String name, List<String> states, List<String> majorSequence, List<String> minorSequence,
                      List<String> types, Map<String, Map<String, List<String>>> access) {}

    public record Trig(String program, List<String> args) {}

    public record Person(String name, String fullName, String company, List<String> assignments,
                         Map<String, String> properties) {}

    public record Seed(String type, String name, String revision, String policy, String current,
                       Map<String, String> attributes) {}

    private record Node(String parent, boolean isAbstract, boolean hidden, List<String> attributes,
                        Map<String, String> properties, Map<String, Trig> triggers) {}

    private static Schema instance;

    private final Map<String, Node> types = new LinkedHashMap<>();
    private final Map<String, Node> relationships = new LinkedHashMap<>();
    private final Map<String, Node> interfaces = new LinkedHashMap<>();
    private final Map<String, Attr> attributes = new LinkedHashMap<>();
    private final Map<String, Pol> policies = new LinkedHashMap<>();
    private final Map<String, String> expressions = new ConcurrentHashMap<>();
    private final Map<String, String> symbolic = new LinkedHashMap<>();
    private final Map<String, Person> persons = new LinkedHashMap<>();
    private final List<Seed> seeds = new ArrayList<>();

    public static synchronized Schema get() {
        if (instance == null) {
            Schema s = new Schema();
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl == null) cl = Schema.class.getClassLoader();
                List<URL> urls = Collections.list(cl.getResources("platform-data.json"));
                // main data first, test data after it (test resources override)
                urls.sort((a, b) -> Boolean.compare(a.toString().contains("test-classes"), b.toString().contains("test-classes")));
                for (URL url : urls) {
                    try (InputStream in = url.openStream(); JsonReader r = Json.createReader(in)) {
                        s.merge(r.readObject());
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("cannot read platform-data.json: " + e.getMessage(), e);
            }
            instance = s;
        }
        return instance;
    }

    private Schema() {}

    // ---- loading ----

    private void merge(JsonObject data) {
        nodes(data, "types", types);
        nodes(data, "relationships", relationships);
        nodes(data, "interfaces", interfaces);
        for (Map.Entry<String, JsonValue> e : obj(data, "attributes").entrySet()) {
            JsonObject a = e.getValue().asJsonObject();
            attributes.put(e.getKey(), new Attr(e.getKey(), a.getString("type", "string"), a.getString("default", ""),
                    strings(a, "range"), a.getBoolean("multiValue", false), map(a, "properties")));
        }
        for (Map.Entry<String, JsonValue> e : obj(data, "policies").entrySet()) {
            JsonObject p = e.getValue().asJsonObject();
            Map<String, Map<String, List<String>>> access = new LinkedHashMap<>();
            for (Map.Entry<String, JsonValue> state : obj(p, "access").entrySet()) {
                Map<String, List<String>> holders = new LinkedHashMap<>();
                for (String kind : state.getValue().asJsonObject().keySet()) {
                    holders.put(kind, strings(state.getValue().asJsonObject(), kind));
                }
                access.put(state.getKey(), holders);
            }
            policies.put(e.getKey(), new Pol(e.getKey(), strings(p, "states"), strings(p, "majorSequence"),
                    strings(p, "minorSequence"), strings(p, "types"), access));
        }
        expressions.putAll(map(data, "expressions"));
        symbolic.putAll(map(data, "symbolic"));
        for (Map.Entry<String, JsonValue> e : obj(data, "persons").entrySet()) {
            JsonObject p = e.getValue().asJsonObject();
            persons.put(e.getKey(), new Person(e.getKey(), p.getString("fullName", e.getKey()), p.getString("company", ""),
                    strings(p, "assignments"), new ConcurrentHashMap<>(map(p, "properties"))));
        }
        JsonArray sa = data.containsKey("seeds") ? data.getJsonArray("seeds") : JsonValue.EMPTY_JSON_ARRAY;
        for (JsonValue v : sa) {
            JsonObject o = v.asJsonObject();
            seeds.add(new Seed(o.getString("type"), o.getString("name"), o.getString("revision", ""),
                    o.getString("policy", null), o.getString("current", null), map(o, "attributes")));
        }
    }

    private static void nodes(JsonObject data, String key, Map<String, Node> into) {
        for (Map.Entry<String, JsonValue> e : obj(data, key).entrySet()) {
            JsonObject n = e.getValue().asJsonObject();
            Map<String, Trig> trigs = new LinkedHashMap<>();
            for (Map.Entry<String, JsonValue> t : obj(n, "triggers").entrySet()) {
                JsonObject to = t.getValue().asJsonObject();
                trigs.put(t.getKey(), new Trig(to.getString("program"), strings(to, "args")));
            }
            into.put(e.getKey(), new Node(n.get("parent") instanceof JsonString p ? p.getString() : null,
                    n.getBoolean("abstract", false), n.getBoolean("hidden", false), strings(n, "attributes"),
                    new ConcurrentHashMap<>(map(n, "properties")), trigs));
        }
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonValue v = o.get(key);
        return v instanceof JsonObject jo ? jo : JsonValue.EMPTY_JSON_OBJECT;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> l = new ArrayList<>();
        JsonValue v = o.get(key);
        if (v instanceof JsonArray a) for (JsonValue x : a) l.add(text(x));
        return l;
    }

    private static Map<String, String> map(JsonObject o, String key) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonValue> e : obj(o, key).entrySet()) m.put(e.getKey(), text(e.getValue()));
        return m;
    }

    private static String text(JsonValue v) {
        return v instanceof JsonString s ? s.getString() : v.toString();
    }

    // ---- types, relationships, interfaces ----

    private Node node(String name) {
        if (name == null) return null;
        Node n = types.get(name);
        if (n == null) n = relationships.get(name);
        if (n == null) n = interfaces.get(name);
        return n;
    }

    public boolean isType(String name) { return name != null && types.containsKey(name); }

    public boolean isRelationship(String name) { return name != null && relationships.containsKey(name); }

    public boolean isInterface(String name) { return name != null && interfaces.containsKey(name); }

    public String parent(String typeOrRel) {
        Node n = node(typeOrRel);
        return n == null ? null : n.parent();
    }

    public boolean isKindOf(String typeOrRel, String ancestor) {
        if (typeOrRel == null || ancestor == null) return false;
        for (String t = typeOrRel; t != null; t = parent(t)) {
            if (t.equals(ancestor)) return true;
        }
        return false;
    }

    public String root(String type) {
        String t = type;
        for (String p = parent(t); p != null; p = parent(t)) t = p;
        return t;
    }

    public List<String> derivatives(String type) {
        List<String> out = new ArrayList<>();
        addChildren(type, types.containsKey(type) ? types : relationships.containsKey(type) ? relationships : interfaces, out);
        return out;
    }

    private void addChildren(String name, Map<String, Node> family, List<String> out) {
        for (Map.Entry<String, Node> e : family.entrySet()) {
            if (name.equals(e.getValue().parent())) {
                out.add(e.getKey());
                addChildren(e.getKey(), family, out);
            }
        }
    }

    public boolean isAbstract(String type) {
        Node n = node(type);
        return n != null && n.isAbstract();
    }

    public boolean isHidden(String type) {
        Node n = node(type);
        return n != null && n.hidden();
    }

    public List<String> attributesOf(String typeRelOrInterface) {
        List<String> chain = new ArrayList<>();
        for (String t = typeRelOrInterface; t != null && node(t) != null; t = parent(t)) chain.add(0, t);
        List<String> out = new ArrayList<>();
        for (String t : chain) {
            for (String a : node(t).attributes()) if (!out.contains(a)) out.add(a);
        }
        return out;
    }

    public Attr attribute(String name) { return name == null ? null : attributes.get(name); }

    // ---- policies ----

    public Pol policy(String name) { return name == null ? null : policies.get(name); }

    public String defaultPolicy(String type) {
        for (String t = type; t != null; t = parent(t)) {
            for (Pol p : policies.values()) if (p.types().contains(t)) return p.name();
        }
        return null;
    }

    // ---- settings ----

    public String expression(String name) { return name == null ? null : expressions.get(name); }

    public void setExpression(String name, String value) { expressions.put(name, value == null ? "" : value); }

    public String typeProperty(String type, String key) {
        Node n = node(type);
        if (n == null) return "";
        String v = n.properties().get(key);
        return v == null ? "" : v;
    }

    public void setTypeProperty(String type, String key, String value) {
        Node n = node(type);
        if (n == null) throw new IllegalArgumentException("no such type: " + type);
        n.properties().put(key, value == null ? "" : value);
    }

    public String symbolic(String symbolicName) { return symbolicName == null ? null : symbolic.get(symbolicName); }

    public Trig trigger(String relType, String event) {
        for (String r = relType; r != null; r = parent(r)) {
            Node n = relationships.get(r);
            if (n == null) return null;
            Trig t = n.triggers().get(event);
            if (t != null) return t;
        }
        return null;
    }

    // ---- persons, seeds ----

    public Person person(String name) { return name == null ? null : persons.get(name); }

    public List<Seed> seeds() { return Collections.unmodifiableList(seeds); }
}

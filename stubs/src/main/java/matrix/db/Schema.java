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

    /** An attribute definition. */
    public static final class Attr {
        private final String name;
        private final String type;
        private final String defaultValue;
        private final List<String> range;
        private final boolean multiValue;
        private final Map<String, String> properties;

        Attr(String name, String type, String defaultValue, List<String> range, boolean multiValue,
             Map<String, String> properties) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
            this.range = range;
            this.multiValue = multiValue;
            this.properties = properties;
        }

        public String name() {
            return name;
        }

        public String type() {
            return type;
        }

        public String defaultValue() {
            return defaultValue;
        }

        public List<String> range() {
            return range;
        }

        public boolean multiValue() {
            return multiValue;
        }

        public Map<String, String> properties() {
            return properties;
        }
    }

    /** A policy: its states in order, its revision sequences, the types it governs and the access per state. */
    public static final class Pol {
        private final String name;
        private final List<String> states;
        private final List<String> majorSequence;
        private final List<String> minorSequence;
        private final List<String> types;
        private final Map<String, Map<String, List<String>>> access;

        Pol(String name, List<String> states, List<String> majorSequence, List<String> minorSequence,
            List<String> types, Map<String, Map<String, List<String>>> access) {
            this.name = name;
            this.states = states;
            this.majorSequence = majorSequence;
            this.minorSequence = minorSequence;
            this.types = types;
            this.access = access;
        }

        public String name() {
            return name;
        }

        public List<String> states() {
            return states;
        }

        public List<String> majorSequence() {
            return majorSequence;
        }

        public List<String> minorSequence() {
            return minorSequence;
        }

        public List<String> types() {
            return types;
        }

        /** state -> access (read, modify) -> the roles that hold it; a state or access not named is granted to all. */
        public Map<String, Map<String, List<String>>> access() {
            return access;
        }
    }

    /** A check trigger: the program "pkg.Class.method" and the selects whose values it takes. */
    public static final class Trig {
        private final String program;
        private final List<String> args;

        Trig(String program, List<String> args) {
            this.program = program;
            this.args = args;
        }

        public String program() {
            return program;
        }

        public List<String> args() {
            return args;
        }
    }

    /** A person: full name, company, assignments "ctx::Role.Org.Project" and properties. */
    public static final class Person {
        private final String fullName;
        private final String company;
        private final List<String> assignments;
        private final Map<String, String> properties;

        Person(String fullName, String company, List<String> assignments, Map<String, String> properties) {
            this.fullName = fullName;
            this.company = company;
            this.assignments = assignments;
            this.properties = properties;
        }

        public String fullName() {
            return fullName;
        }

        public String company() {
            return company;
        }

        public List<String> assignments() {
            return assignments;
        }

        public Map<String, String> properties() {
            return properties;
        }
    }

    /** An object the store holds from its start. */
    public static final class Seed {
        private final String type;
        private final String name;
        private final String revision;
        private final String policy;
        private final String current;
        private final Map<String, String> attributes;

        Seed(String type, String name, String revision, String policy, String current, Map<String, String> attributes) {
            this.type = type;
            this.name = name;
            this.revision = revision;
            this.policy = policy;
            this.current = current;
            this.attributes = attributes;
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

        public String current() {
            return current;
        }

        public Map<String, String> attributes() {
            return attributes;
        }
    }

    /** A type, relationship or interface. */
    private static final class Node {
        private final String parent;
        private final boolean isAbstract;
        private final boolean hidden;
        private final List<String> attributes;
        private final Map<String, String> properties;
        private final Map<String, Trig> triggers;

        Node(String parent, boolean isAbstract, boolean hidden, List<String> attributes, Map<String, String> properties,
             Map<String, Trig> triggers) {
            this.parent = parent;
            this.isAbstract = isAbstract;
            this.hidden = hidden;
            this.attributes = attributes;
            this.properties = properties;
            this.triggers = triggers;
        }
    }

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

    /** The schema, read on first use. */
    public static synchronized Schema get() {
        if (instance == null) {
            Schema schema = new Schema();
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) {
                    loader = Schema.class.getClassLoader();
                }
                List<URL> urls = Collections.list(loader.getResources("platform-data.json"));
                // main data first, test data after it (test resources override)
                urls.sort((first, second) -> Boolean.compare(first.toString().contains("test-classes"),
                        second.toString().contains("test-classes")));
                for (URL url : urls) {
                    try (InputStream in = url.openStream(); JsonReader reader = Json.createReader(in)) {
                        schema.merge(reader.readObject());
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("cannot read platform-data.json: " + e.getMessage(), e);
            }
            instance = schema;
        }
        return instance;
    }

    private Schema() {
    }

    // ---- loading ----

    private void merge(JsonObject data) {
        nodes(data, "types", types);
        nodes(data, "relationships", relationships);
        nodes(data, "interfaces", interfaces);
        for (Map.Entry<String, JsonValue> entry : obj(data, "attributes").entrySet()) {
            JsonObject attribute = entry.getValue().asJsonObject();
            attributes.put(entry.getKey(), new Attr(entry.getKey(), attribute.getString("type", "string"),
                    attribute.getString("default", ""), strings(attribute, "range"),
                    attribute.getBoolean("multiValue", false), map(attribute, "properties")));
        }
        for (Map.Entry<String, JsonValue> entry : obj(data, "policies").entrySet()) {
            JsonObject policy = entry.getValue().asJsonObject();
            Map<String, Map<String, List<String>>> access = new LinkedHashMap<>();
            for (Map.Entry<String, JsonValue> state : obj(policy, "access").entrySet()) {
                Map<String, List<String>> holders = new LinkedHashMap<>();
                for (String kind : state.getValue().asJsonObject().keySet()) {
                    holders.put(kind, strings(state.getValue().asJsonObject(), kind));
                }
                access.put(state.getKey(), holders);
            }
            policies.put(entry.getKey(), new Pol(entry.getKey(), strings(policy, "states"), strings(policy, "majorSequence"),
                    strings(policy, "minorSequence"), strings(policy, "types"), access));
        }
        expressions.putAll(map(data, "expressions"));
        symbolic.putAll(map(data, "symbolic"));
        for (Map.Entry<String, JsonValue> entry : obj(data, "persons").entrySet()) {
            JsonObject person = entry.getValue().asJsonObject();
            persons.put(entry.getKey(), new Person(person.getString("fullName", entry.getKey()),
                    person.getString("company", ""), strings(person, "assignments"),
                    new ConcurrentHashMap<>(map(person, "properties"))));
        }
        JsonArray seedArray = data.containsKey("seeds") ? data.getJsonArray("seeds") : JsonValue.EMPTY_JSON_ARRAY;
        for (JsonValue value : seedArray) {
            JsonObject seed = value.asJsonObject();
            seeds.add(new Seed(seed.getString("type"), seed.getString("name"), seed.getString("revision", ""),
                    seed.getString("policy", null), seed.getString("current", null), map(seed, "attributes")));
        }
    }

    private static void nodes(JsonObject data, String key, Map<String, Node> into) {
        for (Map.Entry<String, JsonValue> entry : obj(data, key).entrySet()) {
            JsonObject node = entry.getValue().asJsonObject();
            Map<String, Trig> triggers = new LinkedHashMap<>();
            for (Map.Entry<String, JsonValue> trigger : obj(node, "triggers").entrySet()) {
                JsonObject definition = trigger.getValue().asJsonObject();
                triggers.put(trigger.getKey(), new Trig(definition.getString("program"), strings(definition, "args")));
            }
            String parent = null;
            if (node.get("parent") instanceof JsonString) {
                parent = ((JsonString) node.get("parent")).getString();
            }
            into.put(entry.getKey(), new Node(parent, node.getBoolean("abstract", false), node.getBoolean("hidden", false),
                    strings(node, "attributes"), new ConcurrentHashMap<>(map(node, "properties")), triggers));
        }
    }

    private static JsonObject obj(JsonObject object, String key) {
        JsonValue value = object.get(key);
        if (value instanceof JsonObject) {
            return (JsonObject) value;
        }
        return JsonValue.EMPTY_JSON_OBJECT;
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> list = new ArrayList<>();
        JsonValue value = object.get(key);
        if (value instanceof JsonArray) {
            for (JsonValue item : (JsonArray) value) {
                list.add(text(item));
            }
        }
        return list;
    }

    private static Map<String, String> map(JsonObject object, String key) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonValue> entry : obj(object, key).entrySet()) {
            map.put(entry.getKey(), text(entry.getValue()));
        }
        return map;
    }

    private static String text(JsonValue value) {
        if (value instanceof JsonString) {
            return ((JsonString) value).getString();
        }
        return value.toString();
    }

    // ---- types, relationships, interfaces ----

    private Node node(String name) {
        if (name == null) {
            return null;
        }
        Node node = types.get(name);
        if (node == null) {
            node = relationships.get(name);
        }
        if (node == null) {
            node = interfaces.get(name);
        }
        return node;
    }

    public boolean isType(String name) {
        return name != null && types.containsKey(name);
    }

    public boolean isRelationship(String name) {
        return name != null && relationships.containsKey(name);
    }

    public boolean isInterface(String name) {
        return name != null && interfaces.containsKey(name);
    }

    /** The direct parent of a type, relationship or interface; null at a root or for an unknown name. */
    public String parent(String typeOrRel) {
        Node node = node(typeOrRel);
        return node == null ? null : node.parent;
    }

    public boolean isKindOf(String typeOrRel, String ancestor) {
        if (typeOrRel == null || ancestor == null) {
            return false;
        }
        for (String type = typeOrRel; type != null; type = parent(type)) {
            if (type.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    public String root(String type) {
        String root = type;
        for (String parent = parent(root); parent != null; parent = parent(root)) {
            root = parent;
        }
        return root;
    }

    /** All types derived from the type, at every depth. */
    public List<String> derivatives(String type) {
        List<String> out = new ArrayList<>();
        addChildren(type, types.containsKey(type) ? types : relationships.containsKey(type) ? relationships : interfaces, out);
        return out;
    }

    private void addChildren(String name, Map<String, Node> family, List<String> out) {
        for (Map.Entry<String, Node> entry : family.entrySet()) {
            if (name.equals(entry.getValue().parent)) {
                out.add(entry.getKey());
                addChildren(entry.getKey(), family, out);
            }
        }
    }

    public boolean isAbstract(String type) {
        Node node = node(type);
        return node != null && node.isAbstract;
    }

    public boolean isHidden(String type) {
        Node node = node(type);
        return node != null && node.hidden;
    }

    /** The attributes of a type, relationship or interface, its ancestors' first. */
    public List<String> attributesOf(String typeRelOrInterface) {
        List<String> chain = new ArrayList<>();
        for (String type = typeRelOrInterface; type != null && node(type) != null; type = parent(type)) {
            chain.add(0, type);
        }
        List<String> out = new ArrayList<>();
        for (String type : chain) {
            for (String attribute : node(type).attributes) {
                if (!out.contains(attribute)) {
                    out.add(attribute);
                }
            }
        }
        return out;
    }

    public Attr attribute(String name) {
        return name == null ? null : attributes.get(name);
    }

    // ---- policies ----

    public Pol policy(String name) {
        return name == null ? null : policies.get(name);
    }

    /** The first policy that governs the type or one of its ancestors. */
    public String defaultPolicy(String type) {
        for (String ancestor = type; ancestor != null; ancestor = parent(ancestor)) {
            for (Pol policy : policies.values()) {
                if (policy.types().contains(ancestor)) {
                    return policy.name();
                }
            }
        }
        return null;
    }

    // ---- settings ----

    public String expression(String name) {
        return name == null ? null : expressions.get(name);
    }

    public void setExpression(String name, String value) {
        expressions.put(name, value == null ? "" : value);
    }

    public String typeProperty(String type, String key) {
        Node node = node(type);
        if (node == null) {
            return "";
        }
        String value = node.properties.get(key);
        return value == null ? "" : value;
    }

    public void setTypeProperty(String type, String key, String value) {
        Node node = node(type);
        if (node == null) {
            throw new IllegalArgumentException("no such type: " + type);
        }
        node.properties.put(key, value == null ? "" : value);
    }

    public String symbolic(String symbolicName) {
        return symbolicName == null ? null : symbolic.get(symbolicName);
    }

    /** The check trigger of the relationship type (or its nearest ancestor) for the event, null when none. */
    public Trig trigger(String relType, String event) {
        for (String type = relType; type != null; type = parent(type)) {
            Node node = relationships.get(type);
            if (node == null) {
                return null;
            }
            Trig trigger = node.triggers.get(event);
            if (trigger != null) {
                return trigger;
            }
        }
        return null;
    }

    // ---- persons, seeds ----

    public Person person(String name) {
        return name == null ? null : persons.get(name);
    }

    public List<Seed> seeds() {
        return Collections.unmodifiableList(seeds);
    }
}

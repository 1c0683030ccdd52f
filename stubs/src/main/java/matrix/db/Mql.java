// Stand-in internal: the platform's MQL, limited to the command templates the project runs, over the store and the schema.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Commands (arguments as $1, $2 ...; "dump [sep]" prints values only, joined by sep, "," by default):
 * query connection type T where W select S.. dump D; print expression E select S.. dump; modify expression E value V;
 * print type T select S.. dump; modify type T property P value V; print connection R select S.. dump;
 * print attribute A select S.. dump; print person P select S.. dump; modify bus T N R current S;
 * print bus T N R select S.. dump; expand bus ID rel P from|to recurse [to N] select bus S.. dump D recordseparator R.
 */
public final class Mql {

    private Mql() {
    }

    public static String run(Context ctx, String command, String... args) throws MatrixException {
        List<String> t = tokens(command, args == null ? new String[0] : args);
        if (t.size() < 3) throw unsupported(command);
        String verb = t.get(0) + " " + t.get(1);
        switch (verb) {
            case "query connection": return queryConnection(ctx, t, command);
            case "print expression": return print(t, 3, (s) -> expression(t.get(2), s));
            case "modify expression": return modifyExpression(ctx, t, command);
            case "print type": return print(t, 3, (s) -> typeSelect(t.get(2), s));
            case "modify type": return modifyType(ctx, t, command);
            case "print connection": {
                Store.Rel r = Store.get().requireRel(t.get(2));
                return print(t, 3, (s) -> Store.get().select(r, s));
            }
            case "print attribute": return print(t, 3, (s) -> attributeSelect(t.get(2), s));
            case "print person": return print(t, 3, (s) -> personSelect(t.get(2), s));
            case "print bus": {
                int sel = t.indexOf("select");
                Store.Obj o = bus(t, sel);
                return print(t, sel, (s) -> Store.get().select(o, s));
            }
            case "modify bus": return modifyBus(ctx, t, command);
            case "expand bus": return expand(t, command);
            default: throw unsupported(command);
        }
    }

    private static MatrixException unsupported(String command) {
        return new MatrixException("MQL command not known to the stand-in: " + command);
    }

    /** Splits on blanks, keeps quoted parts whole, drops a final ';', then puts the $N arguments in. */
    static List<String> tokens(String command, String[] args) {
        List<String> out = new ArrayList<>();
        String c = command.trim();
        if (c.endsWith(";")) c = c.substring(0, c.length() - 1);
        int i = 0;
        while (i < c.length()) {
            char ch = c.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
                continue;
            }
            StringBuilder b = new StringBuilder();
            if (ch == '\'' || ch == '"') {
                int e = c.indexOf(ch, i + 1);
                if (e < 0) e = c.length();
                b.append(c, i + 1, e);
                i = e + 1;
            } else {
                while (i < c.length() && !Character.isWhitespace(c.charAt(i))) b.append(c.charAt(i++));
            }
            String tok = b.toString();
            if (tok.matches("\\$\\d+")) {
                int n = Integer.parseInt(tok.substring(1));
                tok = n >= 1 && n <= args.length ? args[n - 1] : tok;
            }
            out.add(tok);
        }
        return out;
    }

    private interface Sel {
        List<String> apply(String select) throws MatrixException;
    }

    /** "... select S1 S2 ... [dump [sep]]" from token index 'at' (the "select" keyword). */
    private static String print(List<String> t, int at, Sel sel) throws MatrixException {
        if (at < 0 || at >= t.size() || !t.get(at).equals("select")) {
            // no select: the name is printed to show the element exists
            sel.apply("name");
            return t.get(2);
        }
        List<String> selects = new ArrayList<>();
        int i = at + 1;
        while (i < t.size() && !t.get(i).equals("dump")) selects.add(t.get(i++));
        boolean dump = i < t.size();
        String sep = dump && i + 1 < t.size() ? t.get(i + 1) : ",";
        List<String> out = new ArrayList<>();
        StringBuilder lines = new StringBuilder();
        for (String s : selects) {
            List<String> v = sel.apply(s);
            if (v == null) v = List.of();
            out.addAll(v);
            for (String x : v) lines.append("    ").append(s).append(" = ").append(x).append('\n');
        }
        return dump ? String.join(sep, out) : lines.toString().stripTrailing();
    }

    // ---- expressions, types, attributes, persons (schema) ----

    private static List<String> expression(String name, String select) throws MatrixException {
        String v = Schema.get().expression(name);
        if (v == null) throw new MatrixException("Expression '" + name + "' does not exist");
        return switch (select) {
            case "value" -> List.of(v);
            case "name" -> List.of(name);
            default -> null;
        };
    }

    private static String modifyExpression(Context ctx, List<String> t, String command) throws MatrixException {
        if (t.size() != 5 || !t.get(3).equals("value")) throw unsupported(command);
        Schema s = Schema.get();
        String name = t.get(2);
        String old = s.expression(name);
        if (old == null) throw new MatrixException("Expression '" + name + "' does not exist");
        synchronized (Store.get()) {
            s.setExpression(name, t.get(4));
            ctx.recordUndo(() -> s.setExpression(name, old));
        }
        return "";
    }

    private static String bracket(String sel, String prefix) {
        if (!sel.startsWith(prefix + "[")) return null;
        int e = sel.indexOf(']', prefix.length());
        return e < 0 ? null : sel.substring(prefix.length() + 1, e);
    }

    private static List<String> bools(List<Boolean> bs) {
        List<String> out = new ArrayList<>();
        for (boolean b : bs) out.add(b ? "TRUE" : "FALSE");
        return out;
    }

    private static List<String> typeSelect(String type, String select) throws MatrixException {
        Schema s = Schema.get();
        if (!s.isType(type) && !s.isRelationship(type)) throw new MatrixException("Type '" + type + "' does not exist");
        String v;
        switch (select) {
            case "name": return List.of(type);
            case "kindof": return List.of(s.root(type));
            case "derived": return s.parent(type) == null ? List.of() : List.of(s.parent(type));
            case "abstract": return bools(List.of(s.isAbstract(type)));
            case "hidden": return bools(List.of(s.isHidden(type)));
            case "derivative": return s.derivatives(type);
            case "derivative.hidden": return bools(s.derivatives(type).stream().map(s::isHidden).toList());
            case "derivative.abstract": return bools(s.derivatives(type).stream().map(s::isAbstract).toList());
            case "attribute": return s.attributesOf(type);
            default: break;
        }
        if ((v = bracket(select, "kindof")) != null) return bools(List.of(s.isKindOf(type, v)));
        if ((v = bracket(select, "property")) != null && select.endsWith("].value")) return List.of(s.typeProperty(type, v));
        return null;
    }

    private static String modifyType(Context ctx, List<String> t, String command) throws MatrixException {
        if (t.size() != 7 || !t.get(3).equals("property") || !t.get(5).equals("value")) throw unsupported(command);
        Schema s = Schema.get();
        String type = t.get(2), key = t.get(4);
        if (!s.isType(type)) throw new MatrixException("Type '" + type + "' does not exist");
        String old = s.typeProperty(type, key);
        synchronized (Store.get()) {
            s.setTypeProperty(type, key, t.get(6));
            ctx.recordUndo(() -> s.setTypeProperty(type, key, old));
        }
        return "";
    }

    private static List<String> attributeSelect(String name, String select) throws MatrixException {
        Schema.Attr a = Schema.get().attribute(name);
        if (a == null) throw new MatrixException("Attribute '" + name + "' does not exist");
        String v;
        switch (select) {
            case "name": return List.of(name);
            case "type": return List.of(a.type() == null ? "string" : a.type());
            case "default": return List.of(a.defaultValue() == null ? "" : a.defaultValue());
            case "range": return a.range();
            case "multivalue": return bools(List.of(a.multiValue()));
            default: break;
        }
        if ((v = bracket(select, "property")) != null && select.endsWith("].value")) {
            String p = a.properties().get(v);
            return List.of(p == null ? "" : p);
        }
        return null;
    }

    private static List<String> personSelect(String name, String select) throws MatrixException {
        Schema.Person p = Schema.get().person(name);
        if (p == null) throw new MatrixException("Person '" + name + "' does not exist");
        String v;
        switch (select) {
            case "name": return List.of(name);
            case "fullname": return List.of(p.fullName() == null ? name : p.fullName());
            case "company": return List.of(p.company() == null ? "" : p.company());
            case "assignment": return p.assignments();
            default: break;
        }
        if ((v = bracket(select, "property")) != null && select.endsWith("].value")) {
            String x = p.properties().get(v);
            return List.of(x == null ? "" : x);
        }
        v = bracket(select, "assignment.roleassignment");
        if (v == null) v = bracket(select, "assignment");
        if (v != null) {
            // "ctx::Role.Org.Project" with * for any part
            Pattern pat = Pattern.compile(Pattern.quote(v).replace("*", "\\E.*\\Q"));
            boolean any = p.assignments().stream().anyMatch(a -> pat.matcher(a).matches());
            return bools(List.of(any));
        }
        return null;
    }

    // ---- business objects and connections (store) ----

    /** The object named by "T N R" or by an id in the tokens between "bus" and index 'end'. */
    private static Store.Obj bus(List<String> t, int end) throws MatrixException {
        if (end < 0) end = t.size();
        if (end == 5) {
            Store.Obj o = Store.get().find(t.get(2), t.get(3), t.get(4));
            if (o == null) throw new MatrixException("Business object '" + t.get(2) + " " + t.get(3) + " " + t.get(4) + "' does not exist");
            return o;
        }
        return Store.get().requireObj(t.get(2));
    }

    private static String modifyBus(Context ctx, List<String> t, String command) throws MatrixException {
        int at = t.indexOf("current");
        if (at < 0 || at + 2 != t.size()) throw unsupported(command);
        Store.get().setBasic(ctx, bus(t, at), "current", t.get(at + 1));
        return "";
    }

    private static String queryConnection(Context ctx, List<String> t, String command) throws MatrixException {
        if (!t.get(2).equals("type")) throw unsupported(command);
        String type = t.get(3);
        int w = t.indexOf("where"), sel = t.indexOf("select"), dump = t.indexOf("dump");
        String where = w < 0 ? "" : t.get(w + 1);
        List<String> selects = sel < 0 ? List.of() : t.subList(sel + 1, dump < 0 ? t.size() : dump);
        String sep = dump >= 0 && dump + 1 < t.size() ? t.get(dump + 1) : ",";
        Store store = Store.get();
        List<String> lines = new ArrayList<>();
        for (Store.Rel r : store.allRels()) {
            if (!Store.matches(r.type(), type) || !where(store, r, where)) continue;
            List<String> fields = new ArrayList<>();
            fields.add(r.id());
            for (String s : selects) {
                List<String> v = store.select(r, s);
                if (v != null) fields.addAll(v);
            }
            lines.add(String.join(sep, fields));
        }
        return String.join("\n", lines);
    }

    /** "sel==value && sel!=value ..." on a connection. */
    private static boolean where(Store store, Store.Rel r, String where) throws MatrixException {
        if (where.isBlank()) return true;
        for (String term : where.split("&&")) {
            term = term.trim();
            boolean neg = term.contains("!=");
            String[] lr = term.split(neg ? "!=" : "==", 2);
            if (lr.length != 2) throw new MatrixException("Bad where clause: " + where);
            String value = lr[1].trim().replaceAll("^['\"]|['\"]$", "");
            List<String> v = store.select(r, lr[0].trim());
            boolean eq = v != null && v.contains(value);
            if (eq == neg) return false;
        }
        return true;
    }

    private static String expand(List<String> t, String command) throws MatrixException {
        Store store = Store.get();
        int i = t.indexOf("select");
        Store.Obj root = bus(t, Math.min(t.indexOf("rel") < 0 ? t.size() : t.indexOf("rel"), i < 0 ? t.size() : i));
        String relPattern = "*", typePattern = "*";
        boolean from = false, to = false;
        int recurse = 1;
        for (int k = 3; k < t.size() && !t.get(k).equals("select") && !t.get(k).equals("dump"); k++) {
            switch (t.get(k)) {
                case "rel", "relationship" -> relPattern = t.get(++k);
                case "type" -> typePattern = t.get(++k);
                case "from" -> from = true;
                case "to" -> to = true;
                case "recurse" -> {
                    recurse = 0;
                    if (k + 2 < t.size() && t.get(k + 1).equals("to")) {
                        recurse = t.get(k + 2).equals("all") ? 0 : Integer.parseInt(t.get(k + 2));
                        k += 2;
                    }
                }
                default -> { }
            }
        }
        if (!from && !to) from = to = true;
        List<String> selects = new ArrayList<>();
        int dump = t.indexOf("dump");
        if (i >= 0) {
            int k = i + 1;
            if (k < t.size() && t.get(k).equals("bus")) k++;
            for (; k < t.size() && !t.get(k).equals("dump"); k++) selects.add(t.get(k));
        }
        String sep = dump >= 0 && dump + 1 < t.size() && !t.get(dump + 1).equals("recordseparator") ? t.get(dump + 1) : ",";
        int rs = t.indexOf("recordseparator");
        String recordSep = rs >= 0 && rs + 1 < t.size() ? t.get(rs + 1) : "\n";
        StringBuilder out = new StringBuilder();
        for (Store.Row row : store.expand(root, relPattern, typePattern, to, from, recurse)) {
            Store.Obj o = row.obj();
            List<String> fields = new ArrayList<>(List.of(String.valueOf(row.level()), row.rel().type(),
                    row.rel().from() == row.parent() ? "to" : "from", o.type(), o.name(), o.revision()));
            for (String s : selects) {
                List<String> v = store.select(o, s);
                fields.add(v == null ? "" : String.join(sep, v));
            }
            out.append(String.join(sep, fields)).append(recordSep);
        }
        return out.toString();
    }
}

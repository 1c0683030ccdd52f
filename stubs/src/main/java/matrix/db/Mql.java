// Stand-in internal: the platform's MQL, limited to the command templates the project runs, over the store and the schema.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Commands (arguments as $1, $2 ...; "dump [sep]" prints values only, joined by sep, "," by default):
 * query connection type T where "S==V && .." select S.. dump D; print expression E select S.. dump; modify expression E value V;
 * print type T select S.. dump; modify type T property P value V; print connection R select S.. dump;
 * print attribute A select S.. dump; print person P select S.. dump; modify bus T N R|ID current S;
 * print bus T N R select S.. dump; expand bus ID rel P from|to [recurse] select bus S.. dump D recordseparator R.
 */
public final class Mql {

    private Mql() {
    }

    public static String run(Context ctx, String command, String... args) throws MatrixException {
        List<String> t = tokens(command, args == null ? new String[0] : args);
        String verb = t.get(0) + " " + t.get(1);
        switch (verb) {
            case "query connection": return queryConnection(ctx, t);
            case "print expression": return print(t, 3, (s) -> expression(t.get(2), s));
            case "modify expression": return modifyExpression(ctx, t);
            case "print type": return print(t, 3, (s) -> typeSelect(t.get(2), s));
            case "modify type": return modifyType(ctx, t);
            case "print connection": {
                Store.Rel r = Store.get().requireRel(t.get(2));
                return print(t, 3, (s) -> Store.get().select(ctx, r, s));
            }
            case "print attribute": return print(t, 3, (s) -> attributeSelect(t.get(2), s));
            case "print person": return print(t, 3, (s) -> personSelect(t.get(2), s));
            case "print bus": {
                int sel = t.indexOf("select");
                Store.Obj o = bus(t, sel);
                return print(t, sel, (s) -> Store.get().select(ctx, o, s));
            }
            case "modify bus": {
                int at = t.indexOf("current");
                Store.get().setBasic(ctx, bus(t, at), "current", t.get(at + 1));
                return "";
            }
            case "expand bus": return expand(ctx, t);
            default: throw new MatrixException("MQL command not known to the stand-in: " + command);
        }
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

    /** "... select S1 S2 ... dump [sep]" from token index 'at' (the "select" keyword). */
    private static String print(List<String> t, int at, Sel sel) throws MatrixException {
        int dump = t.indexOf("dump");
        String sep = dump + 1 < t.size() ? t.get(dump + 1) : ",";
        List<String> out = new ArrayList<>();
        for (String s : t.subList(at + 1, dump)) {
            List<String> v = sel.apply(s);
            if (v != null) out.addAll(v);
        }
        return String.join(sep, out);
    }

    // ---- expressions, types, attributes, persons (schema) ----

    private static List<String> expression(String name, String select) throws MatrixException {
        String v = Schema.get().expression(name);
        if (v == null) throw new MatrixException("Expression '" + name + "' does not exist");
        return select.equals("value") ? List.of(v) : null;
    }

    private static String modifyExpression(Context ctx, List<String> t) throws MatrixException {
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

    /** P of "property[P].value", else null. */
    private static String property(String select) {
        return select.endsWith(".value") ? Store.bracket(select.substring(0, select.length() - 6), "property") : null;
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
            case "kindof": return List.of(s.root(type));
            case "derivative": return s.derivatives(type);
            case "derivative.hidden": return bools(s.derivatives(type).stream().map(s::isHidden).toList());
            case "derivative.abstract": return bools(s.derivatives(type).stream().map(s::isAbstract).toList());
            case "attribute": return s.attributesOf(type);
            default: break;
        }
        if ((v = Store.bracket(select, "kindof")) != null) return Store.bool(s.isKindOf(type, v));
        if ((v = property(select)) != null) return List.of(s.typeProperty(type, v));
        return null;
    }

    private static String modifyType(Context ctx, List<String> t) throws MatrixException {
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
        if (select.equals("default")) return List.of(a.defaultValue());
        String v = property(select);
        return v == null ? null : List.of(a.properties().getOrDefault(v, ""));
    }

    private static List<String> personSelect(String name, String select) throws MatrixException {
        Schema.Person p = Schema.get().person(name);
        if (p == null) throw new MatrixException("Person '" + name + "' does not exist");
        if (select.equals("assignment")) return p.assignments();
        String v = property(select);
        if (v != null) return List.of(p.properties().getOrDefault(v, ""));
        v = Store.bracket(select, "assignment.roleassignment");
        if (v == null) v = Store.bracket(select, "assignment");
        if (v != null) {
            // "ctx::Role.Org.Project" with * for any part
            Pattern pat = Pattern.compile(Pattern.quote(v).replace("*", "\\E.*\\Q"));
            return Store.bool(p.assignments().stream().anyMatch(a -> pat.matcher(a).matches()));
        }
        return null;
    }

    // ---- business objects and connections (store) ----

    /** The object named by "T N R" or by an id in the tokens between "bus" and index 'end'. */
    private static Store.Obj bus(List<String> t, int end) throws MatrixException {
        if (end == 5) {
            Store.Obj o = Store.get().find(t.get(2), t.get(3), t.get(4));
            if (o == null) throw new MatrixException("Business object '" + t.get(2) + " " + t.get(3) + " " + t.get(4) + "' does not exist");
            return o;
        }
        return Store.get().requireObj(t.get(2));
    }

    private static String queryConnection(Context ctx, List<String> t) throws MatrixException {
        String type = t.get(3);
        int sel = t.indexOf("select"), dump = t.indexOf("dump");
        String where = t.get(t.indexOf("where") + 1);
        List<String> selects = t.subList(sel + 1, dump);
        String sep = dump + 1 < t.size() ? t.get(dump + 1) : ",";
        Store store = Store.get();
        List<String> lines = new ArrayList<>();
        for (Store.Rel r : store.allRels()) {
            if (!Store.matches(r.type(), type) || !where(ctx, store, r, where)) continue;
            List<String> fields = new ArrayList<>();
            fields.add(r.id());
            for (String s : selects) {
                List<String> v = store.select(ctx, r, s);
                if (v != null) fields.addAll(v);
            }
            lines.add(String.join(sep, fields));
        }
        return String.join("\n", lines);
    }

    /** "sel==value && sel==value ..." on a connection. */
    private static boolean where(Context ctx, Store store, Store.Rel r, String where) {
        for (String term : where.split("&&")) {
            String[] lr = term.split("==", 2);
            List<String> v = store.select(ctx, r, lr[0].trim());
            if (v == null || !v.contains(lr[1].trim())) return false;
        }
        return true;
    }

    private static String expand(Context ctx, List<String> t) throws MatrixException {
        Store store = Store.get();
        Store.Obj root = store.requireObj(t.get(2));
        int sel = t.indexOf("select"), dump = t.indexOf("dump");
        List<String> head = t.subList(3, sel);
        String relPattern = head.contains("rel") ? head.get(head.indexOf("rel") + 1) : "*";
        boolean from = head.contains("from"), to = head.contains("to");
        if (!from && !to) from = to = true;
        List<String> selects = t.subList(sel + 2, dump);
        String sep = t.get(dump + 1);
        String recordSep = t.get(t.indexOf("recordseparator") + 1);
        StringBuilder out = new StringBuilder();
        for (Store.Row row : store.expand(root, relPattern, "*", to, from, head.contains("recurse") ? 0 : 1)) {
            Store.Obj o = row.obj();
            List<String> fields = new ArrayList<>(List.of(String.valueOf(row.level()), row.rel().type(),
                    row.rel().from() == row.parent() ? "to" : "from", o.type(), o.name(), o.revision()));
            for (String s : selects) {
                List<String> v = store.select(ctx, o, s);
                fields.add(v == null ? "" : String.join(sep, v));
            }
            out.append(String.join(sep, fields)).append(recordSep);
        }
        return out.toString();
    }
}

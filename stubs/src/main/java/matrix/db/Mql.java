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

    /** Runs one of the command templates above; any other command is refused. */
    public static String run(Context ctx, String command, String... args) throws MatrixException {
        List<String> tokens = tokens(command, args == null ? new String[0] : args);
        String verb = tokens.get(0) + " " + tokens.get(1);
        switch (verb) {
            case "query connection":
                return queryConnection(ctx, tokens);
            case "print expression":
                return print(tokens, 3, select -> expression(tokens.get(2), select));
            case "modify expression":
                return modifyExpression(ctx, tokens);
            case "print type":
                return print(tokens, 3, select -> typeSelect(tokens.get(2), select));
            case "modify type":
                return modifyType(ctx, tokens);
            case "print connection": {
                Store.Rel rel = Store.get().requireRel(tokens.get(2));
                return print(tokens, 3, select -> Store.get().select(ctx, rel, select));
            }
            case "print attribute":
                return print(tokens, 3, select -> attributeSelect(tokens.get(2), select));
            case "print person":
                return print(tokens, 3, select -> personSelect(tokens.get(2), select));
            case "print bus": {
                int selectAt = tokens.indexOf("select");
                Store.Obj object = bus(tokens, selectAt);
                return print(tokens, selectAt, select -> Store.get().select(ctx, object, select));
            }
            case "modify bus": {
                int currentAt = tokens.indexOf("current");
                Store.get().setBasic(ctx, bus(tokens, currentAt), "current", tokens.get(currentAt + 1));
                return "";
            }
            case "expand bus":
                return expand(ctx, tokens);
            default:
                throw new MatrixException("MQL command not known to the stand-in: " + command);
        }
    }

    /** Splits on blanks, keeps quoted parts whole, drops a final ';', then puts the $N arguments in. */
    static List<String> tokens(String command, String[] args) {
        List<String> out = new ArrayList<>();
        String text = command.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
                continue;
            }
            StringBuilder token = new StringBuilder();
            if (ch == '\'' || ch == '"') {
                int end = text.indexOf(ch, i + 1);
                if (end < 0) {
                    end = text.length();
                }
                token.append(text, i + 1, end);
                i = end + 1;
            } else {
                while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
                    token.append(text.charAt(i));
                    i++;
                }
            }
            String tok = token.toString();
            if (tok.matches("\\$\\d+")) {
                int number = Integer.parseInt(tok.substring(1));
                tok = number >= 1 && number <= args.length ? args[number - 1] : tok;
            }
            out.add(tok);
        }
        return out;
    }

    private interface Sel {
        List<String> apply(String select) throws MatrixException;
    }

    /** "... select S1 S2 ... dump [sep]" from token index 'at' (the "select" keyword). */
    private static String print(List<String> tokens, int at, Sel sel) throws MatrixException {
        int dump = tokens.indexOf("dump");
        String sep = dump + 1 < tokens.size() ? tokens.get(dump + 1) : ",";
        List<String> out = new ArrayList<>();
        for (String select : tokens.subList(at + 1, dump)) {
            List<String> values = sel.apply(select);
            if (values != null) {
                out.addAll(values);
            }
        }
        return String.join(sep, out);
    }

    // ---- expressions, types, attributes, persons (schema) ----

    private static List<String> expression(String name, String select) throws MatrixException {
        String value = Schema.get().expression(name);
        if (value == null) {
            throw new MatrixException("Expression '" + name + "' does not exist");
        }
        return select.equals("value") ? List.of(value) : null;
    }

    private static String modifyExpression(Context ctx, List<String> tokens) throws MatrixException {
        Schema schema = Schema.get();
        String name = tokens.get(2);
        String old = schema.expression(name);
        if (old == null) {
            throw new MatrixException("Expression '" + name + "' does not exist");
        }
        synchronized (Store.get()) {
            schema.setExpression(name, tokens.get(4));
            ctx.recordUndo(() -> schema.setExpression(name, old));
        }
        return "";
    }

    /** P of "property[P].value", else null. */
    private static String property(String select) {
        return select.endsWith(".value") ? Store.bracket(select.substring(0, select.length() - 6), "property") : null;
    }

    private static List<String> bools(List<Boolean> flags) {
        List<String> out = new ArrayList<>();
        for (boolean flag : flags) {
            out.add(flag ? "TRUE" : "FALSE");
        }
        return out;
    }

    private static List<String> typeSelect(String type, String select) throws MatrixException {
        Schema schema = Schema.get();
        if (!schema.isType(type) && !schema.isRelationship(type)) {
            throw new MatrixException("Type '" + type + "' does not exist");
        }
        switch (select) {
            case "kindof":
                return List.of(schema.root(type));
            case "derivative":
                return schema.derivatives(type);
            case "derivative.hidden":
                return bools(schema.derivatives(type).stream().map(schema::isHidden).toList());
            case "derivative.abstract":
                return bools(schema.derivatives(type).stream().map(schema::isAbstract).toList());
            case "attribute":
                return schema.attributesOf(type);
            default:
                break;
        }
        String kind = Store.bracket(select, "kindof");
        if (kind != null) {
            return Store.bool(schema.isKindOf(type, kind));
        }
        String key = property(select);
        if (key != null) {
            return List.of(schema.typeProperty(type, key));
        }
        return null;
    }

    private static String modifyType(Context ctx, List<String> tokens) throws MatrixException {
        Schema schema = Schema.get();
        String type = tokens.get(2);
        String key = tokens.get(4);
        if (!schema.isType(type)) {
            throw new MatrixException("Type '" + type + "' does not exist");
        }
        String old = schema.typeProperty(type, key);
        synchronized (Store.get()) {
            schema.setTypeProperty(type, key, tokens.get(6));
            ctx.recordUndo(() -> schema.setTypeProperty(type, key, old));
        }
        return "";
    }

    private static List<String> attributeSelect(String name, String select) throws MatrixException {
        Schema.Attr attribute = Schema.get().attribute(name);
        if (attribute == null) {
            throw new MatrixException("Attribute '" + name + "' does not exist");
        }
        if (select.equals("default")) {
            return List.of(attribute.defaultValue());
        }
        String key = property(select);
        return key == null ? null : List.of(attribute.properties().getOrDefault(key, ""));
    }

    private static List<String> personSelect(String name, String select) throws MatrixException {
        Schema.Person person = Schema.get().person(name);
        if (person == null) {
            throw new MatrixException("Person '" + name + "' does not exist");
        }
        if (select.equals("assignment")) {
            return person.assignments();
        }
        String key = property(select);
        if (key != null) {
            return List.of(person.properties().getOrDefault(key, ""));
        }
        String assignment = Store.bracket(select, "assignment.roleassignment");
        if (assignment == null) {
            assignment = Store.bracket(select, "assignment");
        }
        if (assignment != null) {
            // "ctx::Role.Org.Project" with * for any part
            Pattern pattern = Pattern.compile(Pattern.quote(assignment).replace("*", "\\E.*\\Q"));
            return Store.bool(person.assignments().stream().anyMatch(held -> pattern.matcher(held).matches()));
        }
        return null;
    }

    // ---- business objects and connections (store) ----

    /** The object named by "T N R" or by an id in the tokens between "bus" and index 'end'. */
    private static Store.Obj bus(List<String> tokens, int end) throws MatrixException {
        if (end == 5) {
            Store.Obj object = Store.get().find(tokens.get(2), tokens.get(3), tokens.get(4));
            if (object == null) {
                throw new MatrixException("Business object '" + tokens.get(2) + " " + tokens.get(3) + " " + tokens.get(4) + "' does not exist");
            }
            return object;
        }
        return Store.get().requireObj(tokens.get(2));
    }

    private static String queryConnection(Context ctx, List<String> tokens) throws MatrixException {
        String type = tokens.get(3);
        int selectAt = tokens.indexOf("select");
        int dump = tokens.indexOf("dump");
        String where = tokens.get(tokens.indexOf("where") + 1);
        List<String> selects = tokens.subList(selectAt + 1, dump);
        String sep = dump + 1 < tokens.size() ? tokens.get(dump + 1) : ",";
        Store store = Store.get();
        List<String> lines = new ArrayList<>();
        for (Store.Rel rel : store.allRels()) {
            if (!Store.matches(rel.type(), type) || !where(ctx, store, rel, where)) {
                continue;
            }
            List<String> fields = new ArrayList<>();
            fields.add(rel.id());
            for (String select : selects) {
                List<String> values = store.select(ctx, rel, select);
                if (values != null) {
                    fields.addAll(values);
                }
            }
            lines.add(String.join(sep, fields));
        }
        return String.join("\n", lines);
    }

    /** "sel==value && sel==value ..." on a connection. */
    private static boolean where(Context ctx, Store store, Store.Rel rel, String where) {
        // Only == terms joined by && are read here, while MQL where clauses also take other
        // operators and ||.
        for (String term : where.split("&&")) {
            String[] sides = term.split("==", 2);
            List<String> values = store.select(ctx, rel, sides[0].trim());
            if (values == null || !values.contains(sides[1].trim())) {
                return false;
            }
        }
        return true;
    }

    private static String expand(Context ctx, List<String> tokens) throws MatrixException {
        Store store = Store.get();
        Store.Obj root = store.requireObj(tokens.get(2));
        int selectAt = tokens.indexOf("select");
        int dump = tokens.indexOf("dump");
        List<String> head = tokens.subList(3, selectAt);
        String relPattern = head.contains("rel") ? head.get(head.indexOf("rel") + 1) : "*";
        boolean from = head.contains("from");
        boolean to = head.contains("to");
        if (!from && !to) {
            from = true;
            to = true;
        }
        List<String> selects = tokens.subList(selectAt + 2, dump);
        String sep = tokens.get(dump + 1);
        String recordSep = tokens.get(tokens.indexOf("recordseparator") + 1);
        StringBuilder out = new StringBuilder();
        for (Store.Row row : store.expand(root, relPattern, "*", to, from, head.contains("recurse") ? 0 : 1)) {
            Store.Obj object = row.obj();
            List<String> fields = new ArrayList<>(List.of(String.valueOf(row.level()), row.rel().type(),
                    row.rel().from() == row.parent() ? "to" : "from", object.type(), object.name(), object.revision()));
            for (String select : selects) {
                List<String> values = store.select(ctx, object, select);
                fields.add(values == null ? "" : String.join(sep, values));
            }
            out.append(String.join(sep, fields)).append(recordSep);
        }
        return out.toString();
    }
}

// Stand-in for the index expand service (CVExpandV2): answers its JSON expand request from the object database.
package com.lanvebex.cv.query.expandV2;

import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.ENOResourcesServices;
import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.ObjectWithSelectHelper;
import matrix.util.StringList;

/**
 * Request: {"batch":{"expands":[{root:{physical_id}, graph:{descending_condition_relation|object:{uql}},
 * filter:{all:1}, aggregation_processors:[{truncate:{prefix_filter:{prefix_path:[{physical_id_path:[id]}]},
 * max_distance_from_prefix:n}}]}]}, "outputs":{select_object:[...], select_relation:[...],
 * hits:{predefined_computation:[...]}}}.
 * Answer: {"results":[hit...], "errors":[{code, reason}]}; a hit carries resourceid, the selected
 * predicates as strings, and on relations from/to (the ends' resourceids).
 */
public class CVExpandV2 {
    private static final Pattern TAXONOMY = Pattern.compile("flattenedtaxonomies:\"(?:rel)?types/([^\"]*)\"");

    private final Context ctx;

    public CVExpandV2(Context ctx) {
        this.ctx = ctx;
    }

    /** Runs the JSON expand request read from the stream and returns the JSON answer. */
    public String runString(InputStream in) throws FederatedSearchException {
        JsonObject request;
        try (JsonReader reader = Json.createReader(in)) {
            request = reader.readObject();
        } catch (RuntimeException e) {
            throw new FederatedSearchException("Invalid expand request: " + e.getMessage(), e);
        }
        JsonObject outputs = request.getJsonObject("outputs");
        List<String> busPreds = strings(outputs.getJsonArray("select_object"));
        List<String> relPreds = strings(outputs.getJsonArray("select_relation"));
        List<String> computations = strings(outputs.getJsonObject("hits").getJsonArray("predefined_computation"));

        Map<String, JsonObject> hits = new LinkedHashMap<>();
        JsonArrayBuilder errors = Json.createArrayBuilder();
        try {
            for (JsonValue expand : request.getJsonObject("batch").getJsonArray("expands")) {
                String error = expandOne(expand.asJsonObject(), busPreds, relPreds, computations, hits);
                if (error != null) {
                    JsonObjectBuilder errorEntry = Json.createObjectBuilder();
                    errorEntry.add("code", error.substring(0, error.indexOf(' ')));
                    errorEntry.add("reason", error.substring(error.indexOf(' ') + 1));
                    errors.add(errorEntry);
                }
            }
        } catch (MatrixException e) {
            throw new FederatedSearchException(e.getMessage(), e);
        }
        JsonArrayBuilder results = Json.createArrayBuilder();
        for (JsonObject hit : hits.values()) {
            results.add(hit);
        }
        JsonObjectBuilder answer = Json.createObjectBuilder();
        answer.add("results", results);
        answer.add("errors", errors);
        return answer.build().toString();
    }

    /** Adds the hits of one expand; returns "CODE reason" on failure. */
    private String expandOne(JsonObject expand, List<String> busPreds, List<String> relPreds, List<String> computations,
                             Map<String, JsonObject> hits) throws MatrixException {
        String rootId = expand.getJsonObject("root").getString("physical_id");
        JsonObject graph = expand.getJsonObject("graph");
        String relPattern = pattern(graph, "descending_condition_relation");
        String busPattern = pattern(graph, "descending_condition_object");
        JsonObject filter = expand.getJsonObject("filter");
        if (filter != null && !(filter.size() == 1 && filter.containsKey("all"))) {
            return "INVALID_REQUEST unsupported filter " + filter;
        }
        int maxDistance = -1;
        if (expand.containsKey("aggregation_processors")) {
            for (JsonValue processor : expand.getJsonArray("aggregation_processors")) {
                JsonObject truncate = processor.asJsonObject().getJsonObject("truncate");
                if (truncate == null) {
                    return "INVALID_REQUEST unsupported aggregation processor " + processor;
                }
                JsonArray prefix = truncate.getJsonObject("prefix_filter").getJsonArray("prefix_path");
                if (!strings(prefix.getJsonObject(0).getJsonArray("physical_id_path")).equals(List.of(rootId))) {
                    return "INVALID_REQUEST truncate prefix is not the root";
                }
                maxDistance = truncate.getInt("max_distance_from_prefix");
            }
        }

        StringList busSelects = selects(busPreds);
        QueryParams queryParams = QueryParams.getParams();
        queryParams.setIds(new StringList(List.of(rootId)));
        queryParams.setSelectStatements(busSelects);
        QueryIterator queryIterator = queryParams.exec(ctx);
        BusinessObjectWithSelect root = null;
        try {
            if (queryIterator.hasNext()) {
                root = queryIterator.next();
            }
        } finally {
            queryIterator.close();
        }
        if (root == null || !root.exists(ctx) || !rootId.equals(root.getSelectData("physicalid"))) {
            return "INVALID_ROOT " + rootId + " is not a valid root";
        }
        Map<String, JsonObject> found = new LinkedHashMap<>();
        found.put(rootId, busHit(root, busPreds, computations));
        Set<String> path = new LinkedHashSet<>(List.of(rootId));
        String error = descend(rootId, path, maxDistance, relPattern, busPattern, busSelects, selects(relPreds), busPreds, relPreds,
                computations, found);
        if (error == null) {
            hits.putAll(found);
        }
        return error;
    }

    private String descend(String pid, Set<String> path, int maxDistance, String relPattern, String busPattern,
                           StringList busSelects, StringList relSelects, List<String> busPreds, List<String> relPreds,
                           List<String> computations, Map<String, JsonObject> found) throws MatrixException {
        if (maxDistance >= 0 && path.size() > maxDistance) {
            return null;
        }
        List<RelationshipWithSelect> rows = new ArrayList<>();
        ExpandParams expandParams = ExpandParams.getParams();
        expandParams.setDirection(ExpandParams.ExpandDirection.FROM);
        expandParams.setTypePattern(busPattern);
        expandParams.setRelPattern(relPattern);
        expandParams.setBusSelects(busSelects);
        expandParams.setRelSelects(relSelects);
        expandParams.setRecurse((short) 1);
        expandParams.setId(pid);
        ExpansionIterator expansionIterator = expandParams.exec(ctx);
        try {
            expansionIterator.iterator().forEachRemaining(rows::add);
        } finally {
            expansionIterator.close();
        }
        for (RelationshipWithSelect rel : rows) {
            BusinessObjectWithSelect target = rel.getTarget();
            String childPid = target.getSelectData("physicalid");
            if (path.contains(childPid)) {
                return "CYCLE_DETECTED " + childPid + " is its own ancestor below " + path.iterator().next();
            }
            JsonObjectBuilder relHit = hit(rel, relPreds);
            relHit.add("from", pid);
            relHit.add("to", childPid);
            found.put(rel.getSelectData("physicalid"), relHit.build());
            found.putIfAbsent(childPid, busHit(target, busPreds, computations));
            path.add(childPid);
            String error = descend(childPid, path, maxDistance, relPattern, busPattern, busSelects, relSelects, busPreds,
                    relPreds, computations, found);
            path.remove(childPid);
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    private JsonObject busHit(BusinessObjectWithSelect bus, List<String> preds, List<String> computations) {
        JsonObjectBuilder hit = hit(bus, preds);
        for (String computation : computations) {
            String value = compute(computation, bus.getSelectData("physicalid"), bus.getSelectData("type"));
            if (value != null) {
                hit.add(computation, value);
            }
        }
        return hit.build();
    }

    private static JsonObjectBuilder hit(ObjectWithSelectHelper row, List<String> preds) {
        JsonObjectBuilder hit = Json.createObjectBuilder();
        hit.add("resourceid", row.getSelectData("physicalid"));
        for (String pred : preds) {
            String value = value(row, pred);
            if (value != null) {
                hit.add(pred, value);
            }
        }
        return hit;
    }

    /** The predefined computations the service knows. */
    private String compute(String computation, String pid, String type) {
        if (!computation.equals("icons")) {
            return null;
        }
        Map<String, ObjectWrapperAbstract> objects = Map.of(pid, new ObjectWrapperAbstract(type) {
            @Override
            public List<String> getAttribute(String attributeName) {
                return List.of();
            }
        });
        Icon icon = ENOResourcesServices.getIcons(ctx, objects, ENONavUtils.ElementType.BUSINESSOBJECT,
                ENOResourcesServices.IconSizeBase.SMALL).get(pid);
        if (icon == null) {
            return null;
        }
        return icon.getSmall();
    }

    /** Index predicate -> database selects. */
    private static List<String> dbSelects(String pred) {
        switch (pred) {
            case "ds6w:type":
                return List.of("type");
            case "ds6wg:revision":
                return List.of("revision");
            case "ds6w:status":
                return List.of("policy", "current");
            case "ds6w:label":
                return List.of("attribute[Title]");
            default:
                if (pred.startsWith("spec.")) {
                    return List.of("attribute[" + pred.substring(5) + "]");
                }
                return List.of(pred);
        }
    }

    private static String value(ObjectWithSelectHelper row, String pred) {
        List<String> values = new ArrayList<>();
        for (String select : dbSelects(pred)) {
            String selectValue = row.getSelectData(select);
            if (selectValue == null) {
                return null;
            }
            values.add(selectValue);
        }
        return String.join(".", values);
    }

    private static StringList selects(List<String> preds) {
        Set<String> selects = new LinkedHashSet<>(List.of("physicalid", "type"));
        for (String pred : preds) {
            selects.addAll(dbSelects(pred));
        }
        return new StringList(new ArrayList<>(selects));
    }

    private static String pattern(JsonObject graph, String condition) {
        if (!graph.containsKey(condition)) {
            return "*";
        }
        List<String> names = new ArrayList<>();
        Matcher matcher = TAXONOMY.matcher(graph.getJsonObject(condition).getString("uql"));
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return String.join(",", names);
    }

    private static List<String> strings(JsonArray array) {
        List<String> result = new ArrayList<>();
        if (array != null) {
            for (JsonValue item : array) {
                result.add(((JsonString) item).getString());
            }
        }
        return result;
    }
}

package com.lanvebex.requirements;

import com.lanvebex.requirements.reqOperations.LinkStatusHelpers;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Class to factorize helper methods about connection
 */
public final class ReqM1ConnectionHelpers {
    /**
     * Returns existing rel id + relationship's extent.
     * 
     * @param context   context
     * @param relIds    to find
     * @return          map(relationship-id -> pair[from-id, to-id])
     * @throws MatrixException For DB related issues
     */
    public static Map<String, Map.Entry<String, String>> getRelExtents(Context context, Collection<String> relIds) throws MatrixException {
        Objects.requireNonNull(context);
        Objects.requireNonNull(relIds);
        Map<String, Map.Entry<String, String>> result = new HashMap<>();
        List<String> fields = Arrays.asList("physicalid", "from.physicalid", "to.physicalid");
        // A single query fetches all requested relationships; ids that match no relationship
        // simply produce no entry, so the result may hold fewer keys than the input.
        try (RelationshipQueryIterator rit = RelationshipQueryParams.getParams()
                .setIds(ReqCodeHelpers.asStringList(relIds))
                .setSelectStatements(ReqCodeHelpers.asStringList(fields))
                .exec(context)) {
            for (Iterator<RelationshipWithSelect> it = rit.iterator(); it.hasNext(); ) {
                RelationshipWithSelect relationship = it.next();
                // The map is keyed by the relationship physical id as returned by the query, not
                // by the input string, so a caller passing another id form must look entries up by
                // physical id.
                result.put(
                        relationship.getSelectData("physicalid"), new AbstractMap.SimpleEntry<String, String>(
                                relationship.getSelectData("from.physicalid"), relationship.getSelectData("to.physicalid"))
                );
            }
        }
        return result;
    }

    /**
     * Returns an existing rel id + relationship's extent.
     * 
     * @param context   context
     * @param relId     to find
     * @return          pair[from-id, to-id]
     * @throws MatrixException For DB related issues
     */
    public static Map.Entry<String, String> getRelExtents(Context context, String relId) throws MatrixException {
        Objects.requireNonNull(context);
        Objects.requireNonNull(relId);
        // Only one id is requested, so the map holds at most one entry; the loop returns the first
        // value found.
        Map<String, Map.Entry<String, String>> theResult = getRelExtents(context, Arrays.asList(relId));
        for (Map.Entry<String, String> res: theResult.values()) {
            return res;
        }
        // Null means the relationship was not found; callers must check before using the pair.
        return null;
    }

    /**
     * Returns connected object ids
     * @param context           context
     * @param fromId            Start object
     * @param relName           Relationship symbolic name
     * @param toOrFrom          Direction
     * @return                  Connected oids
     * @throws MatrixException  For DB related issues
     */
    public static Set<String> getConnectedObjects(Context context, String fromId, String relName, LinkStatusHelpers.RelDirection toOrFrom) throws MatrixException {
        // Returns null if the start object was not found, because the map below stays empty in
        // that case.
        return getConnectedObjects(context, fromId, List.of(relName), toOrFrom).get(relName);
    }

    /**
     * Returns connected objects
     * @param context           context
     * @param fromId            Start object
     * @param relNames          Relationships symbolic names
     * @param toOrFrom          Direction
     * @return                  Connected oids for each requested relationship
     * @throws MatrixException  For DB related issues
     */
    public static Map<String, Set<String>> getConnectedObjects(Context context, String fromId, Collection<String> relNames, LinkStatusHelpers.RelDirection toOrFrom) throws MatrixException {
        Objects.requireNonNull(context);
        ReqCodeHelpers.requireNonNullAndNonEmpty(fromId);
        Objects.requireNonNull(relNames);
        Objects.requireNonNull(toOrFrom);
        // For direction TO the links point at the start object, so the far end is the from side;
        // otherwise the far end is the to side. Example: relName R and TO gives
        // to[R].from.physicalid.
        String selectFormat = toOrFrom == LinkStatusHelpers.RelDirection.TO ? "to[%s].from.physicalid" : "from[%s].to.physicalid";
        List<String> segments = relNames.stream()
                .map(s -> String.format(selectFormat, s))
                .toList();
        Map<String, Set<String>> result = new HashMap<>();
        try (QueryIterator it = QueryParams.getParams()
                .setIds(ReqCodeHelpers.asStringList(fromId))
                .setSelectStatements(ReqCodeHelpers.asStringList(segments))
                .exec(context)) {
            Iterator<BusinessObjectWithSelect> iterator = it.iterator();
            // Only the single requested object is read; when it does not exist the result map
            // stays empty rather than holding empty sets.
            if (iterator.hasNext()) {
                BusinessObjectWithSelect entry = iterator.next();
                for(String relName : relNames) {
                    StringList data = entry.getSelectDataList(String.format(selectFormat, relName));
                    // A relationship with no connected object yields an empty set, so every
                    // requested name gets a key once the object exists.
                    if (!Objects.nonNull(data)) {
                        result.put(relName, new HashSet<>());
                    } else {
                        result.put(relName, new HashSet<>(data));
                    }
                }
            }
        }
        return result;
    }
}

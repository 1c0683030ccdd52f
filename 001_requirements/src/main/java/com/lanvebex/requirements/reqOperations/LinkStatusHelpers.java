/*
 * Reads the derived-requirement connections of requirements and their Link Status values using two
 * batched queries. getDerivedRequirementConnections selects, per requirement, the ids reached
 * through Derived Requirement in the chosen direction. getDerivedRequirementsStatus sends all of
 * them to one relationship query and maps each Link Status text onto the LinkStatus enum. Every
 * requested requirement gets an entry, possibly empty.
 */
package com.lanvebex.requirements.reqOperations;

import com.lanvebex.requirements.ReqCodeHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

public class LinkStatusHelpers {
	
	public enum RelDirection {FROM, TO};
	
	public enum LinkStatus {NONE, INVALID, SUSPECT, VALID};
	
	/**
	 * @param context represents the user context
	 * @param requirements represents a collection of requirement physical ids
	 * @param direction is the search direction: {@link RelDirection}
	 * @return a map from requirement physical id to a map from derived requirement physical id to the requirement link status: {@link LinkStatus}
	 * @throws MatrixException
	 * @throws Exception
	 */
	public static Map<String, Map<String,LinkStatus>> getDerivedRequirementsStatus(Context context, Collection<String> requirements, RelDirection direction) throws MatrixException, Exception {
		Objects.requireNonNull(context);
		Objects.requireNonNull(requirements);
		Objects.requireNonNull(direction);
		Map<String, Collection<String>> connectionsByPhysId = getDerivedRequirementConnections(context, requirements, direction);
		Map<String, String> linkStatusByLinkPhysId = new HashMap<>();
		String linkStatusSelect = "attribute[Link Status]";
		StringList selectables = ReqCodeHelpers.asStringList(Arrays.asList("physicalid", linkStatusSelect));
		// A connection shared by several requirements enters this set once, so it is queried once.
		Set<String> derivedLinks = new HashSet<>();
		for (Collection<String> connections : connectionsByPhysId.values()) {
			derivedLinks.addAll(connections);			
		}			
		// The collected ids are used as relationship ids; statuses are keyed by the physicalid
		// each returned relationship reports.
		try (RelationshipQueryIterator relItr = RelationshipQueryParams.getParams()
				.setIds(ReqCodeHelpers.asStringList(derivedLinks))
				.setSelectStatements(selectables)
				.exec(context)) {
			for (Iterator<RelationshipWithSelect> it = relItr.iterator(); it.hasNext();) {
				RelationshipWithSelect connection = it.next();
				String physicalId = connection.getSelectData("physicalid");
				String status = connection.getSelectData(linkStatusSelect);
				linkStatusByLinkPhysId.put(physicalId, status);
			}
		}
		Map<String,Map<String,LinkStatus>> statusMap = new HashMap<>();
		for (String requirement : requirements) {
			// Every input id has a key in connectionsByPhysId, so this lookup does not return
			// null.
			Collection<String> connections = connectionsByPhysId.get(requirement);
			Map<String,LinkStatus> requirementLinkStatus = new HashMap<>();
			for (String relPhysicalId : connections) {
				// asLinkStatus rejects null, so a connection missing from the query result throws
				// NullPointerException. Any text other than invalid, suspect, valid or none throws
				// IllegalArgumentException, so the whole call fails instead of leaving a gap.
				String linkStatus = linkStatusByLinkPhysId.get(relPhysicalId);
				requirementLinkStatus.put(relPhysicalId, asLinkStatus(linkStatus));
			}
			statusMap.put(requirement, requirementLinkStatus);
		}
		return statusMap;
	}
	
	/**
	 * @param context represents the user context
	 * @param requirements represents a collection of requirement physical ids
	 * @param direction is the search direction: {@link RelDirection}
	 * @return a map from requirement physical id to derived requirement physical ids
	 * @throws MatrixException
	 * @throws Exception
	 */
	public static Map<String, Collection<String>> getDerivedRequirementConnections(Context context, Collection<String> requirements, RelDirection direction) throws MatrixException, Exception {
		Objects.requireNonNull(context);
		Objects.requireNonNull(requirements);
		Objects.requireNonNull(direction);
		Map<String,Collection<String>> connections = new HashMap<>();
		String bus = getBusSelectable(direction);
		StringList selectables = ReqCodeHelpers.asStringList(Arrays.asList("physicalid", bus));
		try (QueryIterator requirementItr = QueryParams.getParams()
				.setIds(ReqCodeHelpers.asStringList(requirements))
				.setSelectStatements(selectables)
				.exec(context)) {
			Iterator<BusinessObjectWithSelect> it = requirementItr.iterator();
			// Starts with every requested id and drops each once its row is stored, so a repeated
			// row is skipped and the leftover ids are those the query returned nothing for.
			HashSet<String> missingConnections = new HashSet<>(requirements);
			while (it.hasNext()) {
				BusinessObjectWithSelect req = it.next();
				String physicalId = req.getSelectData("physicalid");
				// A row with an empty physicalid, or one matching no requested id as given, is
				// ignored, and that input then gets an empty set below.
				if (physicalId.isEmpty())
					continue;
				if (!missingConnections.contains(physicalId))
					continue;
				// A null select list means no connections and becomes an empty set.
				Collection<String> derivedConnections = req.getSelectDataList(bus);
				if (Objects.isNull(derivedConnections)) {
					derivedConnections = new HashSet<>();
				}
				connections.put(physicalId, derivedConnections);
				missingConnections.remove(physicalId);
			}
			// if requirement does not have any connections its entry in the connections map is empty
			for (String physicalId : missingConnections)
				connections.put(physicalId, new HashSet<>());
		}
		return connections;
	}
	
	/**
	 * TO reads connections where the requirement is on the to side, FROM those where it is on the
	 * from side.
	 */
	private static String getBusSelectable(RelDirection direction) throws Exception {
		Objects.requireNonNull(direction);
		if (direction == RelDirection.TO) {
			return "to[Derived Requirement].physicalid";
		}
		else if (direction == RelDirection.FROM) {
			return "from[Derived Requirement].physicalid";
		}
		throw new IllegalArgumentException(INVALID_REL_DIRECTION);
	}
	
	/**
	 * Matching ignores case, so Valid and VALID both give VALID.
	 */
	private static LinkStatus asLinkStatus(String value) throws Exception {
		Objects.requireNonNull(value);
		if (value.equalsIgnoreCase("invalid")) {
			return LinkStatus.INVALID;
		}
		else if (value.equalsIgnoreCase("suspect")) {
			return LinkStatus.SUSPECT;
		}
		else if (value.equalsIgnoreCase("valid")) {
			return LinkStatus.VALID;
		}
		else if (value.equalsIgnoreCase("none")) {
			return LinkStatus.NONE;
		}
		throw new IllegalArgumentException(INVALID_LINK_STATUS);
	}
	
	/**
	 * Messages for the IllegalArgumentException thrown by getBusSelectable and asLinkStatus.
	 */
	private static String INVALID_REL_DIRECTION = "Invalid relationship direction: must be either \"to\" or \"from\"";
	private static String INVALID_LINK_STATUS = "Invalid link status: must be either \"invalid\" or \"suspect\" or \"valid\" or \"none\"";

}

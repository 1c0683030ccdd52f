/*
 * Builds LWC events that describe the creation, deletion and new versions of business objects and
 * relationships, and logs them inside a user fact. Each public builder first loads identity data
 * for the given ids through getBusLogData or getRelLogData. Those helpers query logicalid, majorid
 * and type, and store the results with the given id under the keys Pid, Lid, Mid and TypeName. The
 * private Impl methods then turn those maps into an LWCEvent, adding owner and instance-of data
 * for relationships and derived-from data for the From variants. logChangeEvents wraps the logging
 * between beginUserfact and endUserfact, and isWorkUnderChange reports whether the context carries
 * a change id.
 */
package com.lanvebex.requirements;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;

/**
 * Declared abstract and holding only static members, so callers use it without creating instances.
 */
public abstract class ReqChangeActionHelpers
{
	/**
	 * Each constant overrides toString to give the operation label passed to the LWCEvent
	 * constructor, so the label can differ from the constant name: VERSION is sent as NewVersion.
	 */
	private enum Operation 
	{ 
		CREATE() {
			@Override 
			public String toString() {
				return "Create";
			}
		},
		DELETE() {
			@Override 
			public String toString() {
				return "Delete";
			}
		},
		VERSION() {
			@Override 
			public String toString() {
				return "NewVersion";
			}
		};
	}
	//
	// Helpers for change actions
	//
	public static boolean isWorkUnderChange( final Context iContext ) 
	{
		// Change object
		final String ATTR_CHANGE_ID    = "Change Id"; 
		// Any non-null, non-empty value stored under this custom-data key counts as work under
		// change, whatever the value is.
		String currentChangeObjId = iContext.getCustomData(ATTR_CHANGE_ID);
		if(ReqCodeHelpers.nonNullAndNonEmpty(currentChangeObjId)) {
			return true;
		}
		return false;
	}


	/**
	 * Opens one user fact, logs all events as a single list, and closes the fact in finally even
	 * when logging throws, so begin and end stay paired on the context. Passing no events logs an
	 * empty list.
	 */
	public static void logChangeEvents(Context i_context, String i_factName, String i_factDesc,
			LWCEvent... i_eventList) throws MatrixException {
		try {
			LWCServices.beginUserfact(i_context, i_factName, i_factDesc);
			LWCServices.logEvents(i_context, Arrays.asList(i_eventList));
		} finally {
			LWCServices.endUserfact(i_context);
		}
	}

	@Deprecated
	public static void logNewBusEvent(Context i_context, String i_factNameIGNORED, String i_factDesc,
			String i_busId, String i_operation) throws MatrixException {
		// The given fact name is ignored; "MODIFY" is always used.
		String l_factName = "MODIFY";
		// i_operation becomes the event's operation facet, and the event itself is always labelled
		// Create.
		LWCEvent l_event = newBusCreateEvent(i_context, i_operation, i_busId);
		logChangeEvents(i_context, l_factName, i_factDesc, l_event);
	}

	/**
	 * Builds a Create event for relationship i_relId from i_busFromId to i_busToId, marked as
	 * derived from relationship i_relDerivedId. Every argument must be non-null, and the request
	 * map is read only for its fakeID entry.
	 */
	public static LWCEvent newRelCreateFromEvent(Context i_context, String i_operation,
			String i_relId, String i_busFromId, String i_busToId, String i_relDerivedId,Map<String, ?> HMRequest) throws MatrixException {
		Objects.requireNonNull(i_context);
		Objects.requireNonNull(i_operation);
		Objects.requireNonNull(i_relId);
		Objects.requireNonNull(i_busFromId);
		Objects.requireNonNull(i_busToId);
		Objects.requireNonNull(i_relDerivedId);
		Objects.requireNonNull(HMRequest);

		// Four separate database queries run here, one per id, before any fake id is applied.
		Map<String, String> l_relLogData = getRelLogData(i_context, i_relId);
		Map<String, String> l_busFromLogData = getBusLogData(i_context, i_busFromId);
		Map<String, String> l_busToLogData = getBusLogData(i_context, i_busToId);
		Map<String, String> l_relDerivedLogData = getRelLogData(i_context, i_relDerivedId);
		
		// A fake ID given in the request replaces the physical and major ids
		String fakeID = null;
		Object tempObj = HMRequest.get("fakeID");
		// Only a String value counts; a missing key or a value of another type leaves the queried
		// ids in place.
		if (tempObj instanceof String) {
			fakeID = (String) tempObj;
		}
		if(Objects.nonNull(fakeID)) {
			// Only the derived-from relationship's Pid and Mid are replaced. Its Lid and TypeName
			// still come from the query, which has already run for i_relDerivedId.
			l_relDerivedLogData.put("Pid", fakeID);
			l_relDerivedLogData.put("Mid", fakeID);
		}
		
		return newRelFromEventImpl(i_operation, Operation.CREATE, l_relLogData,
				l_busFromLogData, l_busToLogData, l_relDerivedLogData);
	}

	/**
	 * Same as newRelCreateFromEvent but without derived-from data. It has no null checks of its
	 * own, so null ids are rejected only by the requireNonNull calls inside getRelLogData and
	 * getBusLogData.
	 */
	public static LWCEvent newRelCreateEvent(Context i_context, String i_operation, String i_relId,
			String i_busFromId, String i_busToId) throws MatrixException {
			Map<String, String> l_relLogData = getRelLogData(i_context, i_relId);
			Map<String, String> l_busFromLogData = getBusLogData(i_context, i_busFromId);
			Map<String, String> l_busToLogData = getBusLogData(i_context, i_busToId);
			return newRelEventImpl(i_operation, Operation.CREATE, l_relLogData, l_busFromLogData,
					l_busToLogData);
	}

	/**
	 * In this overload the fakeID replaces the Pid and Mid of the deleted relationship itself, so
	 * the Delete event reports that id instead of the stored ones.
	 */
	public static LWCEvent newRelDeleteEvent(Context i_context, String i_operation,
			String i_relId, String i_busFromId, String i_busToId, Map<String, ?> HMRequest) throws MatrixException {
		Objects.requireNonNull(i_context);
		Objects.requireNonNull(i_operation);
		Objects.requireNonNull(i_relId);
		Objects.requireNonNull(i_busFromId);
		Objects.requireNonNull(i_busToId);
		Objects.requireNonNull(HMRequest);
		// The relationship data is fetched before the override, so the fake id overwrites the
		// queried values rather than being overwritten by them.
		Map<String, String> l_relLogData = getRelLogData(i_context, i_relId);
		
		// A fake ID given in the request replaces the physical and major ids
		String fakeID = null;
		Object tempObj = HMRequest.get("fakeID");
		if (tempObj instanceof String) {
			fakeID = (String) tempObj;
		}
		if(Objects.nonNull(fakeID)) {
			l_relLogData.put("Pid", fakeID);
			l_relLogData.put("Mid", fakeID);
		}
		
		Map<String, String> l_busFromLogData = getBusLogData(i_context, i_busFromId);
		Map<String, String> l_busToLogData = getBusLogData(i_context, i_busToId);
		return newRelEventImpl(i_operation, Operation.DELETE, l_relLogData, l_busFromLogData,
				l_busToLogData);
	}

	/**
	 * Overload without a request map, so it never substitutes a fake id.
	 */
	public static LWCEvent newRelDeleteEvent(Context i_context, String i_operation,
			String i_relId, String i_busFromId, String i_busToId) throws MatrixException {
		Objects.requireNonNull(i_context);
		Objects.requireNonNull(i_operation);
		Objects.requireNonNull(i_relId);
		Objects.requireNonNull(i_busFromId);
		Objects.requireNonNull(i_busToId);
		Map<String, String> l_relLogData = getRelLogData(i_context, i_relId);
		Map<String, String> l_busFromLogData = getBusLogData(i_context, i_busFromId);
		Map<String, String> l_busToLogData = getBusLogData(i_context, i_busToId);
		return newRelEventImpl(i_operation, Operation.DELETE, l_relLogData, l_busFromLogData, l_busToLogData);
	}



	/**
	 * Builds an event for a single business object, with no owner, instance-of or derived-from
	 * data set.
	 */
	public static LWCEvent newBusCreateEvent(Context i_context, String i_operation,
			String i_busId) throws MatrixException {
		Objects.requireNonNull(i_context);
		Objects.requireNonNull(i_operation);
		Objects.requireNonNull(i_busId);
		Map<String, String> l_busLogData = getBusLogData(i_context, i_busId);
		return newBusEventImpl(i_operation, Operation.CREATE, l_busLogData);
	}

	/**
	 * Create event for i_busId that records i_busFromId, queried separately, as the object it
	 * derives from.
	 */
	public static LWCEvent newBusCreateFromEvent(Context i_context, String i_operation,
			String i_busId, String i_busFromId) throws MatrixException {
		Objects.requireNonNull(i_context);
		Objects.requireNonNull(i_operation);
		Objects.requireNonNull(i_busId);
		Objects.requireNonNull(i_busFromId);
		Map<String, String> l_busLogData = getBusLogData(i_context, i_busId);
		Map<String, String> l_busFromLogData = getBusLogData(i_context, i_busFromId);

		return newBusFromEventImpl(i_operation, Operation.CREATE, l_busLogData, l_busFromLogData);
	}

	/**
	 * Same as newBusCreateEvent, but labelled NewVersion through Operation.VERSION.
	 */
	public static LWCEvent newBusVersionEvent(Context i_context, String i_operation,
			String i_busId) throws MatrixException {
		Objects.requireNonNull(i_context);
		Objects.requireNonNull(i_operation);
		Objects.requireNonNull(i_busId);
		Map<String, String> l_busLogData = getBusLogData(i_context, i_busId);
		return newBusEventImpl(i_operation, Operation.VERSION, l_busLogData);
	}

	//
	// Event internal generators
	//

	private static LWCEvent newBusEventImpl(String i_operationFacet, Operation i_operation,
			Map<String, String> i_pBusLogData) throws MatrixException {
		// A key missing from the map yields null for that field. The boolean passed to LWCEvent is
		// false here and true only in newRelEventImpl, which is what separates object events from
		// relationship events.
		Objects.requireNonNull(i_operationFacet);
		Objects.requireNonNull(i_operation);
		Objects.requireNonNull(i_pBusLogData);
		String l_busPid = i_pBusLogData.get("Pid");
		String l_busLid = i_pBusLogData.get("Lid");
		String l_busMid = i_pBusLogData.get("Mid");
		String l_busType = i_pBusLogData.get("TypeName");
		return new LWCEvent(l_busPid, l_busLid, l_busMid, l_busType, 
				false, i_operation.toString(), i_operationFacet);
	}

	private static LWCEvent newBusFromEventImpl(String i_operationFacet, Operation i_operation,
			Map<String, String> i_pBusLogData, Map<String, String> pBusFromLogData)
					throws MatrixException {

		// The plain object event is built first, then the source object's identity is attached
		// with setDerivedFrom. pBusFromLogData is not null-checked here; the public caller gets it
		// from getBusLogData.
		LWCEvent l_result = newBusEventImpl(i_operationFacet, i_operation, i_pBusLogData);

		String l_pBusFromPid = pBusFromLogData.get("Pid");
		String l_pBusFromLid = pBusFromLogData.get("Lid");
		String l_pBusFromMid = pBusFromLogData.get("Mid");
		String l_pBusFromType = pBusFromLogData.get("TypeName");
		l_result.setDerivedFrom(l_pBusFromPid, l_pBusFromLid, l_pBusFromMid, l_pBusFromType);

		return l_result;
	}

	private static LWCEvent newRelEventImpl(String i_operationFacet, Operation i_operation,
			Map<String, String> i_pRelLogData, Map<String, String> i_pBusFromLogData,
			Map<String, String> i_pBusToLogData) throws MatrixException {

		// The relationship's own identity forms the event. The from-side object becomes the owner
		// and the to-side object the instance-of: for relationship R from A to B, the owner is A
		// and the instance-of is B.
		String l_relPid = i_pRelLogData.get("Pid");
		String l_relLid = i_pRelLogData.get("Lid");
		String l_relMid = i_pRelLogData.get("Mid");
		String l_relType = i_pRelLogData.get("TypeName");
		LWCEvent l_result = new LWCEvent(l_relPid, l_relLid, l_relMid, l_relType, 
				true, i_operation.toString(), i_operationFacet );

		String l_busFromPid = i_pBusFromLogData.get("Pid");
		String l_busFromLid = i_pBusFromLogData.get("Lid");
		String l_busFromMid = i_pBusFromLogData.get("Mid");
		String l_busFromType = i_pBusFromLogData.get("TypeName");
		l_result.setOwner(l_busFromPid, l_busFromLid, l_busFromMid, l_busFromType);

		String l_busToPid = i_pBusToLogData.get("Pid");
		String l_busToLid = i_pBusToLogData.get("Lid");
		String l_busToMid = i_pBusToLogData.get("Mid");
		String l_busToType = i_pBusToLogData.get("TypeName");
		l_result.setInstanceOf(l_busToPid, l_busToLid, l_busToMid, l_busToType);

		return l_result;
	}

	private static LWCEvent newRelFromEventImpl(String i_operationFacet, Operation i_operation,
			Map<String, String> i_pRelLogData, Map<String, String> i_pBusFromLogData,
			Map<String, String> i_pBusToLogData, Map<String, String> pRelFromLogData)
					throws MatrixException {

		// Adds, to the full relationship event, the identity of the relationship it derives from.
		// When a fakeID was given, that identity's Pid and Mid are the fake id.
		LWCEvent l_result = newRelEventImpl(i_operationFacet, i_operation, i_pRelLogData, i_pBusFromLogData, i_pBusToLogData);

		String l_pRelFromPid = pRelFromLogData.get("Pid");
		String l_pRelFromLid = pRelFromLogData.get("Lid");
		String l_pRelFromMid = pRelFromLogData.get("Mid");
		String l_pRelFromType = pRelFromLogData.get("TypeName");
		l_result.setDerivedFrom(l_pRelFromPid, l_pRelFromLid, l_pRelFromMid, l_pRelFromType);

		return l_result;
	}

	/**
	 * Pid is the given id unchanged, while Lid, Mid and TypeName come from one query selecting
	 * logicalid, majorid and type. Each call returns a new mutable HashMap, so callers can
	 * overwrite Pid or Mid without affecting other lookups.
	 */
	private static Map<String, String> getBusLogData(Context i_context, String p_busId) throws MatrixException {
		Objects.requireNonNull(i_context);
		Objects.requireNonNull(p_busId);
		final String SELECTABLE_BUS_LID  = "logicalid";
		final String SELECTABLE_BUS_MID  = "majorid";
		final String SELECTABLE_BUS_TYPE = "type";
		final List<String> BUS_SELECTABLES = Arrays.asList(SELECTABLE_BUS_MID, SELECTABLE_BUS_LID, SELECTABLE_BUS_TYPE);
		BusinessObjectWithSelect l_busBows = createBows(i_context, p_busId, BUS_SELECTABLES);
		Map<String, String> l_result = new HashMap<String, String>();
		l_result.put("Pid", p_busId);
		l_result.put("Lid", l_busBows.getSelectData(SELECTABLE_BUS_LID) );
		l_result.put("Mid", l_busBows.getSelectData(SELECTABLE_BUS_MID) );
		l_result.put("TypeName", l_busBows.getSelectData(SELECTABLE_BUS_TYPE) );
		return l_result;
	}

	/**
	 * Relationship counterpart of getBusLogData, using the same three select names on a
	 * relationship query and the same four keys.
	 */
	private static Map<String, String> getRelLogData(Context i_context, String p_relId) throws MatrixException {
		Objects.requireNonNull(i_context);
		Objects.requireNonNull(p_relId);
		final String SELECTABLE_REL_LID  = "logicalid";
		final String SELECTABLE_REL_MID  = "majorid";
		final String SELECTABLE_REL_TYPE = "type";
		final List<String> REL_SELECTABLES = Arrays.asList(SELECTABLE_REL_MID, SELECTABLE_REL_LID, SELECTABLE_REL_TYPE);
		RelationshipWithSelect l_relWs = createRelws(i_context, p_relId, REL_SELECTABLES);
		Map<String, String> l_result = new HashMap<String, String>();
		l_result.put("Pid", p_relId );
		l_result.put("Mid", l_relWs.getSelectData(SELECTABLE_REL_MID) );
		l_result.put("Lid", l_relWs.getSelectData(SELECTABLE_REL_LID) );
		l_result.put("TypeName", l_relWs.getSelectData(SELECTABLE_REL_TYPE) );

		return l_result;
	}

	/**
	 * Queries one id with the given selects and returns the first row, or null when the query
	 * returns no row.
	 */
	private static BusinessObjectWithSelect createBows(Context i_context, String p_busId,
			Collection<String> p_selects) throws MatrixException {
		BusinessObjectWithSelect l_result = null;
		QueryIterator l_queryResults = null;
		try {
			QueryParams l_queryParams = QueryParams.getParams().
					setIds(ReqCodeHelpers.asStringList(p_busId)).
					setSelectStatements(ReqCodeHelpers.asStringList(p_selects));
			l_queryResults = l_queryParams.exec(i_context);
			if( l_queryResults.hasNext()) {
				l_result = l_queryResults.next();
			}
		} finally {
			// exec can throw before the iterator is assigned, so the null check skips closing an
			// iterator that was never opened. Otherwise the iterator is closed whether reading
			// succeeded or not.
			if(Objects.nonNull(l_queryResults)) {
				l_queryResults.close();
			}
		}
		return l_result;
	}

	/**
	 * Same query-first-row-then-close pattern as createBows, applied to relationships, with
	 * setSubstitute(false) on the query params.
	 */
	private static RelationshipWithSelect createRelws(Context i_context, String p_relId, Collection<String> p_selects) throws MatrixException {
		RelationshipWithSelect l_result = null;
		RelationshipQueryIterator l_queryResults = null;
		try {
			RelationshipQueryParams l_queryParams = RelationshipQueryParams.getParams().
					setIds(ReqCodeHelpers.asStringList(p_relId)).
					setSelectStatements(ReqCodeHelpers.asStringList(p_selects)).setSubstitute(false);
			l_queryResults = l_queryParams.exec(i_context);
			if( l_queryResults.hasNext()) {
				l_result = l_queryResults.next();
			}
		} finally {
			if(Objects.nonNull(l_queryResults)) {
				l_queryResults.close();
			}
		}
		return l_result;
	}
}

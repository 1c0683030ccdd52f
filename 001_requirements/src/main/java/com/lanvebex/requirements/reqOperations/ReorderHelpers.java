package com.lanvebex.requirements.reqOperations;

import com.lanvebex.requirements.ReqCodeHelpers;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

public final class ReorderHelpers {
	
	/**
	 * Gets the type of requirements interface that the business objects are of
	 * @param context 	specifies a Context object which contains the used ENOVIA login data
	 * @param busIds 	specifies a list which contains the physical ids of the business objects to be checked
	 * @return a map of string key-value pairs which represents the relation between each physical id and its corresponding interface
	 * @throws MatrixException
	 */
	public static Map<String, String> getBusReqType(Context context, Collection<String> busIds) throws MatrixException {
		Objects.requireNonNull(context);
		Objects.requireNonNull(busIds);
		
		// Objects whose exact type is one of these map to that type; otherwise only a requirement
		// specification subtype is kept, mapped to the base type.
		Set<String> validReqTypes = new HashSet<>(Arrays.asList(ReqSchemaUtil.getChapterType(context),
				ReqSchemaUtil.getRequirementGroupType(context),
				ReqSchemaUtil.getRequirementSpecificationType(context),
				ReqSchemaUtil.getRequirementType(context),
				ReqSchemaUtil.getCommentType(context)));
		
		String kindOfCol = "type.kindof";
		// Selects whether the type derives from the requirement specification type, returned as a
		// string that is parsed as a boolean.
		String kindOfReqSpecCol = String.format("type.kindof[%s]", ReqSchemaUtil.getRequirementSpecificationType(context));
		List<BusinessObjectWithSelect> objects = new ArrayList<>();
		List<String> selects = Arrays.asList("physicalid", kindOfCol, kindOfReqSpecCol);
		try ( QueryIterator busItr = QueryParams.getParams()
								.setIds(ReqCodeHelpers.asStringList(busIds))
								.setSelectStatements(ReqCodeHelpers.asStringList(selects))
								.exec(context)) {
			while (busItr.hasNext()) {
				objects.add(busItr.next());
			}		
		}
		Map<String,String> map		= new HashMap<>();
		for (BusinessObjectWithSelect data : objects) {
			String busPhysicalId = data.getSelectData("physicalid");
			String dataKindOf = data.getSelectData(kindOfCol);
			// Objects that match neither check are left out of the map, so callers must allow for
			// missing ids.
			if (validReqTypes.contains(dataKindOf))
				map.put(busPhysicalId, dataKindOf);
			else {
				Boolean dataIsReqSpec = Boolean.parseBoolean(data.getSelectData(kindOfReqSpecCol));
				if (dataIsReqSpec)
					map.put(busPhysicalId, ReqSchemaUtil.getRequirementSpecificationType(context));
			}
		}		
		return map;
	}
	
	/**
	 * Gets the type of requirements interface that the business object is of
	 * @param context 	specifies a Context object which contains the used ENOVIA login data
	 * @param busId 	specifies a string of the physical id of the business object to be checked
	 * @return the relation between the physical id and its corresponding interface
	 * @throws MatrixException
	 */
	public static String getBusReqType(Context context, String busId) throws MatrixException {
		Objects.requireNonNull(context);
		Objects.requireNonNull(busId);
		// Gives the single matched type, or null when the object is not a recognised requirement
		// type.
		Iterator<String> it = getBusReqType(context, Arrays.asList(busId)).values().iterator();
		if (it.hasNext()) return it.next();
		return null; 
	}
	
	/**
	 * Creates a structural relationship between two requirement objects, using the default relationship type for their types
	 * @param context specifies a Context object which contains the used ENOVIA login data
	 * @param fromId represents the physical id of the parent object
	 * @param toId represents the physical id of the child object
	 * @return the matrix one business interface of the created relationship
	 * @throws MatrixException
	 */
	public static DomainRelationship createStructuralReqConnection(
			Context context,
			String fromId,
			String toId
			)throws MatrixException {
		Objects.requireNonNull(context);
		Objects.requireNonNull(fromId);
		Objects.requireNonNull(toId);
		DomainRelationship createdRel = null;
			Map<String, String> relTypes = getDefaultReqRelTypesForConnect(context, fromId, Arrays.asList(toId));
			// A target with no rule for the parent type, or no recognised type, has no entry, and
			// the connection is refused.
			if (!relTypes.keySet().contains(toId)) {
				throw new MatrixException("FROM and TO must have a Req type");
			}
			else {
				String relType = relTypes.get(toId);
				DomainObject from = DomainObject.newInstance(context, fromId);
				createdRel = from.addToObject(context, new RelationshipType(relType), toId);
			}
		return createdRel;
	}
	
	/**
	 * Returns a map of id to relationship name
	 * @param context	specifies a Context object which contains the used ENOVIA login data
	 * @param fromId	specifies the string of the physical id of the business object as start point
	 * @param toIdList	specifies a list of the physical ids of the business objects as endpoint
	 * @return			a map of string key-value pairs which represents the relation between each id (from toIdList) and its corresponding relationship type
	 * @throws MatrixException
	 */
	private static Map<String, String> getDefaultReqRelTypesForConnect(Context context, String fromId, Collection<String>toIdList) throws MatrixException{
		Objects.requireNonNull(context);
		Objects.requireNonNull(fromId);
		Objects.requireNonNull(toIdList);
		String requirementGroupContentRel = ReqSchemaUtil.getRequirementGroupContentRelationship(context);
		String specStructureRel = ReqSchemaUtil.getSpecStructureRelationship(context);
		String subRequirementGroupRel = ReqSchemaUtil.getSubRequirementGroupRelationship(context);
		String subRequirementRel = ReqSchemaUtil.getSubRequirementRelationship(context);
		
		String chapter = ReqSchemaUtil.getChapterType(context);
		String requirementGroup = ReqSchemaUtil.getRequirementGroupType(context);
		String specification = ReqSchemaUtil.getRequirementSpecificationType(context);
		String requirement = ReqSchemaUtil.getRequirementType(context);
		
		Collection<String> queryIds = Stream.concat(Stream.of(fromId), toIdList.stream()).collect(Collectors.toList());
		Map<String,String> busInterfaceMap = getBusReqType(context, queryIds);

		// If fromId has no recognised type, fromReqType is null and the comparisons below throw a
		// NullPointerException.
		String fromReqType = busInterfaceMap.get(fromId);
		Map<String,String> resultMap = new HashMap<>();
		for (String toId : toIdList) {
			String toReqType = busInterfaceMap.get(toId);
			// A target with no recognised type is skipped and gets no entry.
			if (Objects.isNull(toReqType)) {
				continue;
			}
			// A group can contain only groups and specifications; other targets are skipped and
			// get no entry.
			if (fromReqType.equals(requirementGroup)) {
				if (toReqType.equals(requirementGroup)) {
					resultMap.put(toId, subRequirementGroupRel);
				}
				else if (toReqType.equals(specification)) {
					resultMap.put(toId, requirementGroupContentRel);
				}
				else {
					continue;
				}
			}
			else if (fromReqType.equals(specification)) {
				resultMap.put(toId, specStructureRel);
			}
			else if (fromReqType.equals(chapter)) {
				resultMap.put(toId, specStructureRel);
				
			}
			else if (fromReqType.equals(requirement)) {
				resultMap.put(toId, subRequirementRel);
			}
		}
		return resultMap;	
	}
	
	/**
	 * Format the input value to 15 significant digits. 
	 * @param value input raw value
	 * @return The M1 formatted version of the input value
	 */
	public static double toM1Precision(double value) {
		DecimalFormat m1d = (DecimalFormat) Formats.m1DecimalFormat.clone();
		String formattedView = m1d.format(value);
		return Double.parseDouble(formattedView);
	}
	
	/*
	 * Helper class intended only for inner use
	 ***/
	private static class Formats{
		/**
		 * One digit before the point and fourteen after it in scientific notation give 15
		 * significant digits; for example 1.23456789012345678 becomes 1.23456789012346.
		 */
		static DecimalFormat m1DecimalFormat = new DecimalFormat("#.##############E0", DecimalFormatSymbols.getInstance(Locale.ROOT));
		static {
			// Halves round away from zero instead of to even, so a trailing 5 always rounds up in
			// magnitude.
			m1DecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		}
	}
}

package com.lanvebex.requirements;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * 
 * A bunch of utility methods for the rich structure editors such as ECM (Editable Content Manager) and TCM (Tabular Content Manager)
 *
 */
public class ReqStructureUtil {

	/**
	 * Marks the entries that have no children with hasChildren=false.
	 * 
	 * @param treeExpandedData A list of maps, hopefully already sorted in expand order
	 * @param maxLevel         the internal commands do not provide more than the current level for hasChildren. If this argument is strictly superior to 0, calculates if an expanded entry can have children.
	 */
	public static void markLeafNodes(MapList treeExpandedData, int maxLevel) {

		// An empty list is left unchanged.
		if (treeExpandedData.size() == 0) {
			return;
		}

		Map previousEntry = (Map) treeExpandedData.get(0);
		int previousLevel = Integer.parseInt((String) previousEntry.get("level"));
		// The first entry's level minus one is the base depth, so previousLevel - levelCondition
		// is the depth relative to the start of the expansion.
		int levelCondition = previousLevel - 1;

		for (int i = 1; i < treeExpandedData.size(); i++) {
			Map currentEntry = (Map) treeExpandedData.get(i);
			int currentLevel = Integer.parseInt((String) currentEntry.get("level"));
			// An entry not followed by a deeper one has no children shown, so it is a leaf unless
			// the expansion stopped at maxLevel, e.g. base 0 with maxLevel 2 leaves depth-2
			// entries unmarked.
			if (currentLevel <= previousLevel) {
				if ((maxLevel == 0) || ((previousLevel - levelCondition) < maxLevel)) {
					previousEntry.put("hasChildren", "false");
				}
			}
			previousEntry = currentEntry;
			previousLevel = currentLevel;
		}
		// The last entry has no successor, so it is checked alone with the same depth rule.
		if ((maxLevel == 0) || ((previousLevel - levelCondition) < maxLevel)) {
			previousEntry.put("hasChildren", "false");
		}
	}

	public static void fillTypeInfo(Context context, MapList expandData) throws FrameworkException {
		Set<String> typeSet = new HashSet<>();
		for (int i = 0; i < expandData.size(); i++) {
			String type = (String) ((Map) expandData.get(i)).get("type");
			if (!typeSet.contains(type)) {
				typeSet.add(type);
			}
		}
		Map<String, String> typeInfoMap = new HashMap<>();
		for (String type : typeSet) {
			// One query per distinct type rather than per row.
			String kindof = MqlUtil.mqlCommand(context, "print type $1 select $2 dump", new String[] { type, "kindof" });
			// DOCUMENTS kindof is reported as the Requirement Specification type.
			if ("DOCUMENTS".equals(kindof)) {
				kindof = ReqSchemaUtil.getRequirementSpecificationType(context);
			}
			typeInfoMap.put(type, kindof);
		}

		for (Iterator iterator = expandData.iterator(); iterator.hasNext();) {
			Map map = (Map) iterator.next();
			// Every row gets a kindof, including rows whose type is null, since the set and map
			// also hold null.
			map.put("kindof", typeInfoMap.get(map.get("type")));
		}
	}

}

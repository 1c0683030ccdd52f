/*
 * Reconciles implement links after requirement objects move. getPathToRoot expands an object's
 * parent connections into a preorder list and splits it into stacks. There is one stack per route
 * up to a requirement specification, with the nearest connection at the bottom and the farthest
 * ancestor on top. reconcileImplementLinksForMove pairs old and new paths by index.
 * logModificationUsingLWC flattens each pair through getPath, getAttribute and getPLMIDList into a
 * relation-path userfact and one Update event, and doReconcileUsingLWC then runs the merge.
 * getPath empties the stacks it reads, so a stack can be logged only once.
 */
package com.lanvebex.requirements.reconciliation;

import com.lanvebex.i3dx.PLM_ID;
import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MapList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ILReconciliationServices {
	static final String LWC_EVENT_UPDATE = "Update";
	/**
	 * Userfact kind that logEventsLWC opens when no userfact is already running in the context.
	 */
	static final String userFactType = "MOVERELATIONPATH";
	
	/**
	 * Counts the branches in a preorder level list: a branch starts at each level-1 row and
	 * wherever the level does not rise above the row before. For levels 1,2,3,2,3 the rows at
	 * indexes 0 and 3 count, giving 2. The previous level is read only from index 2 on, so the row
	 * at index 1 counts only when its own level is 1.
	 */
	public static int getNumberofPaths (Context context, MapList mapList) {
		int size = mapList.size();
		int numberOfPaths = 0;
		
		for (int i = 0; i < size; i++) {
			Map object = (Map) mapList.get(i);
			int currentLevel = Integer.parseInt((String) object.get("level"));
			int prevLevel = 0;
			
			if (i > 1) {
				Map prevObject = (Map) mapList.get(i - 1);
				prevLevel =Integer.parseInt((String) prevObject.get("level"));
			}
			
			if (currentLevel == 1 || currentLevel <= prevLevel) {
				numberOfPaths++;
			}
		}
		return numberOfPaths;
		
	}
	
	/**
	 * Keeps, in order, the paths whose top element (the farthest ancestor) has the requirement
	 * specification type, compared ignoring case. With toBeDeleted set, that ancestor must also be
	 * parent. Both ids are resolved through getInfo("id") so they are compared in the same form.
	 */
	public static List<Stack> filterUselessPaths(Context context, List<Stack> pathList, boolean toBeDeleted, String parent) throws MatrixException{
		List<Stack> newPathList = new ArrayList<Stack>();		
		for (int i = 0; i < pathList.size(); i++) {
			Stack<Map<String, String>> path = pathList.get(i);
			String nextType = path.peek().get("type");
			String nextId = path.peek().get("id");
			DomainObject to= DomainObject.newInstance(context, parent);
			String toId = to.getInfo(context, "id");
			DomainObject from = DomainObject.newInstance(context, nextId);
			String fromId = from.getInfo(context, "id");
			if (nextType.equalsIgnoreCase(ReqSchemaUtil.getRequirementSpecificationType(context))) {
				if (!toBeDeleted || (toBeDeleted && toId.equalsIgnoreCase(fromId))) {
					newPathList.add(path);
				}
			}
		}
		return newPathList;
	}
	
	public static List<Stack> getPathToRoot (Context context, String parent, String rootObject, boolean toBeDeleted) throws MatrixException {
		List<Stack> pathToRootStack = new ArrayList<Stack>();
		int level = 0;
		DomainObject domObj = DomainObject.newInstance(context,rootObject);
		MapList preOrderList = new MapList();
		StringList objectSelects = new StringList(5);
		objectSelects.addElement("id");
		objectSelects.addElement("level");
		objectSelects.addElement("type");
		StringList relSelects = new StringList("id[connection]");
		relSelects.addElement("level");
		relSelects.addElement("attribute["+ReqSchemaUtil.getTreeOrderAttribute(context)+"]");
		relSelects.add("from.id[connection]");
		relSelects.add("to.id[connection]");
		relSelects.addElement("from.id");
		relSelects.addElement("logicalid");
		relSelects.addElement("physicalid");
		relSelects.addElement("majorid");
		relSelects.addElement("type[connection]");
		// getTo true with getFrom false walks toward parents, and recurse level 0 expands every
		// level, so rows arrive in preorder with level 1 for direct parents.
		preOrderList = domObj.getRelatedObjects(context,
				ReqSchemaUtil.getSpecStructureRelationship(context) + 
				"," + ReqSchemaUtil.getSubRequirementRelationship(context) +
				"," + ReqSchemaUtil.getDerivedRequirementRelationship(context) +
				"," + ReqSchemaUtil.getSubRequirementGroupRelationship(context) + 
				"," + ReqSchemaUtil.getRequirementGroupContentRelationship(context), "*",
				objectSelects, relSelects, true, false, (short)0, null, null);
		// An object with no parent connections has no path to a root.
		if (preOrderList.isEmpty()) {
			return pathToRootStack;
		}
			
		// One slot per branch counted by getNumberofPaths; level indexes the branch being built,
		// not the tree depth.
		Stack<Map<String, String>> pathToRoot[] = new Stack[getNumberofPaths(context, preOrderList)];
		pathToRoot[level] = new Stack<Map<String, String>>();
		
		int i = 0;
		int size = preOrderList.size();
		
		while (i < size) {
			Map preOrderObject = (Map) preOrderList.get(i);
			String levelString = (String) preOrderObject.get("level");
			String nextId = (String) preOrderObject.get("id");
			int nextLevel = Integer.parseInt(levelString);
			// A stack's size equals the level of its top row, so a row no deeper than the stack
			// closes the branch. The branch is saved, and the next one starts from a clone trimmed
			// to nextLevel-1 rows, keeping shared ancestors. With levels 1,2,2, [a1,a2] is saved,
			// then trimmed to [a1] and b2 pushed.
			if (nextLevel <= pathToRoot[level].size()) {
				pathToRootStack.add(pathToRoot[level]);
				level++;
				pathToRoot[level] = (Stack<Map<String, String>>) pathToRoot[level-1].clone();
				while (pathToRoot[level].size() >= nextLevel) {
					pathToRoot[level].pop();
				}
			}
			pathToRoot[level].push(preOrderObject);	
            
			i++;
		}
		// The branch still open after the last row is saved too.
		pathToRootStack.add(pathToRoot[level]);
		
		return filterUselessPaths(context, pathToRootStack, toBeDeleted, parent);

	}
	
	/**
	 * True when both stacks have equal size and Map.equals elements at every position, checked
	 * from the top down. Popped elements are pushed back on every return, so both stacks end as
	 * they began.
	 */
	public static boolean compareStacks(Stack<Map<String, String>> stack1, Stack<Map<String, String>> stack2) {
		if (stack1.isEmpty() != stack2.isEmpty()) {
			return false;
		}
		if (stack1.isEmpty() && stack2.isEmpty()) {
			return true;
		}
		Map<String, String> element1 = stack1.pop();
		Map<String, String> element2 = stack2.pop();
		if (element1 == null && element2 != null) {
			stack1.push(element1);
			stack2.push(element2);
			return false;
		}
		else if (!element1.equals(element2)) {
			stack1.push(element1);
			stack2.push(element2);
			return false;
		}
		boolean compareResult = compareStacks(stack1, stack2); 
		stack1.push(element1);
		stack2.push(element2);
		return compareResult;
	}
	
	/* Remove paths which are common to both lists */
	
	public static void cleanStacks(Context context, List<Stack> list1, List<Stack> list2) {
		// paths1 is the shorter list and paths2 the longer; when the sizes are equal, paths1 is
		// list2 and paths2 is list1.
		List<Stack> paths1 = list2.size() > list1.size() ? list1 : list2; 
		List<Stack> paths2 = list2.size() > list1.size() ? list2 : list1; 
		// For each path in the shorter list, an equal path in the longer list removes both.
		// Otherwise, the first longer-list path with the same top id is moved to index i, lining
		// up paths to the same ancestor. isModified ends the inner scan after one removal or move.
		for (int i = 0; i < paths1.size(); i++) {
			boolean isModified = false;
			Stack pathStack1 = paths1.get(i);
			Map firstObject = (Map) pathStack1.get(pathStack1.size() - 1);
			String firstId = (String) firstObject.get("id");
			for (int j = 0; j < paths2.size(); j++) {
				if (isModified) {
					continue;
				}
				Stack pathStack2 = paths2.get(j);
				// A matching path is removed from paths1 and from paths2, and both indexes step
				// back to revisit the shifted entries.
				if (compareStacks(pathStack2, pathStack1)) {
					paths1.remove(i);
					paths2.remove(j);
					isModified = true;
					i--;
					j--;
					continue;
				}
				Map lastObject = (Map) pathStack2.get(pathStack2.size() - 1);
				String secondId = (String) lastObject.get("id");
				
				if (secondId.equalsIgnoreCase(firstId)) {
					paths2.add(i, paths2.remove(j));
					isModified = true;
				}
			}
			
		}
	}

	/**
	 * Maps a name, ignoring case, to a column of getPath's arrays: from 0, rel 1, physicalId 2,
	 * logicalId 3, majorId 4. Any other name, such as the "relType" callers pass, maps to 5, the
	 * relationship type.
	 */
	public static List<String> getAttribute (List<String[]> path, String attribute){
		int i = 0;
		if (attribute.equalsIgnoreCase("from")){
			
			i = 0;
		}
		else if (attribute.equalsIgnoreCase("rel")){
			
			i = 1;
		}else if (attribute.equalsIgnoreCase("physicalId")){
			
			i = 2;
		}else if (attribute.equalsIgnoreCase("logicalId")){
			
			i = 3;
		}else if (attribute.equalsIgnoreCase("majorId")){
			
			i = 4;
		}else{
			
			i = 5;
		}
		
		List<String> attributeValues = new ArrayList<String>();
		
		for (int l = 0; l < path.size(); l++) {
			attributeValues.add(path.get(l)[i]);
		}
		return attributeValues;
	}
	
	/**
	 * Zips the lists by index into one PLM_ID per relationship, prefixing each type with
	 * RelationClass/; the other lists must be at least as long as relType.
	 */
	public static List<PLM_ID> getPLMIDList (List<String> relType, List<String> physicalId, List<String> logicalId, List<String> majorId){
		List<PLM_ID> plmIds = new ArrayList<PLM_ID>();
		
		for (int i = 0; i < relType.size(); i++) {
			plmIds.add(new PLM_ID("RelationClass/"+relType.get(i), physicalId.get(i), logicalId.get(i), majorId.get(i)));
		}
		return plmIds;
	}
	
	/**
	 * Pops every row, so the farthest ancestor comes first and the connection on the starting
	 * object comes last, and the stack is left empty.
	 */
	public static List<String[]> getPath(Context context, Stack path){
		List<String[]> pathList = new ArrayList<String[]>();
		
        while (!path.isEmpty()){
        	Map obj = (Map) path.pop();
        	String ret[] = {
        			(String) obj.get("from.id"),
        			(String) obj.get("id[connection]"),
        			(String) obj.get("physicalid"),
        			(String) obj.get("logicalid"),
        			(String) obj.get("majorid"),
        			(String) obj.get ("type[connection]") 
        	};
        	pathList.add(ret);
        }
		return pathList;
	}
	
/**
 * deleted is only tested for null; when set, the root path's from ids and PLM ids join the
 * userfact, otherwise both lists stay empty. The event targets the last objectPath entry, the
 * relationship nearest the moved object, so objectPathStack must not be empty.
 */
public static void logModificationUsingLWC(Context context, Stack objectPathStack, Stack rootStack, String deleted, List<LWCEvent> eventList) throws MatrixException{
		List<String[]> objectPath = getPath(context, objectPathStack);
		List<String> fromPath = new ArrayList<String>();
		List<PLM_ID> plmids = new ArrayList<PLM_ID>();
		List<String> fromRoot = new ArrayList<String>();
		if (deleted!=null){
			 List<String[]> rootPath = getPath(context, rootStack);
			fromRoot = getAttribute(rootPath, "from");
			List<String> physicalId = getAttribute(rootPath, "physicalId");
			List<String> logicalId = getAttribute(rootPath, "logicalId");
			List<String> majorId = getAttribute(rootPath, "majorId");
			List<String> relType = getAttribute(rootPath, "relType");
			plmids = getPLMIDList (relType, physicalId, logicalId, majorId);			
		}				

		fromPath = getAttribute(objectPath, "from");
		List<String> physicalId = getAttribute(objectPath, "physicalId");
		List<String> logicalId = getAttribute(objectPath, "logicalId");
		List<String> majorId = getAttribute(objectPath, "majorId");
		List<String> relType = getAttribute(objectPath, "relType");
		
		List<PLM_ID> objectPlmids = getPLMIDList (relType, physicalId, logicalId, majorId);
		
		String userfactJSON = Userfact.marshallRelationPath(objectPlmids, plmids, fromPath, fromRoot);
		
		Map<String, String> relObjAttr = new HashMap<String, String>();
		relObjAttr.put("physicalId", physicalId.get(physicalId.size() - 1));
		relObjAttr.put("logicalId", logicalId.get(logicalId.size() - 1));
		relObjAttr.put("majorId", majorId.get(majorId.size() - 1));
		
		LWCEvent event = logEventsLWC (context, userfactJSON, relObjAttr, relType.get(relType.size() - 1));
		if (event!=null){
			eventList.add(event);
		}
	}

	/**
	 * Opens the userfact only if none is running, logs one Update event and returns it. The
	 * finally block ends any running userfact, including one begun before this call, on success or
	 * failure.
	 */
	private static LWCEvent logEventsLWC (Context context, String userfact, Map<String, String> relObjAttr, String relType) throws MatrixException{
		try{
			if (!LWCServices.isUserFactStarted(context)) {
				LWCServices.beginUserfact(context, userFactType, userfact);
			}
			List<LWCEvent> eventList = new ArrayList<LWCEvent>();
			LWCEvent lwcEvent = new LWCEvent(relObjAttr.get("physicalId"), relObjAttr.get("logicalId"), relObjAttr.get("majorId"), relType, true, LWC_EVENT_UPDATE, "");
			eventList.add(lwcEvent);
			LWCServices.logEvents(context, eventList);
			return lwcEvent;
		}catch (MatrixException e){
			e.printStackTrace();
			throw e;
		}finally{
			if (LWCServices.isUserFactStarted(context)) {
				LWCServices.endUserfact(context);
			}
		}
	}
	
	
	/**
	 * A MatrixException or IOException from the merge is printed and replaced by a MatrixException
	 * with a fixed message, without the original as its cause.
	 */
	public static void doReconcileUsingLWC(Context context) throws MatrixException{
		try{
			LWCServices.runMerge(context);
		}
		catch (MatrixException|IOException me){
			me.printStackTrace();
			throw new MatrixException("Failed to re-route the implement link");
		}
	}
	
	/**
	 * Runs only when emxRequirements.ImplementLink.DoReconcile equals true, ignoring case. For
	 * each moved object id, new root paths are computed without parent filtering and paired with
	 * its old paths by index up to the shorter list: 3 old and 2 new paths log 2 events. A failure
	 * rolls back to BeforeReconcile, and each object's exception is printed before the loop moves
	 * on.
	 */
	public static void reconcileImplementLinksForMove (Context context, Map<String, List<Stack>> objectPaths, DomainObject newParent) throws MatrixException {
		
		boolean toDoCleanUp = false;
		String toDoCleanUpEmxProp = EnoviaResourceBundle.getProperty(context, "emxRequirements.ImplementLink.DoReconcile");
		if (Objects.nonNull(toDoCleanUpEmxProp) && toDoCleanUpEmxProp.equalsIgnoreCase("true")) {
			toDoCleanUp = true;
		}
		for (Map.Entry<String, List<Stack>> objectPathEntry : objectPaths.entrySet()) {
			try {
				if (toDoCleanUp) {
					List<Stack> objectPathsList = objectPathEntry.getValue();																			
					List<Stack> newParentPathList = getPathToRoot (context,  newParent.getPhysicalId(context), objectPathEntry.getKey(), false);
					try {
						int numberOfPaths = Math.min(objectPathsList.size(), newParentPathList.size());
						List<LWCEvent> eventList = new ArrayList<LWCEvent>();
						ContextUtil.setSavePoint(context, "BeforeReconcile");
						for (int index = 0; index < numberOfPaths; index++) {
							logModificationUsingLWC (context, objectPathsList.get(index), newParentPathList.get(index), newParent.getPhysicalId(context), eventList);									
						}						
						if (!eventList.isEmpty()){
							doReconcileUsingLWC (context);
						}
					}
					catch (MatrixException e) {
						e.printStackTrace();
						ContextUtil.abortSavePoint(context, "BeforeReconcile");
					}
				}
			} catch (MatrixException me) {
				me.printStackTrace();
			}
		}
	}

}

/*
 * For each given object id, looks up the models attached to its configured entity and joins their
 * Marketing Name attribute values into one comma-separated string. The result holds one
 * single-entry map per input id, in input order, keyed by that id.
 */
package com.lanvebex.requirements;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

public class ReqConfigurationService
{
	
	public static MapList getAttachedModel(Context context,String[] strObjectId)
	throws Exception
	{
		MapList mlResult = new MapList();
		try {
			// A null id array gives an empty MapList rather than an error.
			if(strObjectId != null) {
				StringList sList = new StringList();
				sList.add("attribute[Marketing Name]");
				IConfiguredEntity iConfiguredEntity = null;
				IConfiguredEntitiesFactory iCEFactory = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context);
				for (String obId : strObjectId) {
					Map hmData = new HashMap();
					String strMarkNames = "";
					iConfiguredEntity = iCEFactory.CreateConfiguredEntity(context, obId);
					if (null != iConfiguredEntity) {
						List<String> modelIds = iConfiguredEntity.getAttachedModels(context);
						if(modelIds != null && modelIds.size()>0)
						{
							MapList mapList = DomainObject.getInfo(context,StringList.create(modelIds).toStringArray(),sList);
							for(int i=0;i<mapList.size();i++)
							{
								// Names are joined in the order getInfo returns them, so two
								// models named X and Y give "X,Y". An id with no configured entity
								// or no models maps to an empty string.
								strMarkNames = strMarkNames + (String)((Map)mapList.get(i)).get("attribute[Marketing Name]");
								if(i<mapList.size()-1)
									strMarkNames = strMarkNames + ",";
							}
						}
					}
					hmData.put(obId, strMarkNames);
					mlResult.add(hmData); 
				}
			}
			
		} catch (Exception e) {
			// The stack trace is printed and the same exception is rethrown unchanged, so callers
			// still see the failure.
			e.printStackTrace();
			throw e;
		}
		
		return mlResult;
	}

}

/*
 * Sets the given change id on the context's transaction through a newly created change action
 * factory.
 */
package com.lanvebex.requirements;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;

import matrix.db.Context;

public class ReqChangeUtil {	

	public static void SetChangeActionContext(String changeID,Context context) throws Exception {
		ChangeActionFactory.CreateChangeActionFactory().setChangeOnTransaction(context, changeID);

	}	

}

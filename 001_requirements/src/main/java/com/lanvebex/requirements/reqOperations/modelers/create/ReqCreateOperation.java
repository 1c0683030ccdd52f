/*
 * Creates a business object of the type held in the parameters and returns it. The caller's name
 * is used only when it is free; otherwise the object is autonamed. After creation the object gets
 * a Title. When the context carries a non-empty "Change Id", a Create event is logged inside a
 * user fact. Requested attribute values are then applied, and the Change Control interface is
 * added when enforced change is on. Each of these later steps needs the object's id, so creation
 * has to come first.
 */
package com.lanvebex.requirements.reqOperations.modelers.create;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.requirements.ReqChangeUtil;
import com.lanvebex.requirements.ReqServices;
import com.lanvebex.requirements.UnifiedAutonamingServices;
import com.lanvebex.requirements.reqOperations.ReqAttributesHelpers;
import com.lanvebex.requirements.reqOperations.interfaces.IReqCreateOperation;
import com.lanvebex.requirements.util.ReqUtilities;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.framework.ui.UIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import matrix.db.BusinessInterface;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Vault;
import matrix.util.MatrixException;

/**
 * This class implements the creation of objects according to the type of object managed.
 *
 */
public class ReqCreateOperation implements IReqCreateOperation {

    @Override
    public DomainObject createNewObject(Context context, ReqCreateParameters parameters) throws Exception {
        Objects.requireNonNull(context);
        final String type = parameters.getType();
        // A name that isA rejects becomes null here, and a null name sends the flow to the
        // autonaming branch.
        final String nameValue = (ReqUtilities.isA(parameters.getName()))?parameters.getName():null;
        final String policy = parameters.getPolicy();
        final String vault = parameters.getVault();
        final String revision = parameters.getRevision();
        DomainObject newObject = new DomainObject();
        boolean autonamed = false;
        // If an object with the same type, name, revision and vault already exists, the code does
        // not fail; it falls back to autonaming instead.
        if(ReqUtilities.isA(nameValue) && !(new BusinessObject(type, nameValue, revision, vault).exists(context))) {

            newObject.createObject(context, type, nameValue, revision, policy, vault);
        } else {
            // Autonaming returns the id of the object it created, and setId binds newObject to
            // that id. The autonamed flag tells generateAutoTitle to strip the autoname decoration
            // from the Title.
            String createObjId=UnifiedAutonamingServices.createObjectWithAutoName(context, type, policy, revision, vault);
            newObject.setId(createObjId);
            autonamed = true;
        }

        //Set the Title from the type label and the object name
        newObject = generateAutoTitle(context,newObject,type,autonamed);

        String changeId = null;
        if(context.getCustomData("Change Id") != null )
            changeId = context.getCustomData("Change Id");
        if (UIUtil.isNotNullAndNotEmpty(changeId)) {
            // The change action context is set before the user fact begins.
            ReqChangeUtil.SetChangeActionContext(changeId, context);
            String userfactID = LWCServices.beginUserfact(context, "MODIFY", "");
            try {
                List<LWCEvent> lwcEvents = new ArrayList<>(1);

                // If beginUserfact returns null, the list stays empty and logEvents is still
                // called, with no events.
                if (userfactID != null) {
                    lwcEvents.add(new LWCEvent(newObject.getInfo(context, "physicalid"), false, "Create", ""));
                }

                LWCServices.logEvents(context, lwcEvents);
            } catch (MatrixException e) {
                e.printStackTrace();

                // After printing, the exception is rethrown, so it reaches the caller even though
                // the object has already been created and titled.
                throw e;
            } finally {
                // The user fact is ended whether logging succeeds or throws.
                LWCServices.endUserfact(context);
            }
        }
        List<Object> listModifiedAttributes = parameters.getModifiedAttributes();
        // Attributes are written only for a non-empty list. The list is null when the JSON had no
        // "attributes" entry.
        if (!(Objects.isNull(listModifiedAttributes)) && listModifiedAttributes.size() > 0) {
            ReqAttributesHelpers.setAttributes(context, newObject.getPhysicalId(context), listModifiedAttributes);
        }
        //Apply the Change Control interface when enforced change is enabled
        String isReqEnforceChangeEnabled = ReqServices.isReqEnforceChangeEnabled(context);
        // The setting must read "true", in any letter case, for the interface to be added.
        if(ReqUtilities.isA(isReqEnforceChangeEnabled) && isReqEnforceChangeEnabled.equalsIgnoreCase("true"))
            newObject.addBusinessInterface(context,new BusinessInterface("Change Control", new Vault("")));
        return newObject;
    }

    /**
     * Sets Title to the type's localized label followed by the name, with the autoname decoration
     * removed when the object was autonamed and the autoname attributes describe it.
     */
    private DomainObject generateAutoTitle(Context context,DomainObject newObject,String type,boolean autonamed) throws Exception
    {
        // Only the lengths of the first four elements are used below, never their text.
        String [] names = UnifiedAutonamingServices.getAutonameAttributes(context);
        String newObjectName=newObject.getInfo(context,"name");
        // The localized type label is joined to the name with no separator in between.
        String nls=ReqUtilities.getTypeNls(context,type,context.getSession().getLanguage());
        // A name given by the caller, or four or fewer autoname attributes, keep the full object name.
        if(!autonamed || Objects.isNull(names) || names.length <= 4)
            newObject.setAttributeValue(context,"Title",(nls+ newObjectName));
        else
        {
            int prefixLen =names[0].length();
            int prePrefixLen =names[1].length();
            int postfixLen =names[2].length();
            int separatorLen =names[3].length();
            // Example: element lengths 3, 0, 0 and 1 with the name "REQ-000123" give startIndex
            // 3+1=4 and endIndex 10. The substring is "000123", so Title becomes the label
            // followed by "000123".
            int startIndex=prefixLen+separatorLen;
            if(prePrefixLen >0)
                startIndex=startIndex+prePrefixLen+separatorLen;
            int endIndex=newObjectName.length();
            // A non-empty postfix trims its own length plus one separator from the end of the
            // name.
            if(postfixLen >0)
                endIndex=endIndex-postfixLen-separatorLen;

            // The autoname carries these parts, so the indexes stay inside the name.
            newObject.setAttributeValue(context,"Title",(nls+newObjectName.substring(startIndex,endIndex)));
        }
        return newObject;
    }

}

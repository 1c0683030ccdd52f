/*
 * Builds a platform UI notification payload for a change to a requirement-structure object, from
 * positional string arguments given at construction. getJSONObject picks a subject object and an
 * optional parent object from those arguments, classifies both by type, derives an event name from
 * the action text, gathers subscribers of that event on the subject or, failing that, on the
 * parent, and wraps them with a localisation key and message data in a JSON object. The recipient
 * list is an instance field that each call appends to, so a second call on the same instance
 * repeats earlier recipients; null is returned when no subject or subscriber is found.
 */
package com.lanvebex.requirements;

import com.matrixone.apps.common.util.SubscriptionUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.PersonUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.util.StringList;

public class RMT3DNotificationJSON {
    /**
     * Login names collected from subscriber entries; nothing clears it, so it grows with each
     * getJSONObject call.
     */
    private List<String> usersToNotify = null;
    /**
     * Prefix and suffix wrap the event name to form the localisation key, e.g.
     * eno3dnotification.Object Released.message.
     */
    private String notificationMessagePrefix = "eno3dnotification.";
    private String notificationMessageSuffix = ".message";
    private String notificationService = null;
    /**
     * Its initial value is always replaced by the constructor argument, even when that argument is
     * null.
     */
    private String appID = "ENORERE_AP";

    private Context context = null;
    /**
     * Positional inputs read by getJSONObject: index 0 an object id, 1 the action text, 2 a
     * relationship id, 3 the object id the code treats as parent, 4 a second object id, 10 the
     * comment text.
     */
    private String[] args = null;

    public RMT3DNotificationJSON(Context iContext, String[] args, String iNotificationService, String iappID) {
        this.context = iContext;
        this.usersToNotify = new StringList();
        this.args = args;
        this.notificationService = iNotificationService;
        this.appID = iappID;
    }

    /**
     * Needs args to hold at least eleven entries, since indices 0 to 4 and 10 are read before the
     * length check, and entries 0 to 4 must be non-null because isEmpty or contains is called on
     * them.
     */
    public JsonObject getJSONObject() throws Exception {
        String sCommentText = this.args[10];
        String coName = this.args[4];
        String toConnectDirection = this.args[3];
        String coNumber = this.args[2];
        String action = this.args[1];
        String revName = this.args[0];

        JsonObject notificationMessageJSON = null;
        String sSubjectId = null;
        String sFromConnectDirection = null;
        String sToConnectDirection = null;
        String sTypeRelationship = null;
        String commentText = "";
        List<String> subscribersList = null;
        List<String> objectSubscribersList = null;
        String sParentKindOf = "";
        String sMasterTitle = "";
        String eventName = "";

        if (this.args.length > 1) {

            // The object at index 4 wins when both ids are present; if both are empty the subject
            // stays null and the method returns null.
            if (!revName.isEmpty() && coName.isEmpty()) {
                sSubjectId = revName;
            } else if (revName.isEmpty() && !coName.isEmpty()) {
                sSubjectId = coName;
            } else if (!revName.isEmpty() && !coName.isEmpty()) {
                sSubjectId = coName;
            }

            if (!coNumber.isEmpty()) sFromConnectDirection = coNumber;
            if (!toConnectDirection.isEmpty()) sToConnectDirection = toConnectDirection;
            // The relationship type is looked up only for non-delete actions and is later used
            // solely to detect Derived Requirement links.
            if (!action.contains("Delete") && sFromConnectDirection != null) {

                DomainRelationship lDomainRelationship = DomainRelationship.newInstance(this.context, sFromConnectDirection);
                lDomainRelationship.open(this.context);

                sTypeRelationship = lDomainRelationship.getTypeName();

            }

            StringList objectSelects = new StringList();

            // type.kindof gives the base kind; the second select reports TRUE when the type
            // derives from Requirement Specification, which lets a DOCUMENTS kind be reported as a
            // specification.
            objectSelects.add("type.kindof");
            objectSelects.add("type.kindof[Requirement Specification]");

            // The parent's title becomes the result text for most events, and its kind steers
            // which Create event is chosen.
            if (sToConnectDirection != null) {
                DomainObject objDoc = new DomainObject(sToConnectDirection);
                sMasterTitle = objDoc.getAttributeValue(this.context, "Title");
                Map objSelectMap = objDoc.getInfo(this.context, objectSelects);
                String sKindOf = (String) objSelectMap.get("type.kindof");
                String sisReqSpec = (String) objSelectMap.get("type.kindof[Requirement Specification]");
                if (sKindOf.equalsIgnoreCase("DOCUMENTS") && sisReqSpec.equalsIgnoreCase("TRUE")) {
                    sParentKindOf = "Requirement Specification";
                } else {
                    sParentKindOf = sKindOf;
                }


            }
            if (sSubjectId != null) {
                DomainObject objDoc = new DomainObject(sSubjectId);
                Map objSelectMap = objDoc.getInfo(this.context, objectSelects);
                String sKindOf = (String) objSelectMap.get("type.kindof");
                String sisReqSpec = (String) objSelectMap.get("type.kindof[Requirement Specification]");
                if (sKindOf.equalsIgnoreCase("DOCUMENTS") && sisReqSpec.equalsIgnoreCase("TRUE")) {
                    sKindOf = "Requirement Specification";
                }

                // Action checks run in sequence and are not exclusive, so when the action text
                // holds several keywords the last matching block decides; an action with none of
                // them leaves eventName empty.
                if (action.contains("Promote")) {
                    eventName = "Object Released";
                }
                if (action.contains("MajorRevision")) {
                    eventName = "Object MajorRevised";
                }
                if (action.contains("ChangeOwner")) {
                    eventName = "Object Owner Changed";
                }
                if (action.contains("Delete")) {
                    eventName = "Object Removed From Spec Structure";
                }
                // Create handling for a requirement, traced in order: a specification parent first
                // gives Object Added To Spec Structure; if the subject has no subscribers for that
                // event it becomes Spec Structure Modified; a Requirement parent then forces
                // Requirement Decomposed, a Chapter parent Object Added To Spec Structure, and a
                // Derived Requirement relationship overrides all of these with Requirement
                // Derived.
                if (action.contains("Create")) {
                    if (sKindOf.equals("Requirement")) {
                        if (sParentKindOf.equals("Requirement Specification")) {
                            eventName = "Object Added To Spec Structure";
                        }

                        // This lookup only decides the fallback event; its result is replaced by
                        // the subscriber query for the final eventName further down.
                        subscribersList = SubscriptionUtil.getSubscribersListByObject(this.context, sSubjectId, "Object Added To Spec Structure", false, "object");
                        if (subscribersList.isEmpty()) {
                            eventName = "Spec Structure Modified";
                        }
                        if (sParentKindOf.equals("Requirement")) {
                            eventName = "Requirement Decomposed";
                        }
                        if (sParentKindOf.equals("Chapter")) {
                            eventName = "Object Added To Spec Structure";
                        }
                        if (sTypeRelationship != null && sTypeRelationship.equals("Derived Requirement")) {
                            eventName = "Requirement Derived";
                        }
                    }
                    // Chapters and comments follow the same path without the decomposed and
                    // derived cases; with any other parent kind and existing subscribers,
                    // eventName keeps its earlier value.
                    if (sKindOf.equals("Chapter") || sKindOf.equals("Comment")) {
                        if (sParentKindOf.equals("Requirement Specification")) {
                            eventName = "Object Added To Spec Structure";
                        }
                        subscribersList = SubscriptionUtil.getSubscribersListByObject(this.context, sSubjectId, "Object Added To Spec Structure", false, "object");
                        if (subscribersList.isEmpty()) {
                            eventName = "Spec Structure Modified";
                        }
                        if (sParentKindOf.equals("Chapter")) {
                            eventName = "Object Added To Spec Structure";
                        }
                    }
                }
                if (action.contains("Modify")) {
                    // An empty index 0 means the subject came from index 4 alone and is reported
                    // as a link status change; otherwise it is reported as a content change.
                    if (revName.isEmpty()) {
                        eventName = "Child Requirement Link Status Changed";
                    }

                    if (!revName.isEmpty()) {
                        eventName = "Content Changed";
                    }
                }

                // Subscribers are queried for the final eventName on both subject and parent;
                // subject subscribers take precedence and parent ones are used only when the
                // subject has none.
                if (sSubjectId != null) {
                    subscribersList = SubscriptionUtil.getSubscribersListByObject(this.context, sSubjectId, eventName, false, "object");
                }


                if (sToConnectDirection != null) {
                    objectSubscribersList = SubscriptionUtil.getSubscribersListByObject(this.context, sToConnectDirection, eventName, false, "object");
                }

                String subscriber = null;
                if (null != subscribersList && !subscribersList.isEmpty()) {
                    Iterator<String> itr = subscribersList.iterator();
                    while (itr.hasNext()) {
                        subscriber = itr.next();
                        // Each entry is split on the pipe and only the first field is kept, e.g.
                        // userA|x|y yields userA.
                        this.usersToNotify.add(subscriber.split("\\|")[0]);
                    }

                } else if (null != objectSubscribersList && !objectSubscribersList.isEmpty()) {
                    Iterator<String> itr = objectSubscribersList.iterator();
                    while (itr.hasNext()) {
                        subscriber = itr.next();
                        this.usersToNotify.add(subscriber.split("\\|")[0]);
                    }
                }

                // subscriber ends as the last entry iterated, so the payload is built only when
                // some list was non-empty and its last entry is not an empty string; otherwise
                // null is returned.
                if (null != subscriber && !subscriber.isEmpty()) {

                    // get TITLE:
                    String sSubjectTitle = objDoc.getAttributeValue(this.context, "Title");

                    // get Revision of revision

                    String sobjectRevName = objDoc.getRevision();
                    String[] revisionNameArray = new String[2];
                    revisionNameArray[0] = sSubjectTitle;
                    revisionNameArray[1] = objDoc.getRevision();

                    // Subject title and revision joined by one space, e.g. title Spec1 with
                    // revision A gives Spec1 A.
                    String targetObjectDisplayName = sSubjectTitle + " " + sobjectRevName;
                    if (!sCommentText.isEmpty()) commentText = sCommentText;
                    String resultMsg = "";
                    // RESULT_MSG depends on eventName: a fixed word for release, the label of the
                    // last major revision, the comment text for owner changes, the parent title
                    // for structure and content events, and an empty string for any event not
                    // listed.
                    if (eventName.equals("Object Released")) {
                        resultMsg = "Released";
                    }
                    if (eventName.equals("Object MajorRevised")) {
                        // Takes the last element of the major revision list and opens it before
                        // reading its revision.
                        BusinessObjectList busObjList = objDoc.getMajorRevisions(this.context);
                        BusinessObject busObj = busObjList.getElement(busObjList.size() - 1);
                        busObj.open(this.context);
                        resultMsg = busObj.getRevision();
                    }
                    if (eventName.equals("Object Owner Changed")) {
                        resultMsg = commentText;
                    }
                    if (eventName.equals("Object Added To Spec Structure")) {
                        resultMsg = sMasterTitle;
                    }
                    if (eventName.equals("Object Removed From Spec Structure")) {
                        resultMsg = sMasterTitle;
                    }
                    if (eventName.equals("Content Changed")) {
                        resultMsg = sMasterTitle;
                    }
                    if (eventName.equals("Requirement Derived")) {
                        resultMsg = sMasterTitle;
                    }
                    if (eventName.equals("Spec Structure Modified")) {
                        resultMsg = sMasterTitle;
                    }
                    if (eventName.equals("Requirement Decomposed")) {
                        resultMsg = sMasterTitle;
                    }
                    if (eventName.equals("Child Requirement Link Status Changed")) {
                        resultMsg = "Link Status in" + sMasterTitle;
                    }
                    String collabSpace = objDoc.getProjectOwner(this.context).getName();
                    // Key example: eventName Content Changed gives eno3dnotification.Content
                    // Changed.message; an empty eventName gives eno3dnotification..message.
                    String sKey = this.notificationMessagePrefix + eventName + this.notificationMessageSuffix;

                    String pTenantAlias = this.context.getTenant();
                    // A null or blank tenant is reported as OnPremise in platformID.
                    if (pTenantAlias == null || pTenantAlias.trim().isEmpty()) {
                        pTenantAlias = "OnPremise";
                    }
                    JsonArrayBuilder userListBuilder = Json.createArrayBuilder();
                    for (String userFullName : this.usersToNotify) {
                        userListBuilder.add(userFullName);
                    }
                    // Payload shape: one item of type NOTIF_UI carrying the platform id, the
                    // recipient array, a message with the localisation key, its data fields and a
                    // login icon for the acting user, and a service block with appID and
                    // notificationService.
                    notificationMessageJSON = Json.createObjectBuilder()
                            .add("items", Json.createArrayBuilder()
                                    .add(Json.createObjectBuilder()
                                            .add("type", "NOTIF_UI")
                                            .add("platformID", pTenantAlias)
                                            .add("users_target", userListBuilder.build())
                                            .add("message", Json.createObjectBuilder()
                                                    .add("nls", Json.createObjectBuilder()
                                                            .add("msg", sKey)
                                                            .add("data", Json.createObjectBuilder()
                                                                    .add("FROM_USER_NAME", PersonUtil.getFullName(this.context))
                                                                    .add("OBJECT_DISPLAY_NAME", targetObjectDisplayName)
                                                                    .add("RESULT_MSG", resultMsg)
                                                                    .add("COLLAB_SPACE", collabSpace)
                                                                    .build())
                                                            .build())
                                                    .add("icon", Json.createObjectBuilder()
                                                            .add("type", "login")
                                                            .add("data", this.context.getUser())
                                                            .build())
                                                    .build())
                                            .add("service", Json.createObjectBuilder()
                                                    .add("appID", this.appID)
                                                    .add("notificationID", this.notificationService)
                                                    .build())
                                            .build())
                                    .build()
                            )
                            .build();
                }
            }
        }
        return notificationMessageJSON;
    }
}

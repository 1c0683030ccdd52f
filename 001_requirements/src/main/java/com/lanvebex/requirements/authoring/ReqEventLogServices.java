package com.lanvebex.requirements.authoring;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Builds and logs lightweight-change events ("Create" or "Delete") for structure connections,
 * filled from the physical, logical and major ids of each participant.
 */
class ReqEventLogServices {

    //------------------------------------------------------------------------------------------------------------------
    //
    // Logs the "Create" event for connection on structure.
    //
    // @param pContext Context of the current operation
    // @param pContextName Name of the context to persist into the modelData.
    // @param pConnection Connection between the two persisted objects.
    // @param pParent Parent of the relationship (should be the owner of the rel).
    // @param pChild Child of the relationship (should be an instance of the object).
    // @param pParentPath path from the chapter  to the parent.
    // 
    // @throws NullPointerException
    // @throws IllegalStateException
    // @throws MatrixException
    //
    //------------------------------------------------------------------------------------------------------------------

    public static void logCreateEvent(Context pContext, String pContextName, INavBusConnection pConnection, INavBusObject pParent, INavBusObject pChild, INavBusConnection pParentPath, Map<String, ?> pElt) throws MatrixException {
      Objects.requireNonNull(pContext);
      Objects.requireNonNull(pContextName);
      Objects.requireNonNull(pConnection);
      Objects.requireNonNull(pParent);
      Objects.requireNonNull(pChild);
      Objects.requireNonNull(pParentPath);
      Objects.requireNonNull(pElt);

      // Events may only be logged while a user fact is started; otherwise IllegalStateException is
      // thrown and nothing is logged.
      if (!LWCServices.isUserFactStarted (pContext))
      {
        throw new IllegalStateException();
      }
      else
      {
        
        // A single event is wrapped in a fixed-size list for logEvents.
        List<LWCEvent> pEvents = Arrays.asList (newCreateEvent(pContext, pContextName, pConnection, pParent, pChild, pParentPath, pElt));
        LWCServices.logEvents (pContext, pEvents);
      }
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    // Creates LWCEvent for the "Create" event for connection on structure.
    //
    // @param pContext Context of the current operation
    // @param pContextName Name of the context to persist into the modelData.
    // @param pConnection Connection between the two persisted objects.
    // @param pParent Parent of the relationship (should be the owner of the rel).
    // @param pChild Child of the relationship (should be an instance of the object).
    // @param pParentPath path from the chapter  to the parent.
    // 
    // @throws NullPointerException
    // @throws MatrixException
    //
    //------------------------------------------------------------------------------------------------------------------
    public static LWCEvent newCreateEvent(Context pContext, String pContextName, INavBusConnection pConnection, INavBusObject pParent, INavBusObject pChild, INavBusConnection pParentPath, Map<String, ?> pElt) throws MatrixException {
      Objects.requireNonNull(pContext);
      Objects.requireNonNull(pContextName);
      Objects.requireNonNull(pConnection);
      Objects.requireNonNull(pParent);
      Objects.requireNonNull(pChild);
      Objects.requireNonNull(pParentPath);
      Objects.requireNonNull(pElt);

      // The connection becomes the event subject, the parent its owner, the child its instance,
      // and the parent path its derived-from.
      Map<String, String> pRelConfEventData = getLogDataFromNavBus(pContext, pConnection);
      Map<String, String> pUserEventData = getLogDataFromNavBus(pContext, pParent);
      Map<String, String> pConfEventData = getLogDataFromNavBus(pContext, pChild);
      Map<String, String> pDerivedEventData = getLogDataFromNavBus(pContext, pParentPath);
      // a supplied fake id replaces the physical and major ids of the derived-from data
      String fakeId = null;
      // Only a String value counts; a missing key or a non-String value leaves the looked-up ids
      // unchanged.
      if (pElt.get("fakeID") instanceof String) {
        fakeId = (String)pElt.get("fakeID");
      }
      if (Objects.nonNull(fakeId))
      {
        // Lid and TypeName still come from the parent-path lookup; only Pid and Mid are
        // overridden.
        pDerivedEventData.put("Pid", fakeId);
        pDerivedEventData.put("Mid", fakeId);
      }
      return newLWCEvent(pContext, "Create", pContextName, pRelConfEventData, pUserEventData, pConfEventData, pDerivedEventData);
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    // Logs the "Delete" event for connection on structure.
    //
    // @param pContext Context of the current operation
    // @param pContextName Name of the context to persist into the modelData.
    // @param pConnection Connection between the two persisted objects.
    // @param pParent Parent of the relationship (should be the owner of the rel).
    // @param pChild Child of the relationship (should be an instance of the object).
    // 
    // @throws NullPointerException
    // @throws IllegalStateException
    // @throws MatrixException
    // 
    //------------------------------------------------------------------------------------------------------------------
    public static void logDeleteEvent(Context pContext, String pContextName, INavBusConnection pConnection, INavBusObject pParent, INavBusObject pChild, Map<String, ?> pElt) throws MatrixException {
      Objects.requireNonNull(pContext);
      Objects.requireNonNull(pConnection);
      Objects.requireNonNull(pParent);
      Objects.requireNonNull(pChild);
      Objects.requireNonNull(pContextName);
      Objects.requireNonNull(pElt);

      if (!LWCServices.isUserFactStarted (pContext))
      {
        throw new IllegalStateException();
      }
      else
      {
        // Same started-user-fact precondition as for creation.
        List<LWCEvent> pEvents = Arrays.asList(newDeleteEvent(pContext, pContextName, pConnection, pParent, pChild, pElt));
        LWCServices.logEvents (pContext, pEvents);
      }
    }
    
    //------------------------------------------------------------------------------------------------------------------
    //
    // Creates LWCEvent for the "Delete" event for connection on structure.
    //
    // @param pContext Context of the current operation
    // @param pContextName Name of the context to persist into the modelData.
    // @param pConnection Connection between the two persisted objects.
    // @param pParent Parent of the relationship (should be the owner of the rel).
    // @param pChild Child of the relationship (should be an instance of the object).
    // 
    // @throws NullPointerException
    // @throws MatrixException
    // 
    //------------------------------------------------------------------------------------------------------------------
    public static LWCEvent newDeleteEvent(Context pContext, String pContextName, INavBusConnection pConnection, INavBusObject pParent, INavBusObject pChild, Map<String, ?> pElt) throws MatrixException {
      Objects.requireNonNull(pContext);
      Objects.requireNonNull(pContextName);
      Objects.requireNonNull(pConnection);
      Objects.requireNonNull(pParent);
      Objects.requireNonNull(pChild);
      Objects.requireNonNull(pElt);

      // For deletion the fake id overrides the connection's own ids, not a derived-from entry, and
      // no derived-from is set.
      Map<String, String> pRelConfEventData = getLogDataFromNavBus(pContext, pConnection);
      // a supplied fake id replaces the physical and major ids of the connection data
      String fakeId = null;
      if (pElt.get("fakeID") instanceof String) {
        fakeId = (String)pElt.get("fakeID");
      }
      if (Objects.nonNull(fakeId))
      {
        pRelConfEventData.put("Pid", fakeId);
        pRelConfEventData.put("Mid", fakeId);
      }
      Map<String, String> pUserEventData = getLogDataFromNavBus(pContext, pParent);
      Map<String, String> pConfEventData = getLogDataFromNavBus(pContext, pChild);
      return newLWCEvent(pContext, "Delete", pContextName, pRelConfEventData, pUserEventData, pConfEventData);
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    // Creates LWCEvent with derived from data
    //
    // @param pContext Context of the current operation
    // @param pAction Desired event type to log data for.
    // @param pContextName Name of the context to persist into the modelData.
    // @param pRelConfEventData Map of the relationship event data.
    // @param pUserEventData Map with data to log into LWC data as User.
    // @param pConfEventData Map with data to persist as Configured (logical identity) object.
    // @param pDerivedEventData Map with data representing the derivedFrom.
    // 
    // @throws NullPointerException
    // 
    //------------------------------------------------------------------------------------------------------------------
    private static LWCEvent newLWCEvent(Context pContext, String pAction, String pContextName, Map<String, String> pRelConfEventData, Map<String, String> pUserEventData,
            Map<String, String> pConfEventData, Map<String, String> pDerivedEventData) {
        Objects.requireNonNull(pContext);
        Objects.requireNonNull(pAction);
        Objects.requireNonNull(pContextName);
        Objects.requireNonNull(pRelConfEventData);
        Objects.requireNonNull(pUserEventData);
        Objects.requireNonNull(pConfEventData);
        Objects.requireNonNull(pDerivedEventData);

      // The derived-from data is applied on top of the basic event; its map must carry the same
      // Pid, Lid, Mid and TypeName keys as getLogDataFromNavBus produces.
      LWCEvent pEvent = newLWCEvent(pContext, pAction, pContextName, pRelConfEventData, pUserEventData, pConfEventData);
      pEvent.setDerivedFrom(pDerivedEventData.get("Pid"), pDerivedEventData.get("Lid"), pDerivedEventData.get("Mid"), pDerivedEventData.get("TypeName"));
      return pEvent;
    }
    //------------------------------------------------------------------------------------------------------------------
    //
    // Creates LWCEvent
    //
    // @param pContext Context of the current operation
    // @param pAction Desired event type to log data for.
    // @param pContextName Name of the context to persist into the modelData.
    // @param pRelConfEventData Map of the relationship event data.
    // @param pUserEventData Map with data to log into LWC data as User.
    // @param pConfEventData Map with data to persist as Configured (logical identity) object.
    // 
    // @throws NullPointerException
    // 
    //------------------------------------------------------------------------------------------------------------------
    private static LWCEvent newLWCEvent(Context pContext, String pAction, String pContextName, Map<String, String> pRelConfEventData, Map<String, String> pUserEventData,
            Map<String, String> pConfEventData) {
      Objects.requireNonNull(pContext);
      Objects.requireNonNull(pAction);
      Objects.requireNonNull(pRelConfEventData);
      Objects.requireNonNull(pUserEventData);
      Objects.requireNonNull(pConfEventData);

      // The "isRel" string written by getLogDataFromNavBus is parsed back to a boolean; a missing
      // value becomes false.
      LWCEvent lLWCEvent = new LWCEvent(pRelConfEventData.get("Pid"), pRelConfEventData.get("Lid"), pRelConfEventData.get("Mid"),
                                        pRelConfEventData.get("TypeName"), Boolean.valueOf(pRelConfEventData.get("isRel")), pAction, pContextName);
      
      lLWCEvent.setOwner(pUserEventData.get("Pid"), pUserEventData.get("Lid"), pUserEventData.get("Mid"), pUserEventData.get("TypeName"));
      lLWCEvent.setInstanceOf(pConfEventData.get("Pid"), pConfEventData.get("Lid"), pConfEventData.get("Mid"), pConfEventData.get("TypeName"));

      return lLWCEvent;
    }

  //------------------------------------------------------------------------------------------------------------------
  //
  // Returns a map of the identifiers and type of the given NavBus
  //
  // @param pContext  Context of the current operation
  // @param pNavBus   NavBus owning the data to log in the event
  //
  // @throws NullPointerException
  // @throws MatrixException
  //
  //------------------------------------------------------------------------------------------------------------------
    private static Map<String, String> getLogDataFromNavBus(Context pContext, INavBus pNavBus) throws MatrixException {
      Objects.requireNonNull(pContext);
      Objects.requireNonNull(pNavBus);

      String lStrMajorId = null;
      String lStrLogicalId = null;
      boolean isRel = false;

      // pNavBus must also implement IOxIdentifiable, otherwise the cast throws ClassCastException.
      Oxid lOxid = ((IOxIdentifiable) pNavBus).getOxid();
      String lStrPhysicalId = lOxid.getPhysicalid();

      // Both kinds are queried by physical id for these two selects; the first result is used.
      StringList pAttrs = StringList.create(new String[]{"majorid", "logicalid"});
       
      if (pNavBus instanceof INavBusConnection)
      {
        // Connections and business objects need different bulk-select calls, though the selects
        // are the same.
        List<RelationshipWithSelect> lObjRelIds = Relationship.getSelectRelationshipData(pContext,new String[]{lOxid.getPhysicalid()} , pAttrs, false);
        
        Iterator<?> itr = lObjRelIds.iterator();
        if (itr.hasNext())
        {
          RelationshipWithSelect lData = (RelationshipWithSelect) itr.next();
          lStrMajorId = lData.getSelectData("majorid");
          lStrLogicalId = lData.getSelectData("logicalid");
        }
        else
        {
          // An id with no database row is reported as a MatrixException, not as null ids.
          throw new MatrixException();
        }
        
        isRel = true;
      }
      else if (pNavBus instanceof INavBusObject)
      {
        List<BusinessObjectWithSelect> lObjRelIds = BusinessObject.getSelectBusinessObjectData(pContext,new String[]{lOxid.getPhysicalid()} , pAttrs, false);
        
        Iterator<?> itr = lObjRelIds.iterator();
        if (itr.hasNext())
        {
          BusinessObjectWithSelect lData = (BusinessObjectWithSelect) itr.next();
          lStrMajorId = lData.getSelectData("majorid");
          lStrLogicalId = lData.getSelectData("logicalid");
        }
        else
        {
          throw new MatrixException();
        }
        
        isRel = false;
      }
      else
      {
        // Only connections and business objects are supported.
        throw new IllegalArgumentException();
      }

      String lStrType = lOxid.getType();

      Map<String, String> returnMap = new HashMap<>();
      returnMap.put("Pid", lStrPhysicalId);
      returnMap.put("Lid", lStrLogicalId);
      // Mid holds the "majorid" select and Lid the "logicalid" select; Pid is the physical id from
      // the Oxid.
      returnMap.put("Mid", lStrMajorId);
      returnMap.put("TypeName", lStrType);
      returnMap.put("isRel", Boolean.toString(isRel));

      return returnMap;
    }
    
}

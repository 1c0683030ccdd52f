/*
 * Serves the object creation panel for requirement content: it creates a new object and can also
 * insert that object under a parent in the structure. Both paths build ReqCreateParameters from
 * the CreateParameters held in the proxy, create the object through ReqOperationFactory, and read
 * back its physical id. The insert path then uses that id and the panel options "parentPIDs" and
 * "selectedIDs" to build ReqInsertParameters. Any failure is reported as an ENONewAppException
 * with code NO_CREATE_ACCESS.
 */
package com.lanvebex.requirements.authoring.implementation;

import com.lanvebex.createcontent.ENONewApplicationAdapter;
import com.lanvebex.createcontent.ErrorMngt.ENONewAppException;
import com.lanvebex.createcontent.models.ENONewBOProxy;
import com.lanvebex.createcontent.models.ENONewContext;
import com.lanvebex.createcontent.models.ENONewOptions;
import com.lanvebex.createcontent.models.ENONewType;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.requirements.reqOperations.ReqOperationFactory;
import com.lanvebex.requirements.reqOperations.interfaces.IReqInsertOperation;
import com.lanvebex.requirements.reqOperations.modelers.create.ReqCreateParameters;
import com.lanvebex.requirements.reqOperations.modelers.insert.ReqInsertParameters;
import com.lanvebex.requirements.util.ReqUtilities;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.AttributeList;
import matrix.db.Context;
import matrix.db.CreateParameters;
import matrix.util.StringList;

/**
 * The ModelerImplementationForObjectCreationPanel class is responsible for creation
 * of Requirements contained in Specification Structure. It extends the
 * ENONewApplicationAdapter to override methods as needed.
 */
public class ModelerImplementationForObjectCreationPanel extends ENONewApplicationAdapter {

	/**
	 * This method is responsible for creating an object
	 */
	@Override
	public INavBusObject createNewObject(ENONewType iNavBusTypeOptions, ENONewBOProxy iENONewBOProxy,
			ENONewOptions iENONewOptions) throws ENONewAppException {
		Objects.requireNonNull(iENONewBOProxy);
		Objects.requireNonNull(iNavBusTypeOptions);
		Objects.requireNonNull(iENONewOptions);

		INavBusObject createdObject = null;
		String createdPid = null;
		ReqCreateParameters parameters = null;

		// newContext is inherited from the adapter and must already be set before this call, or
		// the null check fails.
		ENONewContext iENO = this.newContext;
		Objects.requireNonNull(iENO);

		Context iContext = iENO.getContext();
		Objects.requireNonNull(iContext);

		try {
			parameters = buildCreateParameters(iContext, iENONewBOProxy);
			ReqOperationFactory iReqFactory = new ReqOperationFactory();
			DomainObject doc = iReqFactory.getCreateModeler().createNewObject(iContext, parameters);
			Objects.requireNonNull(doc);
			StringList selectable = new StringList();
			selectable.add("physicalid");
			Map<String, String> info = doc.getInfo(iContext, selectable);
			// Yields null when the returned info has no physicalid entry; that null is then handed
			// to getOxidFromPid.
			createdPid = null == info.get("physicalid") ? null : info.get("physicalid");
			IOxidService iOxidService = IdentificationServicesProvider.getOxidService();
			createdObject = NavigationServicesProvider.getNavBusProvider().createNavBusObject(iContext,
					iOxidService.getOxidFromPid(iContext, createdPid));
			Objects.requireNonNull(createdObject);
		} catch (Exception exception) {
			exception.printStackTrace();
			// Only the original exception's message is carried into the new exception; the stack
			// trace is printed here.
			throw new ENONewAppException(ENONewAppException.ErrorCode.NO_CREATE_ACCESS, "Error:", null, exception.getMessage());
		}
		return createdObject;
	}

	/**
	 * This method is responsible for creating object and inserting it in
	 * Specification Structure
	 */
	@Override
	public List<INavBusConnection> insertNewObject(ENONewType iNavBusTypeOptions, ENONewBOProxy iENONewBOProxy,
			ENONewOptions iENONewOptions) throws ENONewAppException {
		Objects.requireNonNull(iENONewBOProxy);
		Objects.requireNonNull(iNavBusTypeOptions);
		Objects.requireNonNull(iENONewOptions);

		ENONewContext iENONewContext = this.newContext;
		Objects.requireNonNull(iENONewContext);

		Context iContext = iENONewContext.getContext();
		Objects.requireNonNull(iContext);

		List<INavBusConnection> createdConnectionList = null;
		DomainObject doc = null;
		StringList selectable = null;
		Map<String, String> info = null;
		String createdPid = null;
		INavBusConnection iNavBusConnection = null;
		ReqInsertParameters iReqInsertParameters = null;
		ReqCreateParameters iReqCreateParameters = null;
		DomainRelationship newlyCreatedRelationship = null;

		try {
			createdConnectionList = new ArrayList<>();
			iReqCreateParameters = buildCreateParameters(iContext, iENONewBOProxy);
			ReqOperationFactory iReqFactory = new ReqOperationFactory();
			// The object is created before the insert parameters are built, because those
			// parameters need the new object's physical id as the child.
			doc = iReqFactory.getCreateModeler().createNewObject(iContext, iReqCreateParameters);
			Objects.requireNonNull(doc);
			selectable = new StringList();
			selectable.add("physicalid");
			info = doc.getInfo(iContext, selectable);
			createdPid = null == info.get("physicalid") ? null : info.get("physicalid");
			iReqInsertParameters = buildInsertParameters(iContext, iENONewBOProxy, createdPid, iENONewOptions);
			IReqInsertOperation iReqInsertOperation = iReqFactory.getInsertModeler();
			// Links the newly created object into the structure; a null relationship fails the
			// check below and is reported as NO_CREATE_ACCESS.
			newlyCreatedRelationship = iReqInsertOperation.insertExistingObject(iContext, iReqInsertParameters);
			Objects.requireNonNull(newlyCreatedRelationship);
			iNavBusConnection = ReqUtilities.createNewINavBusConnection(iContext, newlyCreatedRelationship);
			Objects.requireNonNull(iNavBusConnection);
			// The returned list always holds exactly one connection on success.
			createdConnectionList.add(iNavBusConnection);
		} catch (Exception exception) {
			exception.printStackTrace();
			throw new ENONewAppException(ENONewAppException.ErrorCode.NO_CREATE_ACCESS, "Error:", null, exception.getMessage());
		}
		return createdConnectionList;
	}

	/**
	 *
	 * Builds the create parameters necessary to create an instance
	 *
	 * @param pENO the ENONewBOProxy that contains the CreateParameters previously
	 *             set by external code
	 * @return an instance of ReqCreateParameters
	 * @throws Exception
	 */
	private ReqCreateParameters buildCreateParameters(Context iContext, ENONewBOProxy pENO) throws Exception {

		Objects.requireNonNull(iContext);
		Objects.requireNonNull(pENO);

		ReqCreateParameters parameters = null;

		// The proxy must wrap a CreateParameters instance; any other type throws
		// ClassCastException, which the callers report as NO_CREATE_ACCESS.
		CreateParameters createParams = (CreateParameters) pENO.getProxy().get();
		Objects.requireNonNull(createParams);

		String _type = createParams.getType();
		Objects.requireNonNull(_type);

		// The name is not checked, so it may be null when passed to setName below.
		String _name = createParams.getName();

		JsonObjectBuilder jsonObjectBuilder;
		JsonObjectBuilder jsonObjectItems;
		JsonArrayBuilder jsonArrayItems;
		AttributeList attributeList;

		jsonObjectBuilder = Json.createObjectBuilder();
		jsonObjectItems = Json.createObjectBuilder();
		jsonArrayItems = Json.createArrayBuilder();

		attributeList = createParams.getAttributeList();
		if (!Objects.isNull(attributeList)) {
			// Each attribute becomes an object with "name" and "value" entries appended to the
			// array; for example, two attributes give an "attributes" array of two such objects.
			attributeList.forEach(attribute -> {
				jsonObjectItems.add("name", attribute.getName()).add("value", attribute.getValue());
				jsonArrayItems.add(jsonObjectItems.build());
			});
			jsonObjectBuilder.add("attributes", jsonArrayItems.build());
			parameters = new ReqCreateParameters(iContext, _type, jsonObjectBuilder.build());
			Objects.requireNonNull(parameters);
		} else {
			// Without an attribute list, only the type is passed and no JSON body is built.
			parameters = new ReqCreateParameters(iContext, _type);
			Objects.requireNonNull(parameters);
		}
		parameters.setName(_name);
		return parameters;
	}

	/**
	 *
	 * Builds the insert parameters necessary to create instance and insert it in
	 * specification structure
	 *
	 * @param iContext
	 * @param pENO          the ENONewBOProxy that contains the CreateParameters
	 *                      previously set by external code
	 * @param createdId
	 * @param iENONewOptions the options holding "parentPIDs" and "selectedIDs"
	 * @return an instance of ReqInsertParameters, or null when no parent id is
	 *         given
	 * @throws Exception
	 */
	private ReqInsertParameters buildInsertParameters(Context iContext, ENONewBOProxy pENO, String createdId, ENONewOptions iENONewOptions)
			throws Exception {
		Objects.requireNonNull(iContext);
		Objects.requireNonNull(pENO);
		Objects.requireNonNull(iENONewOptions);

		CreateParameters createParams = (CreateParameters) pENO.getProxy().get();
		Objects.requireNonNull(createParams);

		String _type = createParams.getType();
		Objects.requireNonNull(_type);

		ReqInsertParameters insertParameters = null;

		List<String> parentIDs = new ArrayList<>();
		if (!Objects.isNull(iENONewOptions) && iENONewOptions.getParam().containsKey("parentPIDs")) {
			// The value is cast unchecked to a list of strings; without the key, parentIDs stays
			// an empty list.
			parentIDs = (List<String>) iENONewOptions.getParamValue("parentPIDs");
		}
		// Fails only when "parentPIDs" is present but mapped to null.
		Objects.requireNonNull(parentIDs);
		String _childId = "";
		String _NextChildId = "";

		if (!Objects.isNull(parentIDs) && !parentIDs.isEmpty()) {
			String _parentId = null;
			// Only the last id survives the loop: ["p1","p2"] leaves _parentId as "p2".
			for (int i = 0; i < parentIDs.size(); i++) {
				System.out.println("current parent id: {}" + parentIDs.get(i));
				_parentId = parentIDs.get(i);
			}
			List<String> selectedIDs = new ArrayList<>();

			if (!Objects.isNull(iENONewOptions) && iENONewOptions.getParam().containsKey("selectedIDs")) {
				selectedIDs = (List<String>) iENONewOptions.getParamValue("selectedIDs");
			}
			if (!Objects.isNull(selectedIDs) && !selectedIDs.isEmpty()) {
				// The first selected entry is split on commas: "c1,c2" gives _childId "c1" and
				// _NextChildId "c2". An entry with no comma yields one element, so reading index 1
				// throws ArrayIndexOutOfBoundsException.
				String[] selectedList = selectedIDs.get(0).split(",");
				_childId = selectedList[0];
				_NextChildId = selectedList[1];

			}

			// When ReqUtilities.isA accepts either id, both ids are passed on as the position;
			// otherwise only the parent and type are given.
			if (ReqUtilities.isA(_childId) || ReqUtilities.isA(_NextChildId)) {
				insertParameters = new ReqInsertParameters(iContext, _parentId, _type, _childId, _NextChildId);
				insertParameters.setChild(createdId);
			}else {
				insertParameters = new ReqInsertParameters(iContext, _parentId, _type);
				insertParameters.setChild(createdId);
			}
		}
		// Stays null when no parent id was supplied, and that null is what insertExistingObject
		// then receives.
		return insertParameters;
	}

}

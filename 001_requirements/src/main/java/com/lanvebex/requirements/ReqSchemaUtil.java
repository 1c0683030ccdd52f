package com.lanvebex.requirements;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.util.Objects;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Static lookups that map symbolic schema names such as "type_Requirement" to the names used in
 * this database, plus a few kind-of checks built on them. Every getter resolves the name again
 * through PropertyUtil on each call, so a caller that needs a name repeatedly should keep the
 * result in a local variable.
 */
public class ReqSchemaUtil extends DomainObject {

    /**
     * Returns every type below 'type' in the type tree, collected depth first from the cached
     * child lists. Each level is appended before its subtrees, so a tree A -> {B, C}, B -> {D}
     * yields B, C, D. The list holds no duplicates only if each type has a single parent, and it
     * is empty when 'type' has no children.
     */
    public static StringList getDerivedTypesFromCache(Context ctx, String type) throws MatrixException {
        StringList typeDerivedTypes = new StringList();
        StringList typeChildren = UINavigatorUtil.getChildrenTypeFromCache(ctx, type, false);
        // Direct children are added first so that the result keeps parents ahead of their own
        // descendants.
        typeDerivedTypes.addAll(typeChildren);

        // recurse into each child type to collect the whole hierarchy
        for (int i = 0; i < typeChildren.size(); i++) {
            // The loop indexes typeChildren, not typeDerivedTypes, so the list that grows during
            // recursion is never the one being iterated.
            String typeChild = typeChildren.elementAt(i);
            // Each recursive call builds and returns a fresh list, which is merged here, so
            // recursion depth equals the depth of the type tree.
            typeDerivedTypes.addAll(getDerivedTypesFromCache(ctx, typeChild));
        }

        return typeDerivedTypes;
    }

    /**
     * Checks that object with Id 'id' is kind of the Requirement type.
     *
     * @param ctx matrix.db.Context object
     * @param id object id
     * @throws MatrixException
     */
    @Deprecated
    public static boolean isRequirement(Context ctx, String id) throws MatrixException {
        // A null id returns false instead of throwing, unlike isExpectedType, which rejects null
        // and empty ids.
        if (null == id) {
            return false;
        }
        DomainObject obj = DomainObject.newInstance(ctx, id);
        // isKindOf also matches subtypes of Requirement, not only the exact type.
        return obj.isKindOf(ctx, getRequirementType(ctx));
    }

    /**
     * Checks that object with Id 'objectId' is kind of type 'type'
     * @param context
     * @param objectId
     * @param type
     * @throws Exception 
     */
    public static boolean isExpectedType(Context context, String objectId, String type) throws Exception{
        // Rejects bad arguments before anything reaches the database, so a null or empty id or
        // type fails fast.
        Objects.requireNonNull(context);
        ReqCodeHelpers.requireNonNullAndNonEmpty(objectId);
        ReqCodeHelpers.requireNonNullAndNonEmpty(type);
        DomainObject object = DomainObject.newInstance(context, objectId);
        // This is a kind-of test, so an object whose type derives from 'type' also returns true.
        return object.isKindOf(context,type);
    }

    /**
     * Checks that relationship with Id 'relId' is 'type'
     * @param context
     * @param relId
     * @param type
     * @throws Exception 
     */
    public static boolean isExpectedRelationship(Context context, String relId, String type) throws Exception
    {
        // Same fail-fast checks as isExpectedType. An empty relId or type is rejected here rather
        // than passed to the database.
        Objects.requireNonNull(context);
        ReqCodeHelpers.requireNonNullAndNonEmpty(relId);
        ReqCodeHelpers.requireNonNullAndNonEmpty(type);
        boolean found = false;
        DomainRelationship dRel = DomainRelationship.newInstance(context, relId);
        // The relationship must be opened before its type name can be read.
        dRel.open(context);
        // Unlike the object checks, this is an exact name match, so a relationship whose type
        // derives from 'type' returns false.
        if(dRel != null && type.equals(dRel.getTypeName()))
            found = true;
        return found;  
    }

    /**
     * Checks that object with Id 'objectId' is of type 'Parameter'
     * 
     * @param context
     * @param objectId
     * @throws MatrixException 
     */
    public static boolean isParameter(Context context, String objectId) throws MatrixException {
        // A null id returns false, matching isRequirement. An empty id is not filtered here.
        if (objectId == null) {
            return false;
        }
        DomainObject object = DomainObject.newInstance(context, objectId);
        // The symbolic name used is "type_PlmParameter", so PARParameter objects match only if
        // that type derives from it.
        return object.isKindOf(context, getParameterType(context));
    }

    /**
     * Gets schema element property.
     *
     * @param ctx Context
     * @param schemaElement schema element symbolic type
     */
    public static String getSchemaProperty(Context ctx, String schemaElement) {
        // Plain pass-through for symbolic names that have no dedicated getter below.
        return PropertyUtil.getSchemaProperty(ctx, schemaElement);
    }

    /**
     * Gets the comma-separated names of the extended spec structure relationships.
     * 
     * @param ctx Context
     */
    public static String getExtendedSpecStructureRelationships(Context ctx) {
        // The names are joined with commas and no spaces, in the fixed order spec structure,
        // breakdown, derived, parameter aggregation, validation, so callers can pass the string
        // straight on as a relationship list.
        return PropertyUtil.getSchemaProperty(ctx, "relationship_SpecificationStructure") + ","
                + PropertyUtil.getSchemaProperty(ctx, "relationship_RequirementBreakdown") + ","
                + PropertyUtil.getSchemaProperty(ctx, "relationship_DerivedRequirement") + "," 
                + PropertyUtil.getSchemaProperty(ctx, "relationship_ParameterAggregation") + ","
                + PropertyUtil.getSchemaProperty(ctx, "relationship_RequirementValidation");
    }

    /**
     * Gets pattern of relationships for requirement objects
     * 
     * @param ctx Context
     */
    public static JsonObject getRelationshipPattern(Context ctx) {

        // Spec Structure is used three times per parent type below, so it is resolved once and
        // reused.
        String specStructureRelationship = getSpecStructureRelationship(ctx);
        String requirementGroupType = getRequirementGroupType(ctx);
        String requirementSpecificationType = getRequirementSpecificationType(ctx);

        String requirementType = getRequirementType(ctx);
        String chapterType = getChapterType(ctx);
        String commentType = getCommentType(ctx);

        // Builds a map of parent type to allowed child types, where each child type maps to the
        // relationship that links it to the parent. For example, a Chapter under a Requirement
        // Specification uses Specification Structure, while a Requirement under a Requirement uses
        // Requirement Breakdown. A Requirement Group may hold sub-groups or specifications. If two
        // symbolic names resolve to the same string, the JSON builder keeps only the last value
        // added for that key.
        return Json.createObjectBuilder()
                .add(requirementGroupType,
                        Json.createObjectBuilder()
                                .add(requirementGroupType, getSubRequirementGroupRelationship(ctx))
                                .add(requirementSpecificationType, getRequirementGroupContentRelationship(ctx)))                                                                
                .add(requirementSpecificationType,
                        Json.createObjectBuilder()
                                .add(chapterType, specStructureRelationship)
                                .add(commentType, specStructureRelationship)
                                .add(requirementType, specStructureRelationship))
                .add(chapterType,
                        Json.createObjectBuilder()
                                .add(chapterType, specStructureRelationship)
                                .add(commentType, specStructureRelationship)
                                .add(requirementType, specStructureRelationship))
                .add(requirementType,
                        Json.createObjectBuilder()
                                .add(requirementType, getSubRequirementRelationship(ctx)))                
                .build();
    }
        
    /**
     * Gets "Specification Structure" relationship.
     *
     * @param ctx Context
     */
    public static String getSpecStructureRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_SpecificationStructure");
    }

    /**
     * Gets "Requirement Breakdown" relationship.
     *
     * @param ctx Context
     */
    public static String getSubRequirementRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_RequirementBreakdown");
    }
    
    
    /**
     * Gets Derived Requirement relationship name.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getDerivedRequirementRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_DerivedRequirement");
    }
    
    /**
     * Gets relationship name Parameter Usage .
     *
     * @param ctx
     *            matrix.db.Context object
     */
    public static String getParameterUsageRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_ParameterUsage");
    }
    
    /**
     * Gets relationship name Parameter Aggregation .
     *
     * @param ctx
     *            matrix.db.Context object
     */
    public static String getParameterAggregationRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_ParameterAggregation");
    }
    
    /**
     * Gets Link Status attribute name.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getLinkStatusAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_LinkStatus");
    }
    
    /**
     * Gets Content Data attribute name.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getContentDataAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_ContentData");
    }

    /**
     * Gets Content Type attribute name.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getContentTypeAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_ContentType");
    }

    /**
     * Gets Content Text attribute name.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getContentTextAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_ContentText");
    }
    
    /**
     * Gets Committed Requirement attribute name.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getCommittedRequirementAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_CommittedRequirement");
    }
        
    /**
     * Gets Requirement Type.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getRequirementType(Context ctx) {
        // Also used by isRequirement, so changing the symbolic name here changes that check too.
        return PropertyUtil.getSchemaProperty(ctx, "type_Requirement");
    }
    
    /**
     * Gets Chapter type name.
     *
     * @param ctx Context
     */
    public static String getChapterType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_Chapter");
    }

    /**
     * Gets Comment type name.
     *
     * @param ctx
     *                 Context object
     */
    public static String getCommentType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_Comment");
    }

    /**
     * Gets Requirement Specification type.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getRequirementSpecificationType(Context ctx) {
        // The symbolic name is "type_SoftwareRequirementSpecification", not
        // "type_RequirementSpecification". The relationship pattern and other callers rely on this
        // mapping.
        return PropertyUtil.getSchemaProperty(ctx, "type_SoftwareRequirementSpecification");
    }

    /**
     * Gets Decision type name.
     *
     * @param ctx Context
     */
    public static String getDecisionType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_Decision");
    }

    /**
     * Gets Requirement Group type name.
     *
     * @param ctx Context
     */
    public static String getRequirementGroupType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_RequirementGroup");
    }
    
    /**
     * Gets Products type name.
     *
     * @param ctx Context
     */
    public static String getProductsType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_Products");
    }

    /**
     * Gets Model type name.
     *
     * @param ctx Context
     */
    public static String getModelType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_Model");
    }

    /**
     * Gets Features type name.
     *
     * @param ctx Context
     */
    public static String getFeaturesType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_Features");
    }
    
    /**
     * Gets Configurable Feature type name.
     *
     * @param ctx Context
     */
    public static String getFeatureType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_ConfigurableFeature");
    }

    /**
     * Gets Feature List type name.
     *
     * @param ctx Context
     */
    public static String getFeatureListType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_FeatureList");
    }

    /**
     * Gets Use Case type name.
     *
     * @param ctx Context
     */
    public static String getUseCaseType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_UseCase");
    }
    
    /**
     * Gets Requirement Proxy type name.
     *
     * @param ctx Context
     */
    public static String getRequirementProxyType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_RequirementProxy");
    }

    /**
     * Gets Test Case type name.
     *
     * @param ctx Context
     */
    public static String getTestCaseType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_TestCase");
    }

    /**
     * Gets Specification type name.
     *
     * @param ctx
     *                 Context object
     */
    public static String getSpecificationType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_Specification");
    }

    /**
     * Gets Document type name.
     *
     * @param ctx Context
     */
    public static String getDocumentType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_Document");
    }

    /**
     * Gets DOCUMENTS type name.
     *
     * @param ctx Context
     */
    public static String getDocumentsType(Context ctx) {
        // Resolves "type_DOCUMENTS", a separate symbolic name from "type_Document" used by
        // getDocumentType.
        return PropertyUtil.getSchemaProperty(ctx, "type_DOCUMENTS");
    }
    
    /**
     * Gets Project Space  type name.
     *
     * @param ctx Context
     */
    public static String getProjectSpaceType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_ProjectSpace");
    }
    
    /**
     * Gets Workspace Vault type name.
     *
     * @param ctx Context
     */
    public static String getWorkspaceVaultType(Context ctx) {
        // Resolves "type_ProjectVault" even though the method is named for Workspace Vault.
        return PropertyUtil.getSchemaProperty(ctx, "type_ProjectVault");
    }
    
    /**
     * Gets Controlled Folder type name.
     *
     * @param ctx Context
     */
    public static String getControlledFolderType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_ControlledFolder");
    }

    /**
     * Gets Requirement Policy name.
     *
     * @param ctx Context
     */
    public static String getRequirementPolicy(Context ctx) {
        // Resolves "policy_SoftwareUserRequirement" even though the method is named for the
        // Requirement policy.
        return PropertyUtil.getSchemaProperty(ctx, "policy_SoftwareUserRequirement");
    }
    
    /**
     * Gets Proxy Item Policy name.
     *
     * @param ctx Context
     */
    public static String getProxyItemPolicy(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "policy_ProxyItem");
    }

    /**
     * Gets Chapter Policy name.
     *
     * @param ctx Context
     */
    public static String getChapterPolicy(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "policy_Chapter");
    }

    /**
     * Gets Comment Policy name.
     *
     * @param ctx
     *                 Context object
     */
    public static String getCommentPolicy(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "policy_Comment");
    }

    /**
     * Gets Requirement Specification Policy name.
     *
     * @param ctx Context 
     */
    public static String getRequirementSpecificationPolicy(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "policy_RequirementSpecification");
    }

    /**
     * Gets Requirement Version Policy name.
     *
     * @param ctx Context 
     */
    public static String getRequirementVersionPolicy(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "policy_RequirementVersion");
    }
    
    /**
     * Gets Product Policy name.
     *
     * @param ctx Context
     */
    public static String getProductPolicy(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "policy_Product");
    }
    
    /**
     * Gets Product Feature Policy name.
     *
     * @param ctx Context
     */
    public static String getProductFeaturePolicy(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "policy_ProductFeature");
    }

    /**
     * Gets Version Policy name.
     *
     * @param ctx
     *                 Context object
     */
    public static String getVersionPolicy(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "policy_Version");
    }

    /**
     * Gets "Derived Requirement Specification" relationship.
     *
     * @param ctx Context
     */
    public static String getDerivedRequirementSpecificationRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_DerivedRequirementSpecification");
    }

    /**
     * Gets Requirement Version relationship name.
     *
     * @param ctx
     *                 Context object
     */
    public static String getRequirementVersionRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_RequirementVersion");
    }
    
    /**
     * Gets Requirement Group Content relationship type.
     *
     * @param ctx Context
     */
    public static String getRequirementGroupContentRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_RequirementGroupContent");
    }

    /**
     * Gets Sub Requirement Group relationship type.
     *
     * @param ctx Context
     */
    public static String getSubRequirementGroupRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_SubRequirementGroup");
    }

    /**
     * Gets Requirement Group Policy name.
     *
     * @param ctx Context
     */
    public static String getRequirementGroupPolicy(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "policy_RequirementGroup");
    }

    /**
     * Gets Requirement Use Case relationship type.
     *
     * @param ctx Context
     */
    public static String getRequirementUseCaseRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_RequirementUseCase");
    }

    /**
     * Gets Sub Use Case relationship type.
     *
     * @param ctx Context
     */
    public static String getSubUseCaseRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_SubUseCase");
    }

    /**
     * Gets Requirement Satisfied by relationship type.
     *
     * @param ctx
     *                 Context
     */
    public static String getRequirementSatisfiedByRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_RequirementSatisfiedBy");
    }
    
    /**
     * Gets Product Requirement relationship type.
     *
     * @param ctx
     *                 Context
     */
    public static String getProductRequirementRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_ProductRequirement");
    }

    /**
     * Gets Sub Test Case relationship type.
     *
     * @param ctx Context
     */
    public static String getSubTestCaseRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_SubTestCase");
    }

    /**
     * Gets Candidate Item relationship type.
     *
     * @param ctx Context
     */
    public static String getCandidateItemRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_CandidateItem");
    }

    /**
     * Gets Feature Use Case relationship type.
     *
     * @param ctx Context
     */
    public static String getFeatureUseCaseRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_FeatureUseCase");
    }

    /**
     * Gets Committed Item relationship type.
     *
     * @param ctx Context
     */
    public static String getCommittedItemRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_CommittedItem");
    }
    
    /**
     * Gets Reference Document relationship type.
     *
     * @param ctx Context
     */
    public static String getReferenceDocumentRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_ReferenceDocument");
    }

    /**
     * Gets Use Case Validation relationship type.
     *
     * @param ctx Context
     */
    public static String getUseCaseValidationRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_UseCaseValidation");
    }

    /**
     * Gets Requirement Validation relationship type.
     *
     * @param ctx Context
     */
    public static String getRequirementValidationRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_RequirementValidation");
    }

    /**
     * Gets Originating Requirement relationship type.
     *
     * @param ctx Context
     */
    public static String getOriginatingRequirementRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_OriginatingRequirement");
    }

    /**
     * Gets Feature List From relationship type.
     *
     * @param ctx Context
     */
    public static String getFeatureListFromRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_FeatureListFrom");
    }
    
    /**
     * Gets Products relationship type.
     *
     * @param ctx Context
     */
    public static String getProductsRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_Products");
    }

    /**
     * Gets Feature List To relationship type.
     *
     * @param ctx Context
     */
    public static String getFeatureListToRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_FeatureListTo");
    }

    /**
     * Gets Decision relationship type.
     *
     * @param ctx
     *                 Context
     */
    public static String getDecisionRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_Decision");
    }

    /**
     * Gets Member relationship type.
     *
     * @param ctx
     *                 Context
     */
    public static String getMemberRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_Member");
    }

    /**
     * Gets Thread relationship name.
     *
     * @param ctx
     *                 Context object
     */
    public static String getThreadRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_Thread");
    }
    
    /**
     * Gets Publish Subscribe relationship name.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getPublishSubscribeRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_PublishSubscribe");
    }
    
    /**
     * Gets "Business Unit Project" relationship.
     *
     * @param ctx Context
     */
    public static String getBusinessUnitProjectRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_BusinessUnitProject");
    }

    /**
     * Gets "Company Project" relationship.
     *
     * @param ctx Context
     */
    public static String getCompanyProjectRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_CompanyProject");
    }
    
    /**
     * Gets "Program Project" relationship.
     *
     * @param ctx Context
     */
    public static String getProgramProjectRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_ProgramProject");
    }
    
    /**
     * Gets "Project vaults" relationship.
     *
     * @param ctx Context
     */
    public static String getProjectVaultsRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_ProjectVaults");
    }
    
    /**
     * Gets "Sub vaults" relationship.
     *
     * @param ctx Context
     */
    public static String getSubVaultsRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_SubVaults");
    }
    
    /**
     * Gets "Vaulted Documents Rev 2" relationship.
     *
     * @param ctx Context
     */
    public static String getVaultedDocumentsRev2Relationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_VaultedDocumentsRev2");
    }
    
    /**
     * Gets "Linked Folders" relationship.
     *
     * @param ctx Context
     */
    public static String getLinkedFoldersRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_LinkedFolders");
    }
    
    /**
     * Gets "LatestVersion" relationship.
     *
     * @param ctx Context
     */
    public static String getLatestVersionRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_LatestVersion");
    }
    
    /**
     * Gets "Active Version" relationship.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getActiveVersionRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_ActiveVersion");
    }
    /**
     * Gets Requirement Classification attribute.
     *
     * @param ctx
     *                 Context object
     */
    public static String getRequirementClassificationAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_RequirementClassification");
    }

    /**
     * Get priority attribute.
     *
     * @param ctx Context object
     */
    public static String getPriorityAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_Priority");
    }

    /**
     * Gets title attribute.
     *
     * @param ctx Context
     */
    public static String getTitleAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_Title");
    }

    /**
     * Gets notes attribute.
     *
     * @param ctx Context
     */
    public static String getNotesAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_Notes");
    }

    /**
     * Gets difficulty attribute.
     *
     * @param ctx Context object
     */
    public static String getDifficultyAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_Difficulty");
    }

    /**
     * Gets synopsis attribute.
     *
     * @param ctx Context
     */
    public static String getSynopsisAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_Synopsis");
    }
    
    /**
     * Gets Requirement Category attribute.
     *
     * @param ctx
     *                 Context object
     */
    public static String getRequirementCategoryAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_RequirementCategory");
    }

    /**
     * Gets Use Case Estimated Duration attribute.
     *
     * @param ctx Context
     */
    public static String getUseCaseEstimatedDurationAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_UseCaseEstimatedDuration");
    }

    /**
     * Gets Designated User attribute.
     *
     * @param ctx
     *                 Context object
     */
    public static String getDesignatedUserAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_DesignatedUser");
    }

    /**
     * Gets User Requirement Importance attribute.
     *
     * @param ctx Context
     */
    public static String getUserRequirementImportanceAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_UserRequirementImportance");
    }

    /**
     * Gets Estimated Cost attribute.
     *
     * @param ctx Context
     */
    public static String getEstimatedCostAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_EstimatedCost");
    }

    /**
     * Gets Sponsoring Customer attribute.
     *
     * @param ctx
     *                 Context object
     */
    public static String getSponsoringCustomerAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_SponsoringCustomer");
    }

    /**
     * Gets Status attribute.
     *
     * @param ctx Context
     */
    public static String getStatusAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_Status");
    }

    /**
     * Gets Validation Status attribute.
     *
     * @param ctx
     *                 Context object
     */
    public static String getValidationStatusAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_ValidationStatus");
    }

    /**
     * Gets Checkin Reason attribute.
     *
     * @param ctx
     *                 Context object
     */
    public static String getCheckinReasonAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_CheckinReason");
    }
    
    /**
     * Gets Parameter type.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getParameterType(Context ctx) {
        // Resolves "type_PlmParameter", which is also the type isParameter tests against.
        return PropertyUtil.getSchemaProperty(ctx, "type_PlmParameter");
    }

    /**
     * Gets PARParameter type.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getPARParameterType(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "type_PARParameter");
    }

    /**
     * Gets Clone relationship name.
     *
     * @param ctx matrix.db.Context object
     */
    public static String getCloneRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_Clone");
    }
    
    ///////////////////////////////////////
    // Test Management
    ///////////////////////////////////////
    
    /**
     * Gets Percentage Passed attribute.
     *
     * @param ctx
     *                 Context object
     */
    public static String getPercentagePassedAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_PercentagePassed");
    }
    
    /**
     * Gets Actual End Date attribute.
     *
     * @param ctx
     *                 Context object
     */
    public static String getActualEndDateAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_ActualEndDate");
    }
    
    /**
     * Gets Estimated Start Date attribute.
     *
     * @param ctx
     *                 Context object
     */
    public static String getEstimatedStartDateAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_EstimatedStartDate");
    }
    
    /**
     * Gets Test Execution Test Case relationship name.
     *
     * @param ctx
     *                 Context object
     */
    public static String getTestExecutionTestCaseRelationship(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "relationship_TestExecutionTestCase");
    }
    
    
    /**
     * Gets Tree Order attribute.
     *
     * @param ctx Context object
     */
    public static String getTreeOrderAttribute(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "attribute_TreeOrder");
    }
    
    
    /**
     * Gets Requirement package name.
     *
     * @param ctx Context
     */
    public static String getRequirementPackage(Context ctx) {
        return PropertyUtil.getSchemaProperty(ctx, "package_Requirement");
    }    
}

package com.lanvebex.requirements.authoring.implementation;

import com.lanvebex.platform.model.CommonWebException;
import com.matrixone.apps.interfaces.IModelerImplAccessForConfig;

import matrix.db.Context;

/**
 * Requirement Traceability implementation of IModelerImplAccessForConfig
 * interface
 */
public class ModelerImplementationAccessForRequirementModeler
        implements IModelerImplAccessForConfig {

    /**
     * returns true only if type is "Specification Structure", "Sub Requirement
     * Group", "Sub Requirement" or "Requirement Group Content".
     *
     * @param context
     * @param type
     *
     * @return boolean based on if implementation for type is present or not
     * @throws CommonWebException
     */
    @Override
    public boolean isSupportingFromType(Context context, String type) throws CommonWebException {

        // A null type is reported as unsupported rather than raising an error.
        if (null == type) {
            return false;
        }

        // Matching ignores case, so "sub requirement" is accepted the same way as "Sub
        // Requirement".
        if (!(type.equalsIgnoreCase("Specification Structure")) &&
                !(type.equalsIgnoreCase("Sub Requirement Group"))
                && !(type.equalsIgnoreCase("Sub Requirement")) && !(type.equalsIgnoreCase("Requirement Group Content"))) {
            return false;
        }

        return true;
    }

    /**
     * returns respective implementation  based on iInterface if type is not null.
     *
     * @param context
     * @param type
     * @param iInterface
     *
     * @return instance of interface implementation
     * @throws CommonWebException
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getModelerImplementationFromType(Context context, String type, Class<T> iInterface)
            throws CommonWebException {
        System.out.println(
                "inside getModelerImplementationFromType iInterface.getName() ========== " + iInterface.getName());
        T instance = null;

        // A null type yields null whatever interface is asked for.
        if (null == type) {
            return instance;
        }

        try {
            // Only the duplication service interface is resolved; any other interface returns
            // null, which callers must be ready to handle.
            if (iInterface.getName()
                    .equals("com.matrixone.apps.interfaces.IDuplicationServiceForConfiguredOperations")) {
                // The class is loaded by name, so renaming or moving the duplication class breaks
                // this lookup without a compile error.
                instance = (T) Class
                        .forName(
                                "com.lanvebex.requirements.authoring.implementation.ModelerImplementationDuplicateInstanceForRequirement")
                        .newInstance();
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new CommonWebException("Not able to get implementation of IDuplicationServiceForConfiguredOperations", e);
        }

        return instance;
    }

}

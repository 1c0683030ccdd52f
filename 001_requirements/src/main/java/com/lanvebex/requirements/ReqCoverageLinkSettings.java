package com.lanvebex.requirements;

import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Objects;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This utility class provides technical settings about the requirement-testcase coverage link.
 * Settings are delegated to an IReqCoverageLinkSettingsProvider when one can be loaded by reflection,
 * otherwise they are read from and written to database expressions.
 */
public class ReqCoverageLinkSettings
{
    /**
     * Set the legacy coverage link logic.
     * If a settings provider is available, delegate to IReqCoverageLinkSettingsProvider.setLegacyCoverageLinkLogic
     * If not, update the expression TRM_CoverageLink_UseLegacyLogic
     * @param context
     * @param useLegacy
     * @throws MatrixException
     */
    public static void setLegacyCoverageLinkLogic(Context context, boolean useLegacy) throws MatrixException
    {
        Objects.requireNonNull(context);
        IReqCoverageLinkSettingsProvider settingsProvider = getSettingsProvider();
        if (Objects.nonNull(settingsProvider)) {
            settingsProvider.setLegacyCoverageLinkLogic(context, useLegacy);
        } else {
            // database oriented: set Expression
            setBooleanM1Expression(context, "TRM_CoverageLink_UseLegacyLogic", useLegacy);
        }
    }

    /**
     * Return true if legacy coverage link logic is set
     * 
     * @param context
     * @return
     * @throws MatrixException
     */
    public static boolean isLegacyCoverageLinkLogic(Context context) throws MatrixException
    {
        Objects.requireNonNull(context);
        IReqCoverageLinkSettingsProvider settingsProvider = getSettingsProvider();
        if (Objects.nonNull(settingsProvider)) {
            return settingsProvider.isLegacyCoverageLinkLogic(context);
        } else {
            // database oriented: any value other than true returns false
            return getBooleanM1Expression(context, "TRM_CoverageLink_UseLegacyLogic");
        }
    }

    /**
     * Set the ExtendedAuthoringForLeaders.
     * If a settings provider is available, delegate to IReqCoverageLinkSettingsProvider.setExtendedAuthoringForLeaders
     * If not, update the expression TRM_CoverageLink_ExtendedAuthoringForLeaders
    * @param context
     * @param activate
     * @throws MatrixException
     */
    public static void setExtendedAuthoringForLeaders(Context context, boolean activate) throws MatrixException
    {
        Objects.requireNonNull(context);
        IReqCoverageLinkSettingsProvider settingsProvider = getSettingsProvider();
        if (Objects.nonNull(settingsProvider)) {
            settingsProvider.setExtendedAuthoringForLeaders(context, activate);
        } else {
            // database oriented: set Expression
            setBooleanM1Expression(context, "TRM_CoverageLink_ExtendedAuthoringForLeaders", activate);
        }
    }

    /**
     * Return true if test case group leader authoring extension is active, false
     * otherwise
     * 
     * @param context
     * @return
     * @throws MatrixException
     */
    public static boolean isExtendedAuthoringForLeaders(Context context) throws MatrixException
    {
        Objects.requireNonNull(context);
        IReqCoverageLinkSettingsProvider settingsProvider = getSettingsProvider();
        if (Objects.nonNull(settingsProvider)) {
            return settingsProvider.isExtendedAuthoringForLeaders(context);
        } else {
            // database oriented: any value other than true returns false
            return getBooleanM1Expression(context, "TRM_CoverageLink_ExtendedAuthoringForLeaders");
        }
    }

    /**
     * Return true if deletion of invalid test case links is allowed.
     * If a settings provider is available, return IReqCoverageLinkSettingsProvider.isAllowNonValidLinkDeletion
     * If not, return data inside expression TRM_CoverageLink_AllowNonValidLinkDeletion
     * @param context context
     * @return true if deletion of these links is allowed, false otherwise
     * @throws MatrixException on DB access failure
     */
    public static boolean isAllowNonValidLinkDeletion(Context context) throws MatrixException {
        Objects.requireNonNull(context);
        IReqCoverageLinkSettingsProvider settingsProvider = getSettingsProvider();
        if (Objects.nonNull(settingsProvider)) {
            return settingsProvider.isAllowNonValidLinkDeletion(context);
        } else {
            // Same fallback as the other getters: any stored value other than true gives false.
            return getBooleanM1Expression(context, "TRM_CoverageLink_AllowNonValidLinkDeletion");
        }
    }

    /*****
     * Internals
     *****/
    /**
     * Set a boolean value to the given M1 expression.
     * 
     * @param context        the context
     * @param booleanExpName the expression name
     * @param value          the value to set
     * @throws MatrixException
     */
    private static void setBooleanM1Expression(Context context, String booleanExpName, boolean value)
            throws MatrixException {
        Objects.requireNonNull(context);
        ReqCodeHelpers.requireNonNullAndNonEmpty(booleanExpName);
        // The boolean is written as the text true or false, which is what the reader below parses
        // back.
        MqlUtil.mqlCommand(context, "modify expression $1 value $2", booleanExpName, String.valueOf(value));
    }

    /**
     * Get the boolean value of specified M1 EXPRESSION.
     * Any value other than "true" returns false.
     * 
     * @param context
     * @param boolExpName the expression name
     * @return
     * @throws MatrixException
     */
    private static boolean getBooleanM1Expression(Context context, String boolExpName) throws MatrixException {
        Objects.requireNonNull(context);
        ReqCodeHelpers.requireNonNullAndNonEmpty(boolExpName);
        // Boolean.valueOf is case-insensitive and maps anything other than true, including an
        // empty result, to false, so an unset expression reads as false.
        return Boolean.valueOf(MqlUtil.mqlCommand(context, "print expression $1 select $2 dump", boolExpName, "value"));
    }

    /**
     * The provider lookup runs at most once per class load: after the first call this flag stays
     * false even when the lookup failed, so a provider that becomes loadable later is never picked
     * up.
     */
    private static boolean trySettingProvider = true;
    private static IReqCoverageLinkSettingsProvider settingsProvider;
    /**
     * Returns null when no provider could be loaded; every public setting method then falls back
     * to database expressions. The method is synchronized, so concurrent first calls run the lookup
     * once and all see the flag and field it set.
     */
    private static synchronized IReqCoverageLinkSettingsProvider getSettingsProvider(){
        if (trySettingProvider){
            try {
                Class<?> providerClass = Class.forName("com.lanvebex.requirement.testInfra.RqmTstCoverageLinkSettingsProvider");
                java.lang.reflect.Method m = providerClass.getDeclaredMethod("get");
                // The provider is obtained from a static no-argument method named get, invoked
                // with a null target; a missing class, missing method, failing call or wrong
                // return type all end in the catch below and leave the field null.
                settingsProvider = (IReqCoverageLinkSettingsProvider) m.invoke(null);
            }
            catch (Exception ex){
                // no provider available, database expressions are used
            }
            // Cleared after the attempt whether it succeeded or not, so a failed lookup is not
            // retried on each call.
            trySettingProvider = false;
        }
        return settingsProvider;        
    }
}

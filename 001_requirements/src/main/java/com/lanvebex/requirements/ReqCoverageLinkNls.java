package com.lanvebex.requirements;

import com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.Objects;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Builds the user-facing text for coverage link errors from the requirements and framework string
 * resources.
 */
public class ReqCoverageLinkNls
    {
    /**
     * Build the localized error message of a coverage link exception
     * @param context context
     * @param coverageLinkException exception to render message text of
     * @return localized error title of the operation, one line break, and the localized error details
     * @throws MatrixException if internal error occurs
     * @see #getErrorTitleNls(Context, ReqCoverageLinkException.Operation)
     * @see #getErrorDetailsNls(Context, ReqCoverageLinkException.ErrorCode)
     */
    public static String buildCoverageLinkErrorNls ( Context context , ReqCoverageLinkException coverageLinkException ) throws MatrixException
        {
        Objects.requireNonNull ( context );
        Objects.requireNonNull ( coverageLinkException );

        String linkErrorTitle;
        String linkErrorDetails;

         ReqCoverageLinkException.Operation errorOperation = coverageLinkException.getOperation();
         linkErrorTitle = getErrorTitleNls( context , errorOperation);

         ReqCoverageLinkException.ErrorCode errorCode = coverageLinkException.getErrorCode ();
         String detailsTemplate = getErrorDetailsNls( context , errorCode );
         // The placeholder count of each details template must match the arguments passed here.
         // For example, BOTH_RELEASE_OR_OBSOLETE takes two localized state names, while FINAL_LINK
         // takes one link status name.
         if (errorCode == ReqCoverageLinkException.ErrorCode.FINAL_LINK)
         {
             linkErrorDetails = String.format ( detailsTemplate , getLinkStatusNls ( context , ReqCoverageLinkHelpers.ReqCoverageLinkStatus.Valid ) );
         }
         else if (errorCode == ReqCoverageLinkException.ErrorCode.BOTH_RELEASE_OR_OBSOLETE)
         {
             linkErrorDetails = String.format ( detailsTemplate , getMaturityStateNls( context , ReqBusMaturity.Release ) , getMaturityStateNls( context , ReqBusMaturity.Obsolete ) );
         }
         else if (errorCode == ReqCoverageLinkException.ErrorCode.AT_LEAST_PRIVATE_OR_OBSOLETE)
         {
             linkErrorDetails = String.format ( detailsTemplate , getMaturityStateNls( context , ReqBusMaturity.Private ) , getMaturityStateNls( context , ReqBusMaturity.Obsolete ));
         }
         else if (errorCode == ReqCoverageLinkException.ErrorCode.NOT_INWORK_LIKE_STATE)
         {
             linkErrorDetails = String.format ( detailsTemplate , getMaturityStateNls( context , ReqBusMaturity.InWork ) );
         }
         else if (errorCode == ReqCoverageLinkException.ErrorCode.NOT_INWORKFROZEN_LIKE_STATE)
         {
             linkErrorDetails = String.format ( detailsTemplate , getMaturityStateNls( context , ReqBusMaturity.InWork ) , getMaturityStateNls( context , ReqBusMaturity.Frozen ) );
         }
         else
         {
             // Codes without arguments, such as SECURITYCONTEXT_MISMATCH, use the template text as
             // is.
             linkErrorDetails = detailsTemplate ;
         }

        // The title and the details are joined by a single "\n".
        return String.format ( "%s\n%s" , linkErrorTitle , linkErrorDetails );
        }


    /**
     * Localize the title rendered when Coverage Link modifications prohibited
     * @param context user context
     * @param errorOperation operation to render error text
     * @return localized error title of the operation
     * @throws MatrixException
     */
    private static String getErrorTitleNls ( Context context , ReqCoverageLinkException.Operation errorOperation ) throws MatrixException
        {
        Objects.requireNonNull ( context );
        Objects.requireNonNull(errorOperation );

        // The key suffix is the enum constant name, so renaming an Operation constant requires
        // renaming its resource key.
        String prefKey = "emxRequirements.CoverageLink.error.title." + errorOperation;
        return EnoviaResourceBundle.getProperty ( context , "emxRequirementsStringResource", context.getLocale() , prefKey );
        }


    /**
     * Localize the details rendered when Coverage Link modifications prohibited
     * @param context user context
     * @param errorCode error code
     * @return localized error details of the error code
     * @throws MatrixException
     */
    private static String getErrorDetailsNls ( Context context , ReqCoverageLinkException.ErrorCode errorCode ) throws MatrixException
        {
        Objects.requireNonNull ( context );
        Objects.requireNonNull ( errorCode );

        // Same as for the title: renaming an ErrorCode constant changes the key that is looked up.
        String prefKey = "emxRequirements.CoverageLink.error.details." + errorCode ;
        return EnoviaResourceBundle.getProperty ( context , "emxRequirementsStringResource", context.getLocale(), prefKey );
        }


    private static String getMaturityStateNls ( Context context , ReqBusMaturity maturityState ) throws MatrixException
        {
        Objects.requireNonNull ( context );
        Objects.requireNonNull ( maturityState );

        // The key uses the ReqBusMaturity constant name, for example
        // "emxFramework.State.Requirement.InWork".
        String prefKey = String.format ( "emxFramework.State.Requirement.%s", maturityState ); // NonNLS
        return EnoviaResourceBundle.getProperty ( context , "emxFrameworkStringResource", context.getLocale(), prefKey );
        }


    private static String getLinkStatusNls ( Context context , ReqCoverageLinkHelpers.ReqCoverageLinkStatus linkStatus ) throws MatrixException
        {
        // This has no null checks. A null status would produce the key suffix "null".
        String prefKey = String.format ( "emxRequirements.CoverageLink.linkStatus.%s", linkStatus ); // NonNLS
        return EnoviaResourceBundle.getProperty ( context , "emxRequirementsStringResource", context.getLocale(), prefKey );
        }
    }

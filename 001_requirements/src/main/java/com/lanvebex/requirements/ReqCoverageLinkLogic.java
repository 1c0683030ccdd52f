/*
 * Decides whether the current user may create or delete a coverage link, or modify its attributes,
 * between a source object and a target object. A grant returns 0, and a denial throws a
 * MatrixException built from a coverage link error code. Each public check first returns early
 * when the legacy setting is on or the user is the user agent person. Otherwise it builds a
 * ReqCoverageLinkUser, which reads the maturity state, organization and project of both ends and
 * the user's roles in each end's security context. It then asks for author access, then for a
 * maturity verdict, and maps any denial through computeMaturityErrorCode; create and delete grants
 * also write the source pid into the transaction data.
 */
package com.lanvebex.requirements;

import com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/*
 * ReqCoverageLinkLogic contains the business logic granting access on coverage links
 * (create, delete, attribute modification), based on the user roles in the security
 * context of both ends and on their maturity states.
 */
public class ReqCoverageLinkLogic
{
    // name of the user agent person, resolved once from the schema property
    private static String USERAGENT = null;


    /**
     * Create check for a coverage link from sourceRequirementPid to targetTestablePid. It
     * returns 0 when access is granted or the logic is inhibited, and throws a MatrixException
     * carrying the coverage link error code when access is denied.
     */
    public static int checkCoverageLinkCreate ( Context context , String sourceRequirementPid , String targetTestablePid ) throws Exception
    {
        // A null context throws NullPointerException before any setting is read or any query runs.
        Objects.requireNonNull ( context );
        ReqCodeHelpers.requireNonNullAndNonEmpty ( sourceRequirementPid );
        ReqCodeHelpers.requireNonNullAndNonEmpty ( targetTestablePid );

        // The legacy setting is checked first, so when it is on, no role or maturity lookup runs
        // and the operation is granted with 0.
        if ( ReqCoverageLinkSettings.isLegacyCoverageLinkLogic ( context ) )
        {
            logger.info ( "Inhibited (legacy mode)" );
            return 0;
        }

        // The user agent person bypasses every check too; isUserAgent compares the context user
        // with a cached schema property.
        if ( isUserAgent ( context ) )
        {
            logger.info ( "Inhibited (user agent mode)" );
            return 0;
        }

        // Building the user runs one query per end and one role lookup per end, so this cost is
        // paid only after both early exits are ruled out.
        ReqCoverageLinkUser user = new ReqCoverageLinkUser ( context , sourceRequirementPid , targetTestablePid );
        logger.info ( "Inputs: {}" , user );

        // Security context comes before maturity: a user with neither a leader nor an author role
        // in the context of either end is denied with SECURITYCONTEXT_MISMATCH, whatever the
        // states are.
        if ( ! user.checkSecurityContextAccess () )
        {
            ReqCoverageLinkException.ErrorCode errorCode = ReqCoverageLinkException.ErrorCode.SECURITYCONTEXT_MISMATCH;
            logger.info ( "Denied: {}" , errorCode );
            throw ReqCoverageLinkHelpers.matrixExceptionFromCoverageLinkErrorCode( errorCode );
        }

        // A non-OK verdict always denies creation; with a null status, KO_BOTH_RELEASE_OR_OBSOLETE
        // yields BOTH_RELEASE_OR_OBSOLETE rather than FINAL_LINK.
        ReqMaturityAccess maturityAccess = user.checkMaturityAccess ();
        if ( maturityAccess != ReqMaturityAccess.OK )
        {
            // at creation stage the link has no status yet, so "null" is passed
            ReqCoverageLinkException.ErrorCode errorCode = computeMaturityErrorCode ( maturityAccess , null );
            logger.info ( "Denied: {}" , errorCode );
            throw ReqCoverageLinkHelpers.matrixExceptionFromCoverageLinkErrorCode( errorCode );
        }

        logger.info ( "Granted" );

        // This step is reached only after a grant, because a denial throws earlier, so nothing is
        // stored in the transaction for denied operations.
        forceGrantFromConnectsAccess ( context , sourceRequirementPid );

        return 0;
    }


    /**
     * Delete check for the coverage link linkPid between the two ends. It runs the same early
     * exits and security context check as creation. When the maturity verdict is not OK and the
     * AllowNonValidLinkDeletion setting is on, deletion is still granted unless the link status is
     * Valid. When the setting is off, any non-OK verdict denies. It returns 0 on a grant or an
     * early exit and throws a MatrixException on denial.
     */
    public static int checkCoverageLinkDelete ( Context context , String sourceRequirementPid , String targetTestablePid , String linkPid ) throws Exception
    {
        Objects.requireNonNull ( context );
        ReqCodeHelpers.requireNonNullAndNonEmpty ( sourceRequirementPid );
        ReqCodeHelpers.requireNonNullAndNonEmpty ( targetTestablePid );
        ReqCodeHelpers.requireNonNullAndNonEmpty ( linkPid );

        if ( ReqCoverageLinkSettings.isLegacyCoverageLinkLogic ( context ) )
        {
            logger.info ( "Inhibited (legacy mode)" );
            return 0;
        }

        if ( isUserAgent ( context ) )
        {
            logger.info ( "Inhibited (user agent mode)" );
            return 0;
        }

        ReqCoverageLinkUser user = new ReqCoverageLinkUser ( context , sourceRequirementPid , targetTestablePid );
        logger.info ( "Inputs {}" , user );

        if ( ! user.checkSecurityContextAccess () )
        {
            ReqCoverageLinkException.ErrorCode errorCode = ReqCoverageLinkException.ErrorCode.SECURITYCONTEXT_MISMATCH;
            logger.info ( "Denied: {}" , errorCode );
            throw ReqCoverageLinkHelpers.matrixExceptionFromCoverageLinkErrorCode( errorCode );
        }

        // status stays null when the maturity verdict is OK, since the link status is read only on
        // the denial path.
        ReqCoverageLinkHelpers.ReqCoverageLinkStatus status = null;
        ReqMaturityAccess maturityAccess = user.checkMaturityAccess ();
        if ( maturityAccess != ReqMaturityAccess.OK )
        {
            // Example: both ends are Release, so the verdict is KO_BOTH_RELEASE_OR_OBSOLETE; with
            // the setting on, a Valid link is denied with FINAL_LINK, while a link with any other
            // status falls through to the grant.
            boolean allowNonValidLinkDeletion = ReqCoverageLinkSettings.isAllowNonValidLinkDeletion ( context );
            logger.info ( "AllowNonValidLinkDeletion:{}" , allowNonValidLinkDeletion );

            // The status read here also feeds computeMaturityErrorCode, so in either branch
            // KO_BOTH_RELEASE_OR_OBSOLETE on a Valid link is reported as FINAL_LINK.
            status = ReqCoverageLinkHelpers.getCoverageLinkStatus ( context , linkPid );
            logger.info ( "LinkStatus:{}" , status );

            if ( allowNonValidLinkDeletion )
            {
                if ( status == ReqCoverageLinkHelpers.ReqCoverageLinkStatus.Valid )
                {
                    ReqCoverageLinkException.ErrorCode errorCode = computeMaturityErrorCode ( maturityAccess , status );
                    logger.info ( "Denied: {}" , errorCode );
                    throw ReqCoverageLinkHelpers.matrixExceptionFromCoverageLinkErrorCode( errorCode );
                }
            }
            else
            {
                if ( maturityAccess != ReqMaturityAccess.OK )
                {
                    // With the setting off, every non-OK verdict denies regardless of status; the
                    // status only chooses between FINAL_LINK and BOTH_RELEASE_OR_OBSOLETE.
                    ReqCoverageLinkException.ErrorCode errorCode = computeMaturityErrorCode ( maturityAccess , status );
                    logger.info ( "Denied: {}" , errorCode );
                    throw ReqCoverageLinkHelpers.matrixExceptionFromCoverageLinkErrorCode( errorCode );
                }
            }
        }

        logger.info ( "Granted" );

        // Delete grants write the same transaction data as create grants, including when deletion
        // was allowed only through the non-valid link setting.
        forceGrantFromConnectsAccess ( context , sourceRequirementPid );

        return 0;
    }


    /**
     * Attribute modification check with the same early exits, security context check and maturity
     * check as creation. The link status is read only to pick the error code, and no transaction
     * data is written on a grant. It returns 0 or throws a MatrixException.
     */
    public static int checkCoverageLinkModifyAttribute ( Context context , String sourceRequirementPid , String targetTestablePid , String linkPid ) throws Exception
    {
        Objects.requireNonNull ( context );
        ReqCodeHelpers.requireNonNullAndNonEmpty ( sourceRequirementPid );
        ReqCodeHelpers.requireNonNullAndNonEmpty ( targetTestablePid );
        ReqCodeHelpers.requireNonNullAndNonEmpty ( linkPid );

        if ( ReqCoverageLinkSettings.isLegacyCoverageLinkLogic ( context ) )
        {
            logger.info ( "Inhibited (legacy mode)" );
            return 0;
        }

        if ( isUserAgent ( context ) )
        {
            logger.info ( "Inhibited (user agent mode)" );
            return 0;
        }

        ReqCoverageLinkUser user = new ReqCoverageLinkUser ( context , sourceRequirementPid , targetTestablePid );
        logger.info ( "Inputs: {}" , user );

        if ( ! user.checkSecurityContextAccess () )
        {
            ReqCoverageLinkException.ErrorCode errorCode = ReqCoverageLinkException.ErrorCode.SECURITYCONTEXT_MISMATCH;
            logger.info ( "Denied: {}" , errorCode );
            throw ReqCoverageLinkHelpers.matrixExceptionFromCoverageLinkErrorCode( errorCode );
        }

        ReqMaturityAccess maturityAccess = user.checkMaturityAccess();
        if ( maturityAccess != ReqMaturityAccess.OK )
        {
            // The status changes only the code for KO_BOTH_RELEASE_OR_OBSOLETE, which becomes
            // FINAL_LINK when the link is Valid; other verdicts map the same way whatever the
            // status.
            ReqCoverageLinkHelpers.ReqCoverageLinkStatus status = ReqCoverageLinkHelpers.getCoverageLinkStatus ( context , linkPid );
            ReqCoverageLinkException.ErrorCode errorCode = computeMaturityErrorCode ( maturityAccess , status );
            logger.info ( "Denied: {}" , errorCode );
            throw ReqCoverageLinkHelpers.matrixExceptionFromCoverageLinkErrorCode( errorCode );
        }

        logger.info ( "Granted" );

        return 0;
    }


    /**
     * Stores the source pid and a fixed kind string under two transaction data keys of the context
     * and reads nothing back; it is called only from the create and delete checks, after a grant.
     */
    private static void forceGrantFromConnectsAccess ( Context context , String sourceRequirementPid ) throws MatrixException
    {
        Objects.requireNonNull(context);
        ReqCodeHelpers.requireNonNullAndNonEmpty(sourceRequirementPid);
        // store the source pid and the connection kind in the transaction data
        context.getTransactionParams().setData ( context , "NON_STRUCTURAL_FROMCONNECTS_IN_CTX_PID" , sourceRequirementPid );
        context.getTransactionParams().setData ( context , "NON_STRUCTURAL_FROMCONNECTS_IN_CTX_KIND" , "Derived Requirement" );
    }


    /**
     * Maturity verdict returned by checkMaturityAccess. Every KO value maps to one error code in
     * computeMaturityErrorCode, except KO_BOTH_RELEASE_OR_OBSOLETE, which maps to one of two
     * depending on the link status.
     */
    private enum ReqMaturityAccess
    {
        // Access Grant
        OK,
        // Access Deny
        KO_BOTH_RELEASE_OR_OBSOLETE,
        KO_AT_LEAST_PRIVATE_OR_OBSOLETE,
        /**
         * KO_NOT_INWORK_LIKE comes only from the standard rules, and KO_NOT_INWORKFROZEN_LIKE only
         * from the extended leader rules.
         */
        KO_NOT_INWORK_LIKE,
        KO_NOT_INWORKFROZEN_LIKE
    }


    /**
     * Snapshot of one object's pid, maturity state, organization and project, read once at
     * construction and then kept unchanged in final fields.
     */
    public static class ReqBusAccessData
    {
        public final String busPid;
        public final String organization;
        public final String project;
        public final ReqBusMaturity maturity;


        @Override
        public String toString ()
        {
            // Printed through ReqCoverageLinkUser.toString, which each check logs as its inputs.
            return String.format ( "{pid:%s, state:%s, orgPrj:%s.%s}" , busPid , maturity , organization , project );
        }


        /**
         * One query per object, so a ReqCoverageLinkUser costs two queries, one for each end.
         */
        public ReqBusAccessData ( Context context , String busPid ) throws MatrixException
        {
            Objects.requireNonNull ( context );
            ReqCodeHelpers.requireNonNullAndNonEmpty ( busPid );

            this.busPid = busPid;

            // read the maturity state and the security context of the object
            try ( QueryIterator qItr =
                    QueryParams.getParams ()
                            .setIds ( ReqCodeHelpers.asStringList ( busPid ) )
                            .setSelectStatements ( ReqCodeHelpers.asStringList ( Arrays.asList ( "current" , "project" , "organization" ) ) )
                            .exec ( context ) )
            {
                // A single id is requested, so only the first row of the result is used.
                BusinessObjectWithSelect bo = qItr.iterator ().next ();
                // valueOf needs the "current" state string to match a ReqBusMaturity constant name
                // exactly; any other state throws IllegalArgumentException out of the constructor
                // and so out of the calling check.
                this.maturity = ReqBusMaturity.valueOf ( bo.getSelectData ( "current" ) );
                this.project = bo.getSelectData ( "project" );
                this.organization = bo.getSelectData ( "organization" );
            }
        }

    }


    /**
     * Authoring roles the checks recognize: the leader pair gives leader access and the creator
     * and restricted author pair gives author access. The other four are recognized but grant
     * nothing here.
     */
    private enum Role
    {
        // cp. command "print select role".
        VPLMProjectLeader ,
        RestrictedLeader ,
        VPLMCreator ,
        RestrictedAuthor ,
        VPLMExperimenter ,
        RestrictedContributor ,
        VPLMViewer ,
        RestrictedReader;


        /**
         * The restricted roles carry a 3DS prefix in their names, while the VPLM roles use their
         * constant names; a null roleName throws NullPointerException.
         */
        public static Role from ( String roleName )
        {
            if ( roleName.equals ( "VPLMProjectLeader" ) )
            {
                return Role.VPLMProjectLeader;
            }
            else if ( roleName.equals ( "3DSRestrictedLeader" ) )
            {
                return RestrictedLeader;
            }
            else if ( roleName.equals ( "VPLMCreator" ) )
            {
                return VPLMCreator;
            }
            else if ( roleName.equals ( "3DSRestrictedAuthor" ) )
            {
                return RestrictedAuthor;
            }
            else if ( roleName.equals ( "VPLMExperimenter" ) )
            {
                return VPLMExperimenter;
            }
            else if ( roleName.equals ( "3DSRestrictedContributor" ) )
            {
                return RestrictedContributor;
            }
            else if ( roleName.equals ( "VPLMViewer" ) )
            {
                return VPLMViewer;
            }
            else if ( roleName.equals ( "3DSRestrictedReader" ) )
            {
                return RestrictedReader;
            }
            else
            {
                // Returning null for unknown names lets unrelated roles flow through the stream in
                // getUserRolesFor and be dropped there.
                return null;
            }
        }
    }


    /**
     * Holds both ends' access data and the user's roles in each end's security context; a role
     * counts from either end, so holding it in only one context is enough.
     */
    private static class ReqCoverageLinkUser
    {
        private final ReqBusAccessData fromAccessData;
        private final ReqBusAccessData toAccessData;
        private final Set<Role> fromUserRoles;
        private final Set<Role> toUserRoles;
        private final Context ctx ;


        @Override
        public String toString ()
        {
            return String.format ( "{from:%s, fromAuthoringRoles:%s, to:%s, toAuthoringRoles:%s}" , fromAccessData , fromUserRoles , toAccessData , toUserRoles );
        }


        public ReqCoverageLinkUser ( Context context , String fromPid , String toPid ) throws MatrixException
        {
            Objects.requireNonNull ( context );
            ReqCodeHelpers.requireNonNullAndNonEmpty ( fromPid );
            ReqCodeHelpers.requireNonNullAndNonEmpty ( toPid );

            // All queries and role lookups run here, once per check; later methods only read these
            // fields, apart from the setting that checkMaturityAccess reads through ctx.
            this.fromAccessData = new ReqBusAccessData ( context , fromPid );
            this.toAccessData = new ReqBusAccessData ( context , toPid );
            this.fromUserRoles = getUserRolesFor ( context , this.fromAccessData.project , this.fromAccessData.organization );
            this.toUserRoles = getUserRolesFor ( context , this.toAccessData.project , this.toAccessData.organization );
            this.ctx = context ;
        }


        /**
         * Equivalent to hasAuthorAccess, which already includes leaders, so the
         * ExtendedAuthoringForLeaders setting plays no part in this check.
         */
        public boolean checkSecurityContextAccess () throws MatrixException
        {
            //
            // granted to authors, regardless of settings ExtendedAuthoringForLeaders
            //
            if ( hasAuthorAccess () )
            {
                return true;
            }
            else
            {
                return false;
            }
        }


        /**
         * Returns a verdict from the two end states. Leaders get the extended table when the
         * ExtendedAuthoringForLeaders setting is on; everyone else gets the standard table. Both
         * tables first reject Release or Obsolete on both ends, then any Private or Obsolete end.
         * Example: Frozen to Release passes the extended table but fails the standard one with
         * KO_NOT_INWORK_LIKE.
         */
        public ReqMaturityAccess checkMaturityAccess () throws MatrixException
        {
            ReqBusMaturity fromMaturity = this.fromAccessData.maturity;
            ReqBusMaturity toMaturity = this.toAccessData.maturity;

            // hasLeaderAccess is evaluated first, so the setting is read only for leaders.
            if ( hasLeaderAccess () && ReqCoverageLinkSettings.isExtendedAuthoringForLeaders ( this.ctx ) )
            {
                //
                // Extended Authoring Management
                //
                if ( ((fromMaturity == ReqBusMaturity.Release) || (fromMaturity == ReqBusMaturity.Obsolete)) &&
                        ((toMaturity == ReqBusMaturity.Release) || (toMaturity == ReqBusMaturity.Obsolete)) )
                {
                    return ReqMaturityAccess.KO_BOTH_RELEASE_OR_OBSOLETE;
                }
                else if ( (fromMaturity == ReqBusMaturity.Private) || (fromMaturity == ReqBusMaturity.Obsolete) ||
                        (toMaturity == ReqBusMaturity.Private) || (toMaturity == ReqBusMaturity.Obsolete) )
                {
                    return ReqMaturityAccess.KO_AT_LEAST_PRIVATE_OR_OBSOLETE;
                }
                else
                {
                    // relationship between "In Work" item and "In Work", "Frozen" or "Release" item is allowed
                    // relationship between "Frozen" item and "In Work", "Frozen" or "Release" item is allowed
                    // relationship between "Release" item and "In Work" or "Frozen" item is allowed
                    boolean isRelationshipAllowed = false;
                    // Reached only when neither end is Private or Obsolete and the two are not
                    // both Release; a source state outside InWork, Frozen and Release leaves the
                    // flag false.
                    if ( fromMaturity == ReqBusMaturity.InWork )
                    {
                        if ( (toMaturity == ReqBusMaturity.InWork) ||
                                (toMaturity == ReqBusMaturity.Frozen) || (toMaturity == ReqBusMaturity.Release) )
                        {
                            isRelationshipAllowed = true;
                        }

                    }
                    else if ( fromMaturity == ReqBusMaturity.Frozen )
                    {
                        if ( (toMaturity == ReqBusMaturity.InWork) ||
                            (toMaturity == ReqBusMaturity.Frozen) || (toMaturity == ReqBusMaturity.Release) )
                        {
                            isRelationshipAllowed = true;
                        }

                    }
                    else if ( fromMaturity == ReqBusMaturity.Release )
                    {
                        if ( (toMaturity == ReqBusMaturity.InWork) ||
                                (toMaturity == ReqBusMaturity.Frozen) )
                        {
                            isRelationshipAllowed = true;
                        }

                    }

                    if ( isRelationshipAllowed )
                    {
                        return ReqMaturityAccess.OK;
                    }
                    else
                    {
                        return ReqMaturityAccess.KO_NOT_INWORKFROZEN_LIKE;
                    }
                }
            }
            else
            {
                //
                // Standard Authoring Management
                //
                if ( ((fromMaturity == ReqBusMaturity.Release) || (fromMaturity == ReqBusMaturity.Obsolete)) &&
                    ((toMaturity == ReqBusMaturity.Release) || (toMaturity == ReqBusMaturity.Obsolete)) )
                {
                    return ReqMaturityAccess.KO_BOTH_RELEASE_OR_OBSOLETE;
                }
                else if ( (fromMaturity == ReqBusMaturity.Private) || (fromMaturity == ReqBusMaturity.Obsolete) ||
                    (toMaturity == ReqBusMaturity.Private) || (toMaturity == ReqBusMaturity.Obsolete) )
                {
                    return ReqMaturityAccess.KO_AT_LEAST_PRIVATE_OR_OBSOLETE;
                }
                else
                {
                    // relationship between "In Work" item and "In Work", "Frozen" or "Release" item is allowed
                    // relationship between "Frozen" or "Release" item and "In Work" item is allowed
                    boolean isRelationshipAllowed = false;
                    // The standard table is stricter: a Frozen or Release source accepts only an
                    // InWork target, so Frozen to Frozen is denied here although the extended
                    // table allows it.
                    if ( fromMaturity == ReqBusMaturity.InWork )
                    {
                        if ( (toMaturity == ReqBusMaturity.InWork) ||
                            (toMaturity == ReqBusMaturity.Frozen) || (toMaturity == ReqBusMaturity.Release) )
                        {
                            isRelationshipAllowed = true;
                        }
                       
                    }
                    else if ( fromMaturity == ReqBusMaturity.Frozen )
                    {
                        if ( (toMaturity == ReqBusMaturity.InWork) )
                        {
                            isRelationshipAllowed = true;
                        }
           
                    }
                    else if ( fromMaturity == ReqBusMaturity.Release )
                    {
                        if ( (toMaturity == ReqBusMaturity.InWork) )
                        {
                            isRelationshipAllowed = true;
                        }

                    }

                    if ( isRelationshipAllowed )
                    {
                        return ReqMaturityAccess.OK;
                    }
                    else
                    {
                        return ReqMaturityAccess.KO_NOT_INWORK_LIKE;
                    }
                }
            }
        }


        /**
         * Leaders count as authors; otherwise a creator or restricted author role in either end's
         * context is enough. Experimenter, contributor, viewer and reader roles never grant
         * access.
         */
        public boolean hasAuthorAccess ()
        {
            if ( hasLeaderAccess () )
            {
                return true;
            }
            else if ( this.fromUserRoles.contains ( Role.VPLMCreator ) )
            {
                return true;
            }
            else if ( this.fromUserRoles.contains ( Role.RestrictedAuthor ) )
            {
                return true;
            }
            else if ( this.toUserRoles.contains ( Role.VPLMCreator ) )
            {
                return true;
            }
            else if ( this.toUserRoles.contains ( Role.RestrictedAuthor ) )
            {
                return true;
            }
            else
            {
                return false;
            }
        }


        /**
         * True when either end's context gives the user a project leader or a restricted leader
         * role.
         */
        public boolean hasLeaderAccess ()
        {
            if ( this.fromUserRoles.contains ( Role.VPLMProjectLeader ) )
            {
                return true;
            }
            else if ( this.fromUserRoles.contains ( Role.RestrictedLeader ) )
            {
                return true;
            }
            else if ( this.toUserRoles.contains ( Role.VPLMProjectLeader ) )
            {
                return true;
            }
            else if ( this.toUserRoles.contains ( Role.RestrictedLeader ) )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }


    /**
     * Returns the context user's roles in the given organization and project, keeping only names
     * that Role.from recognizes. Duplicates collapse in the set, and an empty set leads to a
     * SECURITYCONTEXT_MISMATCH denial.
     */
    private static Set<Role> getUserRolesFor ( Context context , String project , String organization ) throws MatrixException
    {
        Objects.requireNonNull ( context );
        ReqCodeHelpers.requireNonNullAndNonEmpty ( project );
        ReqCodeHelpers.requireNonNullAndNonEmpty ( organization );

        final String userName = context.getUser ();
        return PersonUtil.getRoles ( context , userName , organization , project ).stream ()
                .map ( roleName -> Role.from ( roleName ) )
                .filter ( role -> Objects.nonNull ( role ) )
                .collect ( Collectors.toSet () ) ;
    }


    /**
     * Maps a non-OK verdict, together with the link status where it is known, to the error code
     * thrown by the checks. OK, or any value not listed, throws IllegalArgumentException, since
     * only denials have codes.
     */
    private static ReqCoverageLinkException.ErrorCode computeMaturityErrorCode ( ReqMaturityAccess maturityAccess , ReqCoverageLinkHelpers.ReqCoverageLinkStatus status )
    {
        Objects.requireNonNull ( maturityAccess );

        if ( maturityAccess == ReqMaturityAccess.OK )
        {
            throw new IllegalArgumentException ();
        }

        if ( maturityAccess == ReqMaturityAccess.KO_BOTH_RELEASE_OR_OBSOLETE )
        {
            // A Valid link between two Release or Obsolete ends is reported as FINAL_LINK; a null
            // status, as at creation, or any other status gives BOTH_RELEASE_OR_OBSOLETE.
            if ( Objects.nonNull ( status ) && (status == ReqCoverageLinkHelpers.ReqCoverageLinkStatus.Valid) )
            {
                return ReqCoverageLinkException.ErrorCode.FINAL_LINK;
            }
            else
            {
                return ReqCoverageLinkException.ErrorCode.BOTH_RELEASE_OR_OBSOLETE;
            }
        }
        else if ( maturityAccess == ReqMaturityAccess.KO_AT_LEAST_PRIVATE_OR_OBSOLETE )
        {
            return ReqCoverageLinkException.ErrorCode.AT_LEAST_PRIVATE_OR_OBSOLETE;
        }
        else if ( maturityAccess == ReqMaturityAccess.KO_NOT_INWORK_LIKE )
        {
            return ReqCoverageLinkException.ErrorCode.NOT_INWORK_LIKE_STATE;
        }
        else if ( maturityAccess == ReqMaturityAccess.KO_NOT_INWORKFROZEN_LIKE )
        {
            return ReqCoverageLinkException.ErrorCode.NOT_INWORKFROZEN_LIKE_STATE;
        }
        else
        {
            throw new IllegalArgumentException ();
        }
    }


    /**
     * Compares the context user with the person name resolved from the person_UserAgent schema
     * property.
     */
    private static boolean isUserAgent ( Context context )
    {
        // The static cache is filled on the first call and reused for all later calls and
        // contexts; while the lookup returns null, it is repeated on each call.
        if ( Objects.isNull ( USERAGENT ))
        {
            // resolved once, then cached
            USERAGENT = PropertyUtil.getSchemaProperty( context, "person_UserAgent" );
        }
        // The context user is the receiver of equals, so a null cached name simply makes the
        // comparison false.
        return context.getUser().equals ( USERAGENT );
    }


    /**
     * Used by the checks to record early exits, inputs, settings, link status and the final grant
     * or denial.
     */
    private static final XLogger logger = XLoggerFactory.getXLogger ( ReqCoverageLinkLogic.class );

}

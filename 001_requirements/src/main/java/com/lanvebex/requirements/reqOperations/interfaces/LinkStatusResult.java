/*
 * Holds the outcome of a link-status query as two maps from a pid string: one to per-object cover
 * and refined-into statuses, one to error messages. Both entry types and the result are built only
 * through static create methods that forward to private constructors, and all their fields are
 * final.
 */
package com.lanvebex.requirements.reqOperations.interfaces;

import com.lanvebex.requirements.reqOperations.LinkStatusHelpers;

import java.util.Map;

public class LinkStatusResult {
    
    /**
     * This class is immutable
     */
    public static class LinkStatusResultEntry {
        public static LinkStatusResultEntry create(LinkStatusHelpers.LinkStatus coversStatus,
                LinkStatusHelpers.LinkStatus refinedIntoStatus) {
            return new LinkStatusResultEntry(coversStatus,refinedIntoStatus);
        }
        public final LinkStatusHelpers.LinkStatus coversStatus;
        public final LinkStatusHelpers.LinkStatus refinedIntoStatus;
        /**
         * Neither status is checked, so either may be null when only one direction was requested
         * or available.
         */
        private LinkStatusResultEntry(LinkStatusHelpers.LinkStatus coversStatus,
                LinkStatusHelpers.LinkStatus refinedIntoStatus) {
            this.coversStatus = coversStatus;
            this.refinedIntoStatus = refinedIntoStatus;
        }
    }
    
    /**
     * This class is immutable
     */
    public static class LinkStatusErrorEntry {
        public static LinkStatusErrorEntry create(String message) {
            return new LinkStatusErrorEntry(message);
        }
        public final String message;
        private LinkStatusErrorEntry(String message) {
            this.message = message;
        }
    }

    /**
     * Stores the references passed in without copying, so later changes the caller makes to either
     * map show through this result; nothing checks either argument for null.
     */
    public static LinkStatusResult create(Map<String, LinkStatusResultEntry> pidToLinkStatusResultEntry,
            Map<String, LinkStatusErrorEntry> pidToLinkStatusErrorEntry) {
        return new LinkStatusResult(pidToLinkStatusResultEntry,pidToLinkStatusErrorEntry);
    }

    public final Map<String, LinkStatusResultEntry> pidToLinkStatusResultEntry;
    public final Map<String, LinkStatusErrorEntry> pidToLinkStatusErrorEntry;
    
    private LinkStatusResult(Map<String, LinkStatusResultEntry> pidToLinkStatusResultEntry,
            Map<String, LinkStatusErrorEntry> pidToLinkStatusErrorEntry) {
        this.pidToLinkStatusResultEntry = pidToLinkStatusResultEntry;
        this.pidToLinkStatusErrorEntry = pidToLinkStatusErrorEntry;
    }

    
}

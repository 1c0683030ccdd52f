package com.lanvebex.requirements.reqOperations.interfaces;

import java.util.Objects;

/**
 * Class that models a hierarchy of polymorphic tree locations, each created
 * through a factory method and typed as {@link TreeLocation}.
 */
public class TreeLocations {
    /**
     * Creates a location that corresponds to the beginning of the children.
     */
    public static FirstChild firstChild() {
        // Each call returns a new instance, so locations should be compared by type and never by
        // identity.
        return new FirstChild();
    }

    /**
     * Creates a location that corresponds to the end of the children.
     */
    public static LastChild lastChild() {
        return new LastChild();
    }

    /**
     * Creates a location right after the given child relationship.
     * @param relId tree location relationship identifier
     */
    public static AfterChild afterChild(String relId) {
        // The relId must be non-null, or the private constructor throws NullPointerException. It
        // must name an existing child relationship of the destination.
        return new AfterChild(relId);
    }

    /**
     * Describes a tree location.
     */
    public static abstract class TreeLocation {
    };

    /**
     * Describes the location that is before the first existing child
     * relationship.
     */
    public static final class FirstChild extends TreeLocation {
        /**
         * The private constructors keep creation limited to the static factory methods above.
         */
        private FirstChild() {
        }
    };

    /**
     * Describes the location that corresponds to the end of the existing children.
     */
    public static final class LastChild extends TreeLocation {
        private LastChild() {
        }
    };

    /**
     * Describes a location right after an existing child relationship, denoted by
     * its unique relationship id.
     */
    public static final class AfterChild extends TreeLocation {
        public final String relId;

        private AfterChild(String relId) {
          // A null relId is rejected as soon as the location is created, before it can reach an
          // operation.
          Objects.requireNonNull(relId);
          this.relId = relId;
        }
    };
}

// Stand-in for the platform's versioning factory (com.lanvebex.enovia.versioning.factory.VersioningFactory): versions made in the object store.
package com.lanvebex.enovia.versioning.factory;

import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Schema;
import matrix.db.Store;
import matrix.util.MatrixException;

public class VersioningFactory {

    public static IVersioningServices getVersioningServices() {
        return new Services();
    }

    private static final class Request implements IRequestAddVersion {
        final String pid;
        final String newRevision;
        final ENOVersioningSemanticRelationType semantic;
        String newVersionId;

        Request(String pid, String newRevision, ENOVersioningSemanticRelationType semantic) {
            this.pid = pid;
            this.newRevision = newRevision;
            this.semantic = semantic;
        }

        @Override
        public String getNewVersionId() {
            return newVersionId;
        }
    }

    private static final class Services implements IVersioningServices {

        @Override
        public IRequestAddVersion newRequestAddVersion(String pid, String newRevision,
                                                       Map<String, ENOVersioningSemanticRelationType> semantics) {
            return new Request(pid, newRevision, semantics.get(pid));
        }

        @Override
        public void addVersions(Context context, String newName, int mask, Map<String, IRequestAddVersion> requests)
                throws MatrixException {
            Store store = Store.get();
            boolean copyFiles = (mask & MASK_COPY_FILES) != 0;
            for (IRequestAddVersion requested : requests.values()) {
                Request request = (Request) requested;
                Store.Obj object = store.requireObj(request.pid);
                Store.Obj made;
                if (request.semantic == ENOVersioningSemanticRelationType.LAST) {
                    made = store.revise(context, object, request.newRevision, copyFiles);
                    replicate(context, store, object, made);
                } else {
                    made = duplicate(context, store, object, newName, request.newRevision);
                }
                request.newVersionId = made.physicalid();
            }
        }

        /**
         * Connections from the revised object whose relationship type has the property
         * fromRevision = replicate are copied, with their attributes, onto the new revision.
         */
        private static void replicate(Context context, Store store, Store.Obj object, Store.Obj made)
                throws MatrixException {
            Schema schema = Schema.get();
            for (Store.Rel rel : object.fromRels()) {
                if (!"replicate".equalsIgnoreCase(schema.typeProperty(rel.type(), "fromRevision"))) {
                    continue;
                }
                Store.Rel copy = store.connect(context, rel.type(), made, rel.to());
                for (String attribute : schema.attributesOf(rel.type())) {
                    if (rel.attribute(attribute) != null) {
                        store.setAttribute(context, copy, attribute, rel.attribute(attribute));
                    }
                }
            }
        }

        /** A new object with the values of the given one, under the new name. */
        private static Store.Obj duplicate(Context context, Store store, Store.Obj object, String newName, String revision)
                throws MatrixException {
            Store.Obj copy = store.create(context, object.type(), newName, revision, object.policy(), null);
            for (String iface : store.select(context, object, "interface")) {
                store.addInterface(context, copy, iface);
            }
            for (String attribute : store.attributeNames(object)) {
                store.setAttribute(context, copy, attribute, object.attribute(attribute));
            }
            store.setBasic(context, copy, "description", object.description());
            return copy;
        }

        @Override
        public Collection<ENOVersioningVersion> getGraph(Context context, String pid) throws MatrixException {
            Store store = Store.get();
            List<ENOVersioningVersion> out = new ArrayList<>();
            for (Store.Obj revision : store.revisions(store.requireObj(pid))) {
                out.add(new ENOVersioningVersion(revision));
            }
            return out;
        }
    }
}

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
            for (IRequestAddVersion r : requests.values()) {
                Request request = (Request) r;
                Store.Obj o = store.requireObj(request.pid);
                Store.Obj made;
                if (request.semantic == ENOVersioningSemanticRelationType.LAST) {
                    made = store.revise(context, o, request.newRevision, copyFiles);
                    replicate(context, store, o, made);
                } else {
                    made = duplicate(context, store, o, newName, request.newRevision);
                }
                request.newVersionId = made.physicalid();
            }
        }

        /**
         * Connections from the revised object whose relationship type has the property
         * fromRevision = replicate are copied, with their attributes, onto the new revision.
         */
        private static void replicate(Context context, Store store, Store.Obj o, Store.Obj made) throws MatrixException {
            Schema schema = Schema.get();
            for (Store.Rel r : o.fromRels()) {
                if (!"replicate".equalsIgnoreCase(schema.typeProperty(r.type(), "fromRevision"))) continue;
                Store.Rel copy = store.connect(context, r.type(), made, r.to());
                for (String a : schema.attributesOf(r.type())) {
                    if (r.attribute(a) != null) store.setAttribute(context, copy, a, r.attribute(a));
                }
            }
        }

        /** A new object with the values of the given one, under the new name. */
        private static Store.Obj duplicate(Context context, Store store, Store.Obj o, String newName, String revision)
                throws MatrixException {
            Store.Obj n = store.create(context, o.type(), newName, revision, o.policy(), null);
            for (String iface : store.select(context, o, "interface")) store.addInterface(context, n, iface);
            for (String a : store.attributeNames(o)) {
                store.setAttribute(context, n, a, o.attribute(a));
            }
            store.setBasic(context, n, "description", o.description());
            return n;
        }

        @Override
        public Collection<ENOVersioningVersion> getGraph(Context context, String pid) throws MatrixException {
            Store store = Store.get();
            List<ENOVersioningVersion> out = new ArrayList<>();
            for (Store.Obj o : store.revisions(store.requireObj(pid))) {
                out.add(new ENOVersioningVersion(o));
            }
            return out;
        }
    }
}

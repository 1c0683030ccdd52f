// Stand-in for the platform's navigation services (com.lanvebex.platform.model.services.NavigationServicesProvider).
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.matrixone.apps.domain.DomainRelationship;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/** Navigation views of the store's objects and connections, read through selects. */
public final class NavigationServicesProvider {
    private NavigationServicesProvider() {
    }

    public static INavBusProvider getNavBusProvider() {
        return PROVIDER;
    }

    private static final INavBusProvider PROVIDER = new INavBusProvider() {
        @Override
        public INavBusConnection createNavBusConnection(Context context, DomainRelationship relationship)
                throws MatrixException {
            String pid = relationship.getPhysicalId(context);
            Map<String, String> row = readConnection(context, pid);
            if (row == null) {
                throw new MatrixException("No connection with id " + pid);
            }
            return new NavConnection(new Oxid(row.get("physicalid"), row.get("type")),
                    end(context, row.get("from.physicalid")), end(context, row.get("to.physicalid")));
        }

        @Override
        public INavBusObject createNavBusObject(Context context, Oxid oxid) {
            return new NavObject(oxid);
        }
    };

    private static NavObject end(Context context, String pid) throws MatrixException {
        Map<String, String> row = readObject(context, pid);
        if (row == null) {
            throw new MatrixException("No object with id " + pid);
        }
        return new NavObject(new Oxid(row.get("physicalid"), row.get("type")));
    }

    /** physicalid and type of an object, or null when no object has this id. */
    static Map<String, String> readObject(Context context, String id) throws MatrixException {
        StringList selects = new StringList();
        selects.add("physicalid");
        selects.add("type");
        try (QueryIterator it = QueryParams.getParams().setIds(new StringList(id)).setSelectStatements(selects)
                .exec(context)) {
            Iterator<BusinessObjectWithSelect> rows = it.iterator();
            return rows.hasNext() ? row(rows.next()::getSelectData, selects) : null;
        }
    }

    /** physicalid, type and ends of a connection, or null when no connection has this id. */
    static Map<String, String> readConnection(Context context, String id) throws MatrixException {
        StringList selects = new StringList();
        selects.add("physicalid");
        selects.add("type");
        selects.add("from.physicalid");
        selects.add("to.physicalid");
        try (RelationshipQueryIterator it = RelationshipQueryParams.getParams().setIds(new StringList(id))
                .setSelectStatements(selects).exec(context)) {
            Iterator<RelationshipWithSelect> rows = it.iterator();
            return rows.hasNext() ? row(rows.next()::getSelectData, selects) : null;
        }
    }

    private static Map<String, String> row(java.util.function.Function<String, String> data, StringList selects) {
        Map<String, String> row = new HashMap<>();
        for (String select : selects) {
            row.put(select, data.apply(select));
        }
        return row;
    }

    private abstract static class NavBus implements IOxIdentifiable {
        private final Oxid oxid;

        NavBus(Oxid oxid) {
            this.oxid = oxid;
        }

        @Override
        public Oxid getOxid() {
            return oxid;
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && ((NavBus) o).oxid.equals(oxid);
        }

        @Override
        public int hashCode() {
            return oxid.hashCode();
        }

        @Override
        public String toString() {
            return oxid.toString();
        }
    }

    private static final class NavObject extends NavBus implements INavBusObject {
        NavObject(Oxid oxid) {
            super(oxid);
        }
    }

    private static final class NavConnection extends NavBus implements INavBusConnection {
        private final INavBusObject from;
        private final INavBusObject to;

        NavConnection(Oxid oxid, INavBusObject from, INavBusObject to) {
            super(oxid);
            this.from = from;
            this.to = to;
        }

        @Override
        public INavBusObject getFrom() {
            return from;
        }

        @Override
        public INavBusObject getTo() {
            return to;
        }
    }
}

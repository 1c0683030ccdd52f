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
import java.util.function.Function;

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

    /** The provider of navigation views: connections with their ends, objects by Oxid. */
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
            Oxid oxid = new Oxid(row.get("physicalid"), row.get("type"));
            NavObject from = end(context, row.get("from.physicalid"));
            NavObject to = end(context, row.get("to.physicalid"));
            return new NavConnection(oxid, from, to);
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
        QueryParams queryParams = QueryParams.getParams();
        queryParams.setIds(new StringList(id));
        queryParams.setSelectStatements(selects);
        try (QueryIterator queryIterator = queryParams.exec(context)) {
            Iterator<BusinessObjectWithSelect> rows = queryIterator.iterator();
            if (!rows.hasNext()) {
                return null;
            }
            return row(rows.next()::getSelectData, selects);
        }
    }

    /** physicalid, type and ends of a connection, or null when no connection has this id. */
    static Map<String, String> readConnection(Context context, String id) throws MatrixException {
        StringList selects = new StringList();
        selects.add("physicalid");
        selects.add("type");
        selects.add("from.physicalid");
        selects.add("to.physicalid");
        RelationshipQueryParams queryParams = RelationshipQueryParams.getParams();
        queryParams.setIds(new StringList(id));
        queryParams.setSelectStatements(selects);
        try (RelationshipQueryIterator queryIterator = queryParams.exec(context)) {
            Iterator<RelationshipWithSelect> rows = queryIterator.iterator();
            if (!rows.hasNext()) {
                return null;
            }
            return row(rows.next()::getSelectData, selects);
        }
    }

    private static Map<String, String> row(Function<String, String> data, StringList selects) {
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
        public boolean equals(Object other) {
            return other != null && other.getClass() == getClass() && ((NavBus) other).oxid.equals(oxid);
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

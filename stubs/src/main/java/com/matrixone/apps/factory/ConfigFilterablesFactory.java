// Stand-in for the platform's filterables factory access (com.matrixone.apps.factory.ConfigFilterablesFactory).
package com.matrixone.apps.factory;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.interfaces.IConfigFilterablesFactory;
import com.matrixone.apps.modeler_integration.IConfigNavFilterable;
import com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import matrix.db.Context;

/** Filterables are the store's connections, keyed by the id they were given under. */
public final class ConfigFilterablesFactory implements IConfigFilterablesFactory {
    private ConfigFilterablesFactory() {
    }

    /** A factory of filterables over the store's connections. */
    public static IConfigFilterablesFactory getConfigFilterablesFactory(Context context) {
        return new ConfigFilterablesFactory();
    }

    @Override
    public IConfigNavFilterable createFilterable(Context context, INavBusConnection connection) {
        return new Filterable(((IOxIdentifiable) connection).getOxid().getPhysicalid(), connection);
    }

    @Override
    public IConfigNavListOfFilterables createListOfFilterables(Context context, List<INavBusConnection> connections) {
        List<String> ids = new ArrayList<>();
        for (INavBusConnection connection : connections) {
            Filterable filterable = (Filterable) createFilterable(context, connection);
            ids.add(filterable.id);
        }
        List<String> filterableIds = Collections.unmodifiableList(ids);
        return () -> filterableIds;
    }

    @Override
    public IConfigNavListOfFilterables createListOfFilterablesFromPIDs(Context context, List<String> relIds)
            throws CfgException {
        List<String> ids = new ArrayList<>();
        for (String relId : relIds) {
            try {
                NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context,
                        DomainRelationship.newInstance(context, relId));
            } catch (Exception e) {
                throw new ConfigInvalidOperationException("Not a connection: " + relId);
            }
            ids.add(relId);
        }
        return () -> ids;
    }

    /** A connection with the id it was given under. */
    private static final class Filterable implements IConfigNavFilterable {
        private final String id;
        private final INavBusConnection connection;

        private Filterable(String id, INavBusConnection connection) {
            this.id = id;
            this.connection = connection;
        }

        @Override
        public INavBusConnection getNavBusConnection(Context context) {
            return connection;
        }
    }
}

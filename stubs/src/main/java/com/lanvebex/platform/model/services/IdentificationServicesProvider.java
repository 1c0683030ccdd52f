// Stand-in for the platform's identification services (com.lanvebex.platform.model.services.IdentificationServicesProvider).
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class IdentificationServicesProvider {
    private IdentificationServicesProvider() {
    }

    /** Oxids of store objects, else of store connections; an unknown id is an error. */
    public static IOxidService getOxidService() {
        return IdentificationServicesProvider::oxidOf;
    }

    static Oxid oxidOf(Context context, String pid) throws MatrixException {
        Map<String, String> row = NavigationServicesProvider.readObject(context, pid);
        if (row == null) {
            row = NavigationServicesProvider.readConnection(context, pid);
        }
        if (row == null) {
            throw new MatrixException("No object or connection with id " + pid);
        }
        return new Oxid(row.get("physicalid"), row.get("type"));
    }
}

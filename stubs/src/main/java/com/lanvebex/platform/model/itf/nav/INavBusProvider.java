// Stand-in for the platform's navigation provider (com.lanvebex.platform.model.itf.nav.INavBusProvider).
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;
import com.matrixone.apps.domain.DomainRelationship;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface INavBusProvider {
    INavBusConnection createNavBusConnection(Context context, DomainRelationship relationship) throws MatrixException;

    INavBusObject createNavBusObject(Context context, Oxid oxid) throws MatrixException;
}

// Stand-in for the platform's creation-panel application base (com.lanvebex.createcontent.ENONewApplicationAdapter).
package com.lanvebex.createcontent;

import com.lanvebex.createcontent.ErrorMngt.ENONewAppException;
import com.lanvebex.createcontent.models.ENONewBOProxy;
import com.lanvebex.createcontent.models.ENONewContext;
import com.lanvebex.createcontent.models.ENONewOptions;
import com.lanvebex.createcontent.models.ENONewType;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.List;

/** What the creation panel calls on an application; the host sets the context first. */
public abstract class ENONewApplicationAdapter {
    protected ENONewContext newContext;

    public void setNewContext(ENONewContext newContext) {
        this.newContext = newContext;
    }

    public abstract INavBusObject createNewObject(ENONewType type, ENONewBOProxy proxy, ENONewOptions options)
            throws ENONewAppException;

    public abstract List<INavBusConnection> insertNewObject(ENONewType type, ENONewBOProxy proxy,
            ENONewOptions options) throws ENONewAppException;
}

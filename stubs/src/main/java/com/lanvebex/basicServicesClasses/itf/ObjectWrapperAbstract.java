// Stand-in for the platform's object wrapper handed to the icon service (com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract).
package com.lanvebex.basicServicesClasses.itf;

import java.util.List;

public abstract class ObjectWrapperAbstract {

    private final String typeName;

    protected ObjectWrapperAbstract(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public abstract List<String> getAttribute(String attributeName);
}

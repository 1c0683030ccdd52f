// Stand-in for the platform's common select and name constants (com.matrixone.apps.domain.DomainConstants).
package com.matrixone.apps.domain;

public interface DomainConstants {

    String SELECT_ID = "id";
    String SELECT_TYPE = "type";
    String SELECT_NAME = "name";
    String SELECT_REVISION = "revision";
    String ATTRIBUTE_TITLE = "Title";
    String SELECT_ATTRIBUTE_TITLE = "attribute[" + ATTRIBUTE_TITLE + "]";
    String ATTRIBUTE_ORIGINATOR = "Originator";
    String SELECT_ORIGINATOR = "attribute[" + ATTRIBUTE_ORIGINATOR + "]";
    String ATTRIBUTE_PRIMARY_KEY = "Primary Key";
    String SELECT_PRIMARY_KEY = "attribute[" + ATTRIBUTE_PRIMARY_KEY + "]";
}

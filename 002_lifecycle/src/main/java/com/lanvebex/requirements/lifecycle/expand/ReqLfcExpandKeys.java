/*
 * Names the lifecycle keys that the expand mappings, and so the node data, use for bus objects and
 * relationships.
 */
package com.lanvebex.requirements.lifecycle.expand;

class ReqLfcExpandKeys {
    public static final String BUSKEY_TYPE = "ds6w:type";
    public static final String BUSKEY_REVISION = "ds6wg:revision";
    public static final String BUSKEY_STATUS = "ds6w:status";
    public static final String BUSKEY_LABEL = "ds6w:label";

    public static final String BUSKEY_THUMBNAIL = "thumbnail_2d";
    public static final String BUSKEY_ICON = "icon";
    public static final String BUSKEY_ICON_URL = "type_icon_url";
    
    public static final String BUSKEY_VERSIONID = "versionid";
    public static final String BUSKEY_NAME = "name";

    /**
     * Same string as BUSKEY_TYPE, kept apart by being used only in the relationship mappings.
     */
    public static final String RELKEY_TYPE = "ds6w:type";
    public static final String RELKEY_ORDER = "ro.plminstance.V_treeorder";
}

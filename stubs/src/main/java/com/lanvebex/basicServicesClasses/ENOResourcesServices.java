// Stand-in for the platform's icon service (com.lanvebex.basicServicesClasses.ENOResourcesServices).
package com.lanvebex.basicServicesClasses;

import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

/** One icon per type: /common/images/icons/{small|large}/TYPE.png. */
public class ENOResourcesServices {

    public enum IconSizeBase {
        SMALL,
        LARGE
    }

    /** The icon of each object's type, keyed as the objects are. */
    public static Map<String, Icon> getIcons(Context context, Map<String, ObjectWrapperAbstract> objects,
            ENONavUtils.ElementType elementType, IconSizeBase size) {
        Map<String, Icon> icons = new HashMap<>();
        for (Map.Entry<String, ObjectWrapperAbstract> entry : objects.entrySet()) {
            String typeName = entry.getValue().getTypeName();
            String file = URLEncoder.encode(typeName, StandardCharsets.UTF_8).replace("+", "%20") + ".png";
            icons.put(entry.getKey(), new Icon("/common/images/icons/small/" + file, "/common/images/icons/large/" + file));
        }
        return icons;
    }
}

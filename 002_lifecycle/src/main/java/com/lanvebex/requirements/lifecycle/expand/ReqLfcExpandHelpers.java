/*
 * Looks up the small icon URL for a business object type and caches it per type in a static map
 * that every caller shares.
 */
package com.lanvebex.requirements.lifecycle.expand;

import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.ENOResourcesServices;
import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;

class ReqLfcExpandHelpers {
    
    /**
     * The cache is per type, so the first pid seen for a type decides its URL, including an empty
     * result. The static map is synchronized, as concurrent expands share it.
     */
    public static String findIconUrl(final Context context, String pid, String type) {
        final String cachedUrl = typeToIconURL.get(type);
        if(Objects.nonNull(cachedUrl))
            return cachedUrl;
        
        String iconUrl = "";

        final Map<String,ObjectWrapperAbstract> objectsPerId = new HashMap<>();
        // The icon service gets a single object, keyed by the pid, that wraps only the type.
        objectsPerId.put(pid, new TypeIcon(type));

        final Map<String, Icon> nativeIcons = ENOResourcesServices.getIcons(context, objectsPerId, ENONavUtils.ElementType.BUSINESSOBJECT, ENOResourcesServices.IconSizeBase.SMALL);
        
        // The returned map is keyed by the same pid that was put into objectsPerId, so a null here
        // means no icon was returned.
        final Icon nativeIcon = nativeIcons.get(pid);
        if(Objects.nonNull(nativeIcon) )
            iconUrl = nativeIcon.getSmall();
        
        typeToIconURL.put(type, iconUrl);
        return iconUrl;
    }
    
    /**
     * Gives the icon service a wrapper that carries only the type passed to the super constructor,
     * and every attribute request returns an empty list.
     */
    private static class TypeIcon extends ObjectWrapperAbstract {

        TypeIcon(String type) {
            super(type);
        }

        @Override
        public List<String> getAttribute(String attributeName) {
            return new ArrayList<>();
        }
    };

    private static Map<String,String> typeToIconURL = Collections.synchronizedMap(new HashMap<>());
}

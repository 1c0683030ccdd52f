// Stand-in for the platform's subscriptions (com.matrixone.apps.common.util.SubscriptionUtil).
package com.matrixone.apps.common.util;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.StringList;

public class SubscriptionUtil {

    /** Subscribers ("user|...") of an event on an object; nothing here subscribes, so there are none. */
    public static StringList getSubscribersListByObject(Context context, String objectId, String event, boolean includeParents, String kind) throws FrameworkException {
        return new StringList();
    }
}

// Stand-in for the platform's icon description (com.lanvebex.basicServicesClasses.beans.Icon).
package com.lanvebex.basicServicesClasses.beans;

/** The icon paths of one type, relative to the server's public URL. */
public class Icon {

    private final String small;
    private final String large;

    public Icon(String small, String large) {
        this.small = small;
        this.large = large;
    }

    public String getSmall() {
        return small;
    }

    public String getSmallUrl(String publicUrl) {
        return publicUrl + small;
    }

    public String getLargeUrl(String publicUrl) {
        return publicUrl + large;
    }
}

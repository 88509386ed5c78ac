/*
 * Read-only pair of a version string and the URL to fetch an upgrade from.
 */
package com.lanbedex.zww360.bean;

public class VersionBean {

    private String version;
    private String upgradeUrl;

    public String getVersion() {
        return version;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }
}

package com.veldevel.backup.core.template;

/**
 * Both checks compare against the version string that getObVersion reports.
 */
public interface ObVersionComparator {

    /**
    * @return server version
    */
    String getObVersion();

    /**
    * @return check server version before {@code version}
    */
    boolean versionBefore(String version);

    /**
    * @return check server version after {@code version}
    */
    boolean versionAfter(String version);
}

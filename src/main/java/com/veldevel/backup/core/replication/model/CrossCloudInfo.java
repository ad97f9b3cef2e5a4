package com.veldevel.backup.core.replication.model;

import lombok.Data;
import lombok.ToString;

/**
 * Lombok generates accessors, equals and hashCode over both fields.
 */
@Data
@ToString
public class CrossCloudInfo {

    /** target cloud name **/
    private String targetCloudName;

    /** target cloud location **/
    private String targetCloudLocation;
}

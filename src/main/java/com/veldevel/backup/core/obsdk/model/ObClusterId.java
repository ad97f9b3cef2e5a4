/*
 * Lombok @Data bean holding a name and two identifiers, one String and one Long.
 */
package com.veldevel.backup.core.obsdk.model;

import lombok.Data;

@Data
public class ObClusterId {
    private String clusterId;
    /** clusterName */
    private String clusterName;
    /** 集群ID */
    private Long obClusterId;
}

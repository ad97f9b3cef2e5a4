package com.veldevel.backup.core.replication.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemoteBucket {

    private String location;

    private String bucketName;

    private String cloudName;

    private String cloudLocation;

    /**
     * The URI is built from bucketName alone; location and the cloud fields never change it.
     */
    public String getUri() {
        return "oss://" + this.bucketName;
    }
}

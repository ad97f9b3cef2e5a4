/*
 * Lombok-built holder of one named parameter value for a zone and server address.
 */
package com.veldevel.backup.core.obsdk.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ObParameter {
    String zone;
    String svrIp;
    /**
     * A boxed port, so it can be null.
     */
    Integer svrPort;
    String name;
    String value;
}

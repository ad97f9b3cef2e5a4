package com.veldevel.backup.core.obsdk.option;

import com.veldevel.backup.core.enums.NodeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

/**
 * Change of one zone's region or idc: the dimension to change, the zone and the new value.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ZoneInfoModifyOption {
    private NodeType dimension;
    private String zone;
    private String value;

    /**
     * The zone and the value must not be blank.
     */
    public void valid() {
        Validate.notBlank(zone, "zone is blank");
        Validate.notBlank(value, "value is blank");
    }
}

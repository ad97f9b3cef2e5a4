package com.veldevel.backup.core.obsdk.option;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

/**
 * Change of one attribute of an external storage dest: the dest path, the attribute and its values.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExternalStorageDestAttributeModifyOption {

    /**
     * Attributes of an external storage dest; the name is the key sent to the server.
     */
    public enum AttributeType {
        ACCESS_INFO
    }

    private String path;
    private AttributeType attributeType;
    private List<String> attributeValues;

    /**
     * The path must not be blank, the attribute must be given and have at least one value.
     */
    public void valid() {
        Validate.notBlank(path, "path is blank");
        Validate.notNull(attributeType, "attribute type is null");
        Validate.notEmpty(attributeValues, "attribute values are empty");
    }
}

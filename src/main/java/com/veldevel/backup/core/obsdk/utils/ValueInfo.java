package com.veldevel.backup.core.obsdk.utils;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One condition of a where clause: column name, the kind of value (String, List or another type
 * written as is), the values as text, and the operator.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValueInfo {

    private String name;

    private Class<?> classType;

    private List<String> stringValueList;

    private String operator;
}

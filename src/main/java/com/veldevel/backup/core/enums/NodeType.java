/*
 * Three node levels, declared in the order region, IDC, zone, and the ordinals follow that order.
 */
package com.veldevel.backup.core.enums;

public enum NodeType {
    /**
     * 节点层级
     */
    REGION,
    IDC,
    ZONE;
}

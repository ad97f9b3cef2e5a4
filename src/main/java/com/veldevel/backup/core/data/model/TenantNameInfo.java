/*
 * Keeps tenant name records, each tying a tenant name to a tenant id and a creation time in epoch
 * microseconds. find scans the list for one id. convert2Map groups the records by id with the
 * newest first. adjust uses that grouping to reduce each id to a single record. The list passed to
 * the constructor is stored as given, not copied.
 */
package com.veldevel.backup.core.data.model;

import com.veldevel.backup.core.utils.TimeUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

@EqualsAndHashCode
@ToString
public final class TenantNameInfo {
    @Getter
    private final List<TenantNameInfoItem> tenantNameInfoItemList;

    public static TenantNameInfo empty() {
        return new TenantNameInfo(Collections.emptyList());
    }

    /**
     * Scans in list order and returns the first item whose id equals the argument, or null if none
     * matches. A null argument also gives null, because item ids are never null.
     */
    public TenantNameInfoItem find(Long obTenantId) {
        for (var item : tenantNameInfoItemList) {
            if (Objects.equals(item.obTenantId, obTenantId)) {
                return item;
            }
        }
        return null;
    }

    public Map<Long, List<TenantNameInfoItem>> convert2Map() {
        return tenantNameInfoItemList.stream().collect(Collectors.groupingBy(
                TenantNameInfoItem::getObTenantId,
                Collectors.mapping(Function.identity(),
                        Collectors.collectingAndThen(Collectors.toList(), list -> {
                            // Reversing the ascending comparator puts the largest
                            // createTimeEpochUs at index 0, and adjust relies on that order.
                            list.sort(Comparator.comparing(TenantNameInfoItem::getCreateTimeEpochUs).reversed());
                            return list;
                        }))));
    }

    public TenantNameInfo adjust() {
        var tenantNameInfoMap = convert2Map();
        List<TenantNameInfoItem> tenantNameInfoList = new ArrayList<>();
        for (var entry : tenantNameInfoMap.entrySet()) {
            var itemList = entry.getValue();
            if (CollectionUtils.isNotEmpty(itemList)) {
                // Takes the name from the newest record and the time from the oldest. For example,
                // records (a, 1, 100) and (b, 1, 200) sort to [b, a] and yield (b, 1, 100). The
                // output order follows the grouping map's iteration order, not the input order.
                var tenantNameInfoItem = new TenantNameInfoItem(itemList.get(0).tenantName, entry.getKey(),
                        itemList.get(itemList.size()-1).createTimeEpochUs);
                tenantNameInfoList.add(tenantNameInfoItem);
            }
        }
        return new TenantNameInfo(tenantNameInfoList);
    }

    public TenantNameInfo(List<TenantNameInfoItem> tenantNameInfoItemList) {
        this.tenantNameInfoItemList = tenantNameInfoItemList;
    }

    @EqualsAndHashCode
    @ToString
    public static final class TenantNameInfoItem {
        @NonNull
        @Getter
        private final String tenantName;

        @NonNull
        @Getter
        private final Long obTenantId;

        @NonNull
        @Getter
        private final Long createTimeEpochUs;

        public Instant getCreateTime() {
            return TimeUtils.usToInstant(createTimeEpochUs);
        }

        public TenantNameInfoItem(@NonNull String tenantName, @NonNull Long obTenantId,
                                  @NonNull Long createTimeEpochUs) {
            this.tenantName = tenantName;
            this.obTenantId = obTenantId;
            this.createTimeEpochUs = createTimeEpochUs;
        }
    }
}

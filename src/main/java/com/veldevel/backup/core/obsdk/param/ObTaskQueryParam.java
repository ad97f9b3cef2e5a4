package com.veldevel.backup.core.obsdk.param;

import com.veldevel.backup.core.model.page.Pageable;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Conditions common to task queries: statuses, a start time range and a page. Null or empty
 * conditions are left out.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class ObTaskQueryParam {
    private List<String> statusList;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private Pageable pageable;
}

package com.veldevel.backup.core.model.page;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a query: the zero-based page number and the page size. A size of zero or less
 * means no paging.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Pageable {

    private int pageNumber;

    private int pageSize;

    public boolean isPaged() {
        return pageSize > 0;
    }
}

/*
 * Builder-made wrapper whose backup() returns the BackupAccessor given to its builder.
 */
package com.veldevel.backup.core.obsdk.accessor;

import lombok.Builder;

@Builder
public class BackupObAccessor {

    private BackupAccessor backupAccessor;

    public BackupAccessor backup() {
        return this.backupAccessor;
    }
}

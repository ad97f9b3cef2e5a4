/*
 * Holds one data backup job record for a tenant, with Lombok generating accessors, builder and
 * constructors. Only the backup destination getter is written by hand, so callers always get the
 * destination without any query part.
 */
package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObDataSecondaryBackupTask {

    private long jobId;

    private long clusterId;

    private long tenantId;

    private long backupSetId;

    private String type;

    private String backupType;

    private String tenantName;

    private String status;

	/**
	 * Kept out of toString, so logged objects do not print the destination.
	 */
	@ToString.Exclude
	private String backupDest;

	private Timestamp startTime;

	private Timestamp completionTime;
    
    /**
     * 返回 只返回?之前的字符串值
     * @return
     */
	public String getBackupDest() {
		// For example, "a/b?x=1" yields "a/b"; null, or a value with no '?', is returned
		// unchanged.
		if (StringUtils.contains(backupDest, "?")) {
			return StringUtils.substringBefore(backupDest, "?");
		}
		return backupDest;
	}

}

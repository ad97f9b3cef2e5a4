/*
 * Builds the result of a physical backup file check from a list of dumped name/value records,
 * keeping the trimmed uri and whether the file exists; Lombok's @Data supplies the accessors.
 */
package com.veldevel.backup.core.data.model;

import java.util.List;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class PhysicalBackupFileCheckInfo {

    private static final Logger log = LoggerFactory.getLogger(PhysicalBackupFileCheckInfo.class);

    private String uri;

    private boolean isExist;

    public PhysicalBackupFileCheckInfo(List<DumpedInfoFile.Record> records) {
        // When a name occurs more than once, the last record wins; if a name is absent, uri stays
        // null and isExist stays false.
        records.forEach(
            record -> {
                if (record.hasName("uri")) {
                    log.info("{}={}.", "uri", record.asSimple().getValue().trim());
                    this.uri = record.asSimple().getValue().trim();
                } else if (record.hasName("is_exist")) {
                    log.info("{}={}.", "is_exist", record.asSimple().getValue());
                    // parseBoolean yields true only for "true" in any letter case; any other text
                    // gives false.
                    this.isExist = Boolean.parseBoolean(record.asSimple().getValue().trim());
                }
            }
        );
    }

}

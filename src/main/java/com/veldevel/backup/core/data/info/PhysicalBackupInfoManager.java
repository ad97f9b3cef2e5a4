/*
 * Reads backup metadata files laid out as cluster name / cluster id / incarnation_1 / tenant id,
 * and turns them into data backup versions, log backup intervals, tenant name history and a tenant
 * id to name map. Each public reader checks that its file exists through the file manager, fetches
 * its text through the dumper, parses it with PhysicalBackupFileParser, and maps the parsed
 * records. A missing or empty file yields an empty result rather than an exception. Data backup
 * reads add a backup level looked up by snapshot version, keep only successful versions that are
 * not mark-deleted, and may drop versions whose set name is absent from a tenant data directory
 * listing.
 */
package com.veldevel.backup.core.data.info;

import com.veldevel.backup.core.data.file.IBackupFileDumper;
import com.veldevel.backup.core.data.file.IBackupFileManager;
import com.veldevel.backup.core.data.file.PhysicalBackupFileParser;
import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.backup.core.data.model.DumpedInfoFile;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.data.model.TenantNameInfo;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Physical-layout implementation of the abstract info manager; besides its two injected
 * collaborators it keeps no state, so calls do not depend on each other's order.
 */
public class PhysicalBackupInfoManager extends AbstractBackupInfoManager {

    private static final Logger log = LoggerFactory.getLogger(PhysicalBackupInfoManager.class);

    /**
     * File names that live directly in the cluster directory returned by getClusterPath.
     */
    private static final String TENANT_INFO_FILE_NAME = "tenant_info";

    private static final String TENANT_NAME_INFO_FILE_NAME = "tenant_name_info";

    private static final String CLUSTER_DATA_BACKUP_INFO_FILE_NAME = "cluster_data_backup_info";

    private static final String CLUSTER_BACKUP_SET_FILE_INFO_FILE_NAME = "cluster_backup_set_file_info";

    /**
     * Lives under the tenant "data" directory, next to the backup_set_* entries.
     */
    private static final String TENANT_DATA_BACKUP_INFO_FILE_NAME = "tenant_data_backup_info";

    /**
     * Lives under the tenant "clog" directory.
     */
    private static final String TENANT_CLOG_BACKUP_INFO_FILE_NAME = "tenant_clog_backup_info";

    /**
     * Supplies the full text of one backup file; every reader parses what it returns.
     */
    private final IBackupFileDumper backupFileDumper;

    /**
     * Used for existence checks before each dump and for listing tenant data directories.
     */
    private final IBackupFileManager backupFileManager;

    public PhysicalBackupInfoManager(IBackupFileDumper backupFileDumper, IBackupFileManager backupFileManager) {
        this.backupFileDumper = backupFileDumper;
        this.backupFileManager = backupFileManager;
    }

    /**
     * Builds a relative path with a fixed incarnation segment, e.g. ("c1", 5) gives
     * c1/5/incarnation_1; a null id becomes the segment "null" through String.valueOf.
     */
    public Path getClusterPath(String clusterName, Long obClusterId) {
        return Paths.get(clusterName, String.valueOf(obClusterId), "incarnation_1");
    }

    /**
     * E.g. ("c1", 5, 1001) gives c1/5/incarnation_1/1001.
     */
    public Path getTenantPath(String clusterName, Long obClusterId, Long obTenantId) {
        return getClusterPath(clusterName, obClusterId).resolve(String.valueOf(obTenantId));
    }

    public Path getClusterDataBackupInfoPath(String clusterName, Long obClusterId) {
        return getClusterPath(clusterName, obClusterId).resolve(CLUSTER_DATA_BACKUP_INFO_FILE_NAME);
    }

    public Path getClusterBackupSetFileInfoPath(String clusterName, Long obClusterId) {
        return getClusterPath(clusterName, obClusterId).resolve(CLUSTER_BACKUP_SET_FILE_INFO_FILE_NAME);
    }

    public Path getClusterTenantInfoPath(String clusterName, Long obClusterId) {
        return getClusterPath(clusterName, obClusterId).resolve(TENANT_INFO_FILE_NAME);
    }

    public Path getClusterTenantNameInfoPath(String clusterName, Long obClusterId) {
        return getClusterPath(clusterName, obClusterId).resolve(TENANT_NAME_INFO_FILE_NAME);
    }

    /**
     * Directory whose listing is used to confirm that backup sets are present.
     */
    public Path getTenantDataBackupPath(String clusterName, Long obClusterId, Long obTenantId) {
        return getTenantPath(clusterName, obClusterId, obTenantId).resolve("data");
    }

    public Path getTenantDataBackupInfoPath(String clusterName, Long obClusterId, Long obTenantId) {
        return getTenantPath(clusterName, obClusterId, obTenantId).resolve("data").resolve(TENANT_DATA_BACKUP_INFO_FILE_NAME);
    }

    /**
     * Short set directory name, e.g. set 3 gives backup_set_3.
     */
    public Path getTenantDataSetPath(String clusterName, Long obClusterId, Long obTenantId, Long dataSetId) {
        return getTenantPath(clusterName, obClusterId, obTenantId).resolve("data").resolve(String.format("backup_set_%d", dataSetId));
    }

    /**
     * Full set directory name joining id, mode value and date with underscores; checkDataSetExist
     * rebuilds the same string, so both must change together.
     */
    public Path getTenantDataSetPath(String clusterName, Long obClusterId, Long obTenantId, 
        Long dataSetId, DataBackupMode mode, String date) {
        return getTenantPath(clusterName, obClusterId, obTenantId)
            .resolve("data").resolve(String.format("backup_set_%d_%s_%s", dataSetId, mode.getValue(), date));
    }

    public Path getTenantClogBackupInfoPath(String clusterName, Long obClusterId, Long obTenantId) {
        return getTenantPath(clusterName, obClusterId, obTenantId).resolve("clog").resolve(TENANT_CLOG_BACKUP_INFO_FILE_NAME);
    }

    /**
     * A set counts as present when any listed file name contains the full set name, or the plain
     * set name with no further digit after it, so set 3 is not found in backup_set_30.
     */
    private boolean checkDataSetExist(List<String> backupFileList, Long dataSetId, 
        DataBackupMode mode, String date) {
        String backupSetSimple = String.format("backup_set_%d", dataSetId);
        // Same full set name as the path builder above.
        String backupSetWhole = String.format("backup_set_%d_%s_%s", dataSetId, mode.getValue(), date);
        // matches must cover the whole file name, hence the leading ".*"; e.g. for set 3,
        // "x/backup_set_3_y" passes because "_" is a non-digit, while "backup_set_30" fails since
        // "0" is a digit. An empty list gives false.
        return backupFileList.stream().anyMatch(file -> file.contains(backupSetWhole) || file.matches(".*" + backupSetSimple + "(\\D.*)?"));
    }

    /**
     * True as soon as any tenant listing holds the set; an empty map gives false, so callers drop
     * every version when no tenant is known.
     */
    private boolean checkClusterDataSetExist(Map<String, List<String>> tenantBackupFileListMap,
        Long dataSetId, DataBackupMode mode, String date) {
        for (List<String> backupFileList: tenantBackupFileListMap.values()) {
            if (checkDataSetExist(backupFileList, dataSetId, mode, date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes one listing call per tenant; keys are the tenant id strings from tenant_info, and a
     * non-numeric id makes Long.valueOf throw NumberFormatException, which propagates to the
     * caller.
     */
    private Map<String, List<String>> getTenantBackupFileListMap(String clusterName, 
        Long obClusterId, List<String> obTenantIdList, BackupStorageConnectInfo connectInfo) {
        Map<String, List<String>> result = new HashMap<>();
        for (String obTenantId: obTenantIdList) {
            result.put(obTenantId, getTenantBackupFileList(clusterName, obClusterId, Long.valueOf(obTenantId), connectInfo));
        }
        return result;
    }

    private List<String> getTenantBackupFileList(String clusterName, 
        Long obClusterId, Long obTenantId, BackupStorageConnectInfo connectInfo) {
        List<String> backupFileList = new ArrayList<>();
        // A listing failure is logged and swallowed, leaving the empty list, so every version
        // checked against this tenant is then treated as missing.
        try {
            backupFileList = backupFileManager.getFileList(connectInfo, getTenantDataBackupPath(clusterName, obClusterId, obTenantId), false);
        } catch (Exception ex) {
            log.error("list data backup file error!", ex);
        }
        log.info("get data backup file list={}, cluster={}, tenant={}", backupFileList, clusterName, obTenantId);
        return backupFileList;
    }

    private Map<String, String> getBackupSetLevelMap(String clusterName, Long obClusterId, BackupStorageConnectInfo connectInfo)
        throws Exception {
        // 如果文件cluster_backup_set_file_info不存在，直接返回空map
        Path backupSetPath = getClusterBackupSetFileInfoPath(clusterName, obClusterId);
        Map<String, String> backupSetMap;
        if (backupFileManager.fileNotExists(connectInfo, backupSetPath)) {
            backupSetMap = Collections.emptyMap();
        } else {
            // Every plain record must carry snapshot_version; a missing backup_level becomes "0".
            // Collectors.toMap throws IllegalStateException if two records share a
            // snapshot_version.
            DumpedInfoFile backupSetFile =
                PhysicalBackupFileParser.fromString(backupFileDumper.dumpBackupFile(connectInfo, backupSetPath)).parse();
            // 解析全局备份集信息，得到snapshot_version->backup_level
            backupSetMap =
                backupSetFile.getPlainRecords().stream()
                    .map(DumpedInfoFile.Record::asCompound)
                    .map(DumpedInfoFile.CompoundRecord::getValue)
                    .collect(Collectors.toMap(t -> t.get("snapshot_version"),
                        t -> t.getOrDefault("backup_level", "0")));
        }
        return backupSetMap;
    }

    /**
     * Cluster-wide read: parses cluster_data_backup_info, then loads the level map, the tenant
     * list and one listing per tenant before filtering. Unlike the tenant variant, the
     * set-existence check here always runs and passes if any tenant's data directory holds the
     * set.
     */
    @Override
    public List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId, BackupStorageConnectInfo connectInfo)
        throws Exception {
        Path path = getClusterDataBackupInfoPath(clusterName, obClusterId);
        if (backupFileManager.fileNotExists(connectInfo, path)) {
            log.warn("cannot get data backup info, no such file={}", path);
            return Collections.emptyList();
        }
        String content = backupFileDumper.dumpBackupFile(connectInfo, path);
        // A file that exists but dumps to empty text is treated like a missing file.
        if (StringUtils.isEmpty(content)) {
            log.warn("cannot get data backup infos, dump backup file {} empty.", path);
            return Collections.emptyList();
        }
        PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);
        DumpedInfoFile dumpedInfoFile = parser.parse();
                // 从文件中读取备份集和备份层级的映射关系
        Map<String, String> backupSetLevelMap = getBackupSetLevelMap(clusterName, obClusterId, connectInfo);

        // If tenant_info is missing or empty this map is empty, and the last filter below then
        // drops every version.
        Map<String, String> tenantIdNameMap = getTenantIdNameMap(clusterName, obClusterId, connectInfo);
        Map<String, List<String>> tenantBackupFileListMap = getTenantBackupFileListMap(clusterName, obClusterId, new ArrayList<>(tenantIdNameMap.keySet()), connectInfo);

        // The stream is lazy, so each record map gets backup_level put into it before
        // DataBackupVersionInfo is built from that same map; e.g. a record whose
        // backup_snapshot_version is absent from the level map is built with level "0". Only
        // result 0 and not mark-deleted versions reach the set check.
        return dumpedInfoFile.getPlainRecords().stream().map(DumpedInfoFile.Record::asCompound)
            .map(DumpedInfoFile.CompoundRecord::getValue)
            .peek(record ->
                record.put("backup_level",
                    backupSetLevelMap.getOrDefault(record.get("backup_snapshot_version"), "0"))
            )
            .map(DataBackupVersionInfo::new)
            .filter(dataBackupVersionInfo -> 0 == dataBackupVersionInfo.getBackupResult()
                && !dataBackupVersionInfo.isMarkDeleted())
            .filter(dataBackupVersionInfo -> checkClusterDataSetExist(tenantBackupFileListMap, 
                dataBackupVersionInfo.getBackupSetId(), 
                dataBackupVersionInfo.getDataBackupMode(), 
                dataBackupVersionInfo.getDate()))
            .collect(Collectors.toList());
    }

    @Override
    public List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId, String tenantId, Long obTenantId, BackupStorageConnectInfo connectInfo)
        throws Exception {
        // The tenantId string plays no part in this lookup; only the numeric obTenantId picks the
        // file.
        if (obTenantId == null) { // 未指定租户ID时读取集群层面的info
            return getDataBackupInfo(clusterName, obClusterId, connectInfo);
        }
        Path path = getTenantDataBackupInfoPath(clusterName, obClusterId, obTenantId);
        if (backupFileManager.fileNotExists(connectInfo, path)) {
            log.warn("cannot get data backup info, no such file={}", path);
            return Collections.emptyList();
        }
        String content = backupFileDumper.dumpBackupFile(connectInfo, path);
        if (StringUtils.isEmpty(content)) {
            log.warn("cannot get data backup infos, dump backup file {} empty.", path);
            return Collections.emptyList();
        }
        PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);
        DumpedInfoFile dumpedInfoFile = parser.parse();
        // 从cluster_backup_set_file_info读取文件中读取备份集和备份层级的映射关系
        Map<String, String> backupSetLevelMap = getBackupSetLevelMap(clusterName, obClusterId, connectInfo);

        List<DataBackupVersionInfo> dataBackupVersionInfoList = dumpedInfoFile.getPlainRecords().stream()
            .map(DumpedInfoFile.Record::asCompound)
            .map(DumpedInfoFile.CompoundRecord::getValue)
            .peek(record ->
                record.put("backup_level",
                    backupSetLevelMap.getOrDefault(record.get("backup_snapshot_version"), "0"))
            )
            .map(DataBackupVersionInfo::new)
            .filter(dataBackupVersionInfo -> 0 == dataBackupVersionInfo.getBackupResult()
                && !dataBackupVersionInfo.isMarkDeleted())
            .collect(Collectors.toList());
        // The set check here is optional and looks only at this tenant's data directory; with the
        // flag off, versions are returned without any listing call.
        if (connectInfo.isNeedCheckSet()) {
            List<String> backupFileList = getTenantBackupFileList(clusterName, obClusterId, obTenantId, connectInfo);
            dataBackupVersionInfoList = dataBackupVersionInfoList.stream()
                .filter(
                    (dataBackupVersionInfo) -> this.checkDataSetExist(backupFileList, 
                        dataBackupVersionInfo.getBackupSetId(), 
                        dataBackupVersionInfo.getDataBackupMode(),
                        dataBackupVersionInfo.getDate())
                ).collect(Collectors.toList());
        }
        return dataBackupVersionInfoList;
    }

    /**
     * Builds log backup coverage from a tenant's clog info file: each record that is not
     * mark-deleted adds one interval for its round, from start_ts to checkpoint_ts. A missing or
     * empty file yields an empty LogBackupVersionListInfo rather than null.
     */
    @Override
    public LogBackupVersionListInfo getLogBackupInfo(String clusterName, Long obClusterId, Long obTenantId, BackupStorageConnectInfo connectInfo)
        throws Exception {
        Path path = getTenantClogBackupInfoPath(clusterName, obClusterId, obTenantId);
        if (backupFileManager.fileNotExists(connectInfo, path)) {
            log.warn("cannot get log backup infos, no such file={}", path);
            return new LogBackupVersionListInfo();
        }
        String content = backupFileDumper.dumpBackupFile(connectInfo, path);
        if (StringUtils.isEmpty(content)) {
            log.warn("cannot get log backup infos, dump backup file {} empty.", path);
            return new LogBackupVersionListInfo();
        }
        PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);
        DumpedInfoFile dumpedInfoFile = parser.parse();

        LogBackupVersionListInfo logBackupVersionListInfo = new LogBackupVersionListInfo();
        dumpedInfoFile.getPlainRecords().stream()
            .map(DumpedInfoFile.Record::asCompound)
            .map(DumpedInfoFile.CompoundRecord::getValue)
            // is_mark_deleted为true的表示逻辑删除的日志备份
            .filter(map -> !map.getBooleanOrFalse("is_mark_deleted"))
            .forEach(map -> {
                Long round = map.nullSafeGetLong("round");
                Long startTime = map.nullSafeGetLong("start_ts");
                Long endTime = map.nullSafeGetLong("checkpoint_ts");
                // Intervals are added in file record order; the dedicated list type collects them.
                logBackupVersionListInfo.addPhysicalMicroInterval(round, startTime, endTime);
            });
        return logBackupVersionListInfo;
    }
   
    /**
     * Walks a section's simple records in order, holding the latest tenant_name and tenant_id
     * seen; each timestamp record emits one item with those values. So name and id must come
     * before their timestamp: a timestamp seen first gets nulls, and values carry over to later
     * items until replaced. E.g. tenant_name=a, tenant_id=1001, timestamp=T gives item (a, 1001,
     * T).
     */
    private List<TenantNameInfo.TenantNameInfoItem> parseTenantNameInfoListFromSection(DumpedInfoFile.Section section) {
        List<TenantNameInfo.TenantNameInfoItem> result = new ArrayList<>();
        String tenantName = null;
        Long obTenantId = null;
        for(DumpedInfoFile.Record record : section.getRecords()) {
            DumpedInfoFile.SimpleRecord simpleRecord = record.asSimple();
            if (simpleRecord.hasName("tenant_name")) {
                tenantName = simpleRecord.nullSafeGetValue();
            }
            if (simpleRecord.hasName("tenant_id")) {
                obTenantId = simpleRecord.nullSafeGetLongValue();
            }
            if (simpleRecord.hasName("timestamp")) {
                Long createTimeEpochUs = simpleRecord.nullSafeGetLongValue();
                TenantNameInfo.TenantNameInfoItem item = new TenantNameInfo.TenantNameInfoItem(tenantName, obTenantId, createTimeEpochUs);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Tenant name history from tenant_name_info; a missing or empty file yields
     * TenantNameInfo.empty().
     */
    @Override
    public TenantNameInfo getTenantNameInfo(String clusterName, Long obClusterId, BackupStorageConnectInfo connectInfo)
        throws Exception {
        Path path = getClusterTenantNameInfoPath(clusterName, obClusterId);
        if (backupFileManager.fileNotExists(connectInfo, path)) {
            log.warn("cannot get tenant name info, no such file={}", path);
            return TenantNameInfo.empty();
        }
        String content = backupFileDumper.dumpBackupFile(connectInfo, path);
        if (StringUtils.isEmpty(content)) {
            log.warn("cannot get tenant name info, dump backup file {} empty.", path);
            return TenantNameInfo.empty();
        }
        PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);
        DumpedInfoFile dumpedInfoFile = parser.parse();
        // Only sections whose name starts with "tenant name info" are read (StringUtils.startsWith
        // gives false for a null name); items from all matching sections are flattened in section
        // order.
        List<TenantNameInfo.TenantNameInfoItem> tenantNameInfoItemList = dumpedInfoFile.getSections().stream()
                .filter(section -> StringUtils.startsWith(section.getName(), "tenant name info"))
                .map(this::parseTenantNameInfoListFromSection)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        return new TenantNameInfo(tenantNameInfoItemList);
    }

    /**
     * Maps tenant id to tenant name from tenant_info, with ids kept as strings; the cluster data
     * read later converts each key with Long.valueOf to list that tenant's data directory.
     */
    @Override
    public Map<String, String> getTenantIdNameMap(String clusterName, Long obClusterId, BackupStorageConnectInfo connectInfo)
        throws Exception {
        Path path = getClusterTenantInfoPath(clusterName, obClusterId);
        if (backupFileManager.fileNotExists(connectInfo, path)) {
            log.warn("cannot get tenant id name map, no such file={}", path);
            return Collections.emptyMap();
        }
        String content = backupFileDumper.dumpBackupFile(connectInfo, path);
        if (StringUtils.isEmpty(content)) {
            log.warn("cannot get tenant id name map, dump backup file {} empty.", path);
            return Collections.emptyMap();
        }
        PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);
        DumpedInfoFile dumpedInfoFile = parser.parse();

        // Collectors.toMap throws IllegalStateException if the file lists the same tenant_id
        // twice, and the result is a HashMap with no defined key order.
        return dumpedInfoFile.getPlainRecords().stream()
            .map(DumpedInfoFile.Record::asCompound)
            .map(DumpedInfoFile.CompoundRecord::getValue)
            .collect(Collectors.toMap(
                map -> map.nullSafeGet("tenant_id"),
                map -> map.nullSafeGet("tenant_name")
            ));
    }
}

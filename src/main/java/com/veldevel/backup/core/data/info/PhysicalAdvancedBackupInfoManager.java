/*
 * Reads backup metadata laid out as clusterName/clusterId/incarnation/tenantId, with data and clog
 * paths under each tenant. The path helpers build those locations. The read methods check
 * existence through backupFileManager, fetch text through backupFileDumper, parse it with
 * PhysicalBackupFileParser into DumpedInfoFile records, and map those records into version,
 * archive-round or tenant-name models. Tenant discovery lists the cluster path, keeps only numeric
 * last segments, then reads each tenant's format file. Missing or empty files give a warning and
 * an empty result, except in getTenantFormatInfo, which throws.
 */
package com.veldevel.backup.core.data.info;

import com.veldevel.backup.core.data.file.IBackupFileDumper;
import com.veldevel.backup.core.data.file.IBackupFileManager;
import com.veldevel.backup.core.data.file.PhysicalBackupFileParser;
import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.backup.core.data.model.DumpedInfoFile;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.data.model.TenantArchiveRoundInfo;
import com.veldevel.backup.core.data.model.TenantBackupFormatInfo;
import com.veldevel.backup.core.data.model.TenantBackupSetInfo;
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
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 备份系统版本4.x以上的版本元数据解析
 */
public class PhysicalAdvancedBackupInfoManager extends AbstractBackupInfoManager {

  private static final Logger log = LoggerFactory.getLogger(PhysicalAdvancedBackupInfoManager.class);

  /**
   * backupFileDumper 负责备份文件读取
   * backupFileManager 负责备份文件遍历、查询
   */
  private final IBackupFileDumper backupFileDumper;

  private final IBackupFileManager backupFileManager;

  /**
   * This is the third path segment under clusterName/clusterId for every path this class builds.
   * The two-argument constructor keeps this default and the three-argument one replaces it.
   */
  private String incarnation = "tenant_incarnation_1";

  public PhysicalAdvancedBackupInfoManager(
      IBackupFileDumper backupFileDumper, IBackupFileManager backupFileManager) {
    this.backupFileDumper = backupFileDumper;
    this.backupFileManager = backupFileManager;
  }

  public PhysicalAdvancedBackupInfoManager(
      IBackupFileDumper backupFileDumper, IBackupFileManager backupFileManager, String incarnation) {
    this.backupFileDumper = backupFileDumper;
    this.backupFileManager = backupFileManager;
    this.incarnation = incarnation;
  }

  /**
   * ${cluster_name}/${cluster_id}/${incarnation}
   */
  public Path getClusterPath(String clusterName, Long obClusterId) {
    // Example: cluster "c1" with id 7 and the default incarnation gives the relative path
    // c1/7/tenant_incarnation_1.
    return Paths.get(clusterName, String.valueOf(obClusterId), incarnation);
  }

  /**
   * ${clusterPath}/${obTenantId}/
   */
  public Path getTenantPath(String clusterName, Long obClusterId, Long obTenantId) {
    return getClusterPath(clusterName, obClusterId).resolve(String.valueOf(obTenantId));
  }

  /**
   * ${clusterPath}/${obTenantId}/data
   */
  public Path getTenantDataPath(String clusterName, Long obClusterId, Long obTenantId) {
    return getTenantPath(clusterName, obClusterId, obTenantId).resolve("data");
  }

  /**
   * ${clusterPath}/${obTenantId}/clog
   */
  public Path getTenantClogPath(String clusterName, Long obClusterId, Long obTenantId) {
    return getTenantPath(clusterName, obClusterId, obTenantId).resolve("clog");
  }

  public Path getTenantBackupSetPath(String clusterName, Long obClusterId, Long obTenantId,
      Long backupSetId, DataBackupMode mode) {
    // Example: tenant 1002 with set 5 gives .../1002/data/backup_set_5_ followed by
    // mode.getValue(). checkDataSetExist builds the same name, so the two formats must stay in
    // step.
    return getTenantDataPath(clusterName, obClusterId, obTenantId)
        .resolve(String.format("backup_set_%d_%s", backupSetId, mode.getValue()));
  }

  /**
   * ${TenantDataPath}/format
   */
  public Path getTenantDataFormatPath(String clusterName, Long obClusterId, Long obTenantId) {
    return getTenantDataPath(clusterName, obClusterId, obTenantId).resolve("format");
  }

  /**
   * ${TenantDataPath}/format.obbak
   */
  public Path getTenantDataFormatOBBakPath(String clusterName, Long obClusterId, Long obTenantId) {
    return getTenantDataPath(clusterName, obClusterId, obTenantId).resolve("format.obbak");
  }

  /** 获取租户format文件完整路径，优先使用format.obbak文件，不存在时回退到format文件*/
  public Path getTenantDataFormatPath(BackupStorageConnectInfo connectInfo, String clusterName,
      Long obClusterId, Long obTenantId) {
    Path tenantDataFormatOBBakPath = getTenantDataFormatOBBakPath(clusterName, obClusterId, obTenantId);
    // format.obbak is tried first. Each probe is a storage call, so this costs up to two existence
    // checks per tenant.
    if (backupFileManager.fileExists(connectInfo, tenantDataFormatOBBakPath)) {
      return tenantDataFormatOBBakPath;
    }
    Path tenantDataFormatPath = getTenantDataFormatPath(clusterName, obClusterId, obTenantId);
    if (backupFileManager.fileExists(connectInfo, tenantDataFormatPath)) {
      return tenantDataFormatPath;
    }
    // Returns null when neither file exists, and both tenant-listing methods treat null as "skip
    // this tenant".
    return null;
  }

  /**
   * 检查备份集目录是否存在于备份文件列表中
   * */
  private boolean checkDataSetExist(List<String> backupFileList, Long dataSetId,
      DataBackupMode mode) {
    // Matching is by substring, so a listing entry holding the name anywhere, such as with a
    // parent prefix or a trailing slash, counts. Set 1 does not match backup_set_11_..., because
    // the underscore after the id is part of the pattern.
    String backupSet = String.format("backup_set_%d_%s", dataSetId, mode.getValue());
    return backupFileList.stream().anyMatch(file -> file.contains(backupSet));
  }

  @Override
  public List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId,
      BackupStorageConnectInfo connectInfo) throws Exception {

    // Tenants come from the format files under the cluster path, so a tenant without a readable
    // format file contributes no data versions.
    TenantNameInfo tenantNameInfo = getTenantNameInfo(clusterName, obClusterId, connectInfo);
    List<TenantNameInfo.TenantNameInfoItem> tenantNameInfoItemList = tenantNameInfo
        .getTenantNameInfoItemList();
    return tenantNameInfoItemList.stream()
        .map(item -> {
          try {
            return getDataBackupInfo(clusterName, obClusterId, item.getTenantName(), item.getObTenantId(),
                  connectInfo);
          } catch (Exception e) {
            // A per-tenant failure is logged and mapped to null, which the filter below drops, so
            // one bad tenant does not fail the whole listing.
            log.warn("parse tenant data backup info failed, tenantName={}, obTenantId={}", item.getTenantName(),
                  item.getObTenantId(), e);
            return null;
          }
      }).filter(Objects :: nonNull).flatMap(Collection :: stream).collect(Collectors.toList());
  }

  @Override
  public List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId,
      String tenantId, Long obTenantId, BackupStorageConnectInfo connectInfo) throws Exception {

    // A null tenant id switches to the all-tenants variant above, which lists the tenants and
    // calls back into this method with each tenant's id.
    if (obTenantId == null) {
      return getDataBackupInfo(clusterName, obClusterId, connectInfo);
    }
    Path tenantDataBackupPath = getTenantDataPath(clusterName, obClusterId, obTenantId);
    List<DataBackupVersionInfo> dataBackupVersionInfoList =
            getDataBackupInfo(tenantDataBackupPath, connectInfo);
    // Stamps the third argument onto every version; getDataAndLogBackupInfo passes the tenant name
    // in that position. On an empty result this loop does nothing.
    dataBackupVersionInfoList.forEach(version -> version.setTenantId(tenantId));
    return dataBackupVersionInfoList;
  }

  public List<DataBackupVersionInfo> getDataBackupInfo(Path tenantDataBackupPath,
      BackupStorageConnectInfo connectInfo) throws Exception {

    // Both early returns give Collections.emptyList(), which cannot be modified, so a caller that
    // needs to add entries must copy it first.
    if (backupFileManager.fileNotExists(connectInfo, tenantDataBackupPath)) {
      log.warn("cannot get tenant backup set infos, no such file={}", tenantDataBackupPath);
      return Collections.emptyList();
    }

    // The tenant data path itself is dumped, and its text is parsed below into backup set records.
    String content = backupFileDumper.dumpBackupFile(connectInfo, tenantDataBackupPath);
    if (StringUtils.isEmpty(content)) {
      log.warn(
          "cannot get tenant backup set infos, dump backup file {} empty.", tenantDataBackupPath);
      return Collections.emptyList();
    }

    // The non-recursive listing of the same path is used to confirm that each set's directory is
    // present.
    List<String> backupFileList =
        backupFileManager.getFileList(connectInfo, tenantDataBackupPath, false);
    log.info("get data backup file list={}", backupFileList);

    PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);
    DumpedInfoFile dumpedInfoFile = parser.parse();
    // Each record becomes a TenantBackupSetInfo and then a DataBackupVersionInfo. It is kept only
    // when it is not marked deleted and its backup_set_<id>_<mode> entry appears in the listing,
    // so a set whose directory is gone is hidden even if its record remains.
    return dumpedInfoFile.getPlainRecords()
        .stream()
        .map(DumpedInfoFile.Record::asCompound)
        .map(DumpedInfoFile.CompoundRecord::getValue)
        .map(TenantBackupSetInfo::new)
        .map(DataBackupVersionInfo::new)
        .filter(dataBackupVersionInfo -> !dataBackupVersionInfo.isMarkDeleted() &&
            checkDataSetExist(backupFileList, dataBackupVersionInfo.getBackupSetId(),
                dataBackupVersionInfo.getDataBackupMode()))
        .collect(Collectors.toList());
  }

  @Override
  public LogBackupVersionListInfo getLogBackupInfo(String clusterName, Long obClusterId,
      Long obTenantId, BackupStorageConnectInfo connectInfo) throws Exception {

    Path tenantClogBackupPath = getTenantClogPath(clusterName, obClusterId, obTenantId);
    return getLogBackupInfo(tenantClogBackupPath, connectInfo);
  }

  public LogBackupVersionListInfo getLogBackupInfo(
      Path tenantClogBackupPath, BackupStorageConnectInfo connectInfo) throws Exception {

    // Missing or empty clog content yields an empty LogBackupVersionListInfo rather than null, so
    // callers can use the result directly.
    if (backupFileManager.fileNotExists(connectInfo, tenantClogBackupPath)) {
      log.warn("cannot get archive round infos, no such file={}", tenantClogBackupPath);
      return new LogBackupVersionListInfo();
    }

    String content = backupFileDumper.dumpBackupFile(connectInfo, tenantClogBackupPath);
    if (StringUtils.isEmpty(content)) {
      log.warn(
          "cannot get archive round infos, dump backup file {} empty.", tenantClogBackupPath);
      return new LogBackupVersionListInfo();
    }

    PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);
    DumpedInfoFile dumpedInfoFile = parser.parse();
    LogBackupVersionListInfo logBackupVersionListInfo = new LogBackupVersionListInfo();
    // Deleted rounds are dropped before TenantArchiveRoundInfo is built from the map. Each
    // remaining round adds one interval under its round id, from its start SCN to its checkpoint
    // SCN. TimeUnit.NANOSECONDS.toNanos returns its argument unchanged, so the SCNs are passed
    // through as nanosecond values as they are.
    dumpedInfoFile.getPlainRecords().stream()
        .map(DumpedInfoFile.Record::asCompound)
        .map(DumpedInfoFile.CompoundRecord::getValue)
        .filter(map -> !map.getBooleanOrFalse("is_mark_deleted"))
        .map(TenantArchiveRoundInfo::new)
        .forEach(archive -> logBackupVersionListInfo.addPhysicalNanoInterval(
            archive.getRoundId(),
            TimeUnit.NANOSECONDS.toNanos(archive.getStartScn()),
            TimeUnit.NANOSECONDS.toNanos(archive.getCheckpointScn())));
    return logBackupVersionListInfo;
  }

  @Override
  public TenantNameInfo getTenantNameInfo(String clusterName, Long obClusterId,
      BackupStorageConnectInfo connectInfo) throws Exception {

    Path clusterPath = getClusterPath(clusterName, obClusterId);
    // Entries are listed non-recursively, and a trailing slash is stripped so that the tenant id
    // is the last segment.
    List<String> tenantList = backupFileManager.getFileList(connectInfo, clusterPath, false)
        .stream()
        .map(file -> StringUtils.removeEnd(file, "/"))
        .collect(Collectors.toList());
    List<TenantNameInfo.TenantNameInfoItem> tenantNameInfoItemList = new ArrayList<>();

    for (String tenant : tenantList) {
      // Example: ".../tenant_incarnation_1/1002/" becomes ".../1002" and yields "1002". An entry
      // with no slash yields an empty string, which isDigits rejects.
      String obTenantIdStr = StringUtils.substringAfterLast(tenant, "/");
      if (!NumberUtils.isDigits(obTenantIdStr)) {
        log.warn("cannot get tenant name info, invalid obTenantId={}", obTenantIdStr);
        continue;
      }

      // isDigits checks only that every character is a digit, so a value beyond Long.MAX_VALUE
      // still throws NumberFormatException here. That happens outside the try below and ends the
      // whole call.
      Long obTenantId = Long.parseLong(obTenantIdStr);
      Path tenantDataFormatPath =
          getTenantDataFormatPath(connectInfo, clusterName, obClusterId, obTenantId);

      if (tenantDataFormatPath == null) {
        log.warn(
            "cannot get tenant name info, can't find data format file.");
        continue;
      }

      String content = backupFileDumper.dumpBackupFile(connectInfo, tenantDataFormatPath);
      if (StringUtils.isEmpty(content)) {
        log.warn(
            "cannot get tenant name info, dump backup file {} empty.", tenantDataFormatPath);
        continue;
      }

      PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);

      try {
        DumpedInfoFile dumpedInfoFile = parser.parse();
        // Collectors.toMap throws IllegalStateException on a repeated record name. A missing
        // tenant_name, tenant_id or ts key makes get return null, so trim throws. Both cases land
        // in the catch and skip only this tenant.
        Map<String, String> simpleRecordMap = dumpedInfoFile.getPlainRecords()
            .stream()
            .map(DumpedInfoFile.Record::asSimple)
            .collect(Collectors.toMap(DumpedInfoFile.SimpleRecord::getName,
                DumpedInfoFile.SimpleRecord::getValue));
        // The tenant id stored here comes from the file's tenant_id record, not from the directory
        // name parsed above.
        TenantNameInfo.TenantNameInfoItem tenantNameInfoItem =
            new TenantNameInfo.TenantNameInfoItem(simpleRecordMap.get("tenant_name").trim(),
                Long.parseLong(simpleRecordMap.get("tenant_id").trim()),
                Long.parseLong(simpleRecordMap.get("ts").trim()));
        tenantNameInfoItemList.add(tenantNameInfoItem);
      } catch (Exception e) {
        log.warn("cannot get tenant name info, dumped {} failed.", tenantDataFormatPath, e);
      }
    }

    return new TenantNameInfo(tenantNameInfoItemList);
  }

  @Override
  public Map<String, String> getTenantIdNameMap(String clusterName, Long obClusterId,
      BackupStorageConnectInfo connectInfo) throws Exception {
    Path clusterPath = getClusterPath(clusterName, obClusterId);
    // Uses the same discovery and format-file reading as getTenantNameInfo, but needs only
    // tenant_id and tenant_name, so a file without ts still produces an entry.
    List<String> tenantList = backupFileManager.getFileList(connectInfo, clusterPath, false)
        .stream()
        .map(file -> StringUtils.removeEnd(file, "/"))
        .collect(Collectors.toList());
    Map<String, String> tenantIdNameMap = new HashMap<>();

    for (String tenant : tenantList) {
      String obTenantIdStr = StringUtils.substringAfterLast(tenant, "/");
      if (!NumberUtils.isDigits(obTenantIdStr)) {
        log.warn("cannot get tenant name id map, invalid obTenantId={}", obTenantIdStr);
        continue;
      }

      Long obTenantId = Long.parseLong(obTenantIdStr);
      Path tenantDataFormatPath =
          getTenantDataFormatPath(connectInfo, clusterName, obClusterId, obTenantId);
      if (tenantDataFormatPath == null) {
        log.warn(
            "cannot get tenant name info, can't find data format file.");
        continue;
      }

      String content = backupFileDumper.dumpBackupFile(connectInfo, tenantDataFormatPath);
      if (StringUtils.isEmpty(content)) {
        log.warn(
            "cannot get tenant name id map, dump backup file {} empty.", tenantDataFormatPath);
        continue;
      }

      PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);
      try {
        DumpedInfoFile dumpedInfoFile = parser.parse();
        Map<String, String> simpleRecordMap = dumpedInfoFile.getPlainRecords()
            .stream()
            .map(DumpedInfoFile.Record::asSimple)
            .collect(Collectors.toMap(DumpedInfoFile.SimpleRecord::getName,
                DumpedInfoFile.SimpleRecord::getValue));
        // Keys are the trimmed tenant_id text from the file. If two tenants' files give the same
        // id, only the one read later stays in the map.
        tenantIdNameMap.put(simpleRecordMap.get("tenant_id").trim(),
            simpleRecordMap.get("tenant_name").trim());
      } catch (Exception e) {
        log.warn("cannot get tenant name id map, dumped {} failed,", tenantDataFormatPath, e);
      }
    }
    return tenantIdNameMap;
  }

  public TenantBackupFormatInfo getTenantFormatInfo(Path tenantDataBackupPath,
      BackupStorageConnectInfo connectInfo) {
    // Only format.obbak directly under the given path is read, with no fallback to format, so the
    // path should be a tenant data path such as getTenantDataPath returns.
    Path tenantDataFormatPath = tenantDataBackupPath.resolve("format.obbak");
    if (!backupFileManager.fileExists(connectInfo, tenantDataFormatPath)) {
      // Unlike the tenant-listing methods, this method treats a missing or empty file as an error
      // and signals it with an unchecked exception.
      throw new RuntimeException(
          String.format("cannot get tenant format info, no such file=%s", tenantDataBackupPath));
    }
    String content = backupFileDumper.dumpBackupFile(connectInfo, tenantDataFormatPath);
    if (StringUtils.isEmpty(content)) {
      throw new RuntimeException(
          String.format("cannot get tenant format info, dump backup file %s empty.",
              tenantDataBackupPath));
    }

    PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);

    try {
      DumpedInfoFile dumpedInfoFile = parser.parse();
      Map<String, String> simpleRecordMap = dumpedInfoFile.getPlainRecords()
          .stream()
          .map(DumpedInfoFile.Record::asSimple)
          .collect(Collectors.toMap(DumpedInfoFile.SimpleRecord::getName,
              DumpedInfoFile.SimpleRecord::getValue));
      return new TenantBackupFormatInfo(Long.parseLong(simpleRecordMap.get("tenant_id").trim()),
          simpleRecordMap.get("tenant_name").trim(),
          Long.parseLong(simpleRecordMap.get("cluster_id").trim()),
          simpleRecordMap.get("cluster_name").trim());
    } catch (Exception e) {
      // The original exception is only logged here; the rethrown one carries just the message.
      log.warn("cannot get tenant name info, dumped {} failed.", tenantDataBackupPath, e);
      throw new RuntimeException(
          String.format("cannot get tenant name info, dumped %s failed.", tenantDataBackupPath));
    }
  }
}

/*
 * Reads fixture backup trees through the factory-built managers and checks which backup sets, log
 * intervals and tenants each layout yields. Each test builds its own storage descriptor, but
 * within a test that descriptor is shared, so a flag set on it by one call stays in force for the
 * calls after it. The factory is driven either by an overridden version check or, in one test, by
 * the layout it finds under a backup path.
 */
package com.veldevel.backup.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.backup.core.data.info.AbstractBackupInfoManagerFactory;
import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.backup.core.data.info.PhysicalAdvancedBackupInfoManager;
import com.veldevel.backup.core.data.info.PhysicalBackupInfoManager;
import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.data.model.TenantBackupVersionInfo;
import com.veldevel.backup.core.data.model.TenantNameInfo;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.stubs.LocalBackupFileManager;
import com.veldevel.backup.stubs.TextBackupFileDumper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Backup metadata read from storage through the factory, on the pre-4.x and the 4.x
 * layout kept under src/test/resources/backup.
 */
class BackupInfoManagerTest {

    private static final Instant DAY_1 = Instant.parse("2026-01-01T00:00:00Z");

    private static BackupStorageConnectInfo storage(String layout) throws Exception {
        return BackupStorageConnectInfo.nfs("file://" + Paths.get(BackupInfoManagerTest.class.getResource("/backup/" + layout).toURI()));
    }

    private static BackupInfoManager manager(boolean beforeV4) {
        // Overriding only the version check lets each test pick the pre-4.x or the 4.x manager
        // without a live server, while text dumping and file access go through the stubs.
        AbstractBackupInfoManagerFactory factory = new AbstractBackupInfoManagerFactory() {
            @Override
            public boolean isObVersionBeforeV4() {
                return beforeV4;
            }
        };
        return factory.getBackupInfoManagerByObVersion(new TextBackupFileDumper(), new LocalBackupFileManager(), "tenant_incarnation_1");
    }

    private static List<Long> setIds(List<DataBackupVersionInfo> infos) {
        return infos.stream().map(DataBackupVersionInfo::getBackupSetId).collect(Collectors.toList());
    }

    @Test
    void readsPre4xLayout() throws Exception {
        BackupStorageConnectInfo storage = storage("v3");
        BackupInfoManager manager = manager(true);
        assertInstanceOf(PhysicalBackupInfoManager.class, manager);

        // failed (3), marked deleted (4) and gone (5) sets are left out, though set 50 is kept
        List<DataBackupVersionInfo> cluster = manager.getDataBackupInfo("obc", 1L, storage);
        assertEquals(List.of(1L, 2L), setIds(cluster));
        // Set 1 is the level-0 base and set 2 the level-1 incremental taken on it.
        assertEquals(List.of(0, 1), cluster.stream().map(DataBackupVersionInfo::getBackupLevel).collect(Collectors.toList()));
        assertTrue(cluster.get(1).isIncrementalDataBackup());
        assertEquals(DAY_1.plusSeconds(3600), cluster.get(0).getRecoverableTimeInstant());

        assertEquals(List.of(1L, 2L), setIds(manager.getDataBackupInfo("obc", 1L, "t1", 1001L, storage)));
        // With the set check off, set 5 comes back, so that check is what drops it; sets 3 and 4
        // stay out either way.
        storage.setNeedCheckSet(false);
        assertEquals(List.of(1L, 2L, 5L), setIds(manager.getDataBackupInfo("obc", 1L, "t1", 1001L, storage)));

        LogBackupVersionListInfo log = manager.getLogBackupInfo("obc", 1L, 1001L, storage);
        assertEquals(List.of(-2L, -1L), List.copyOf(log.keySet()));
        // Filling the missing start with DAY_1 shows that -1 had none, while -2 keeps its own
        // start one day later.
        log.adjustPhysicalStartTimestamp(DAY_1);
        assertEquals(DAY_1, log.get(-1L).getStartTime());
        assertEquals(DAY_1.plusSeconds(86400), log.get(-2L).getStartTime());

        TenantNameInfo names = manager.getTenantNameInfo("obc", 1L, storage);
        assertEquals("t2", names.find(1002L).getTenantName());
        assertEquals(DAY_1, names.find(1001L).getCreateTime());
        // Keys and values are both strings, with the tenant id written in decimal.
        Map<String, String> tenants = manager.getTenantIdNameMap("obc", 1L, storage);
        assertEquals(Map.of("1001", "t1", "1002", "t2"), tenants);

        // Turns the check back on, since it was left off above on this same storage object.
        storage.setNeedCheckSet(true);
        List<TenantBackupVersionInfo> all = manager.getDataAndLogBackupInfo("obc", 1L, tenants, storage);
        // Sorted so the asserts do not rest on the order in which the manager returns tenants.
        all.sort(Comparator.comparing(TenantBackupVersionInfo::getObTenantId));
        assertEquals(List.of(1001L, 1002L), all.stream().map(TenantBackupVersionInfo::getObTenantId).collect(Collectors.toList()));
        assertEquals(List.of(1L, 2L), setIds(all.get(0).getDataBackupVersionInfoList()));
        assertEquals(1, all.get(1).getLogBackupVersionListInfo().size());
    }

    @Test
    void reads4xLayout() throws Exception {
        BackupStorageConnectInfo storage = storage("v4");
        BackupInfoManager manager = manager(false);
        assertInstanceOf(PhysicalAdvancedBackupInfoManager.class, manager);

        List<DataBackupVersionInfo> cluster = manager.getDataBackupInfo("obc", 2L, storage);
        // On the 4.x layout set ids repeat, 1 then 2 then 1 again, so a set id alone does not pick
        // out one entry.
        assertEquals(List.of(1L, 2L, 1L), setIds(cluster));
        DataBackupVersionInfo inc = cluster.get(1);
        assertEquals(1L, inc.getFullBackupSetId());
        assertTrue(inc.isPlusArchivelog());
        // getTenantId here holds the tenant name t2, not the numeric id 1002.
        assertEquals("t2", inc.getTenantId());

        LogBackupVersionListInfo log = manager.getLogBackupInfo("obc", 2L, 1002L, storage);
        assertEquals(List.of(-2L, -1L), List.copyOf(log.keySet()));
        assertEquals(DAY_1.plusSeconds(2 * 86400), log.get(-2L).getEndTime());

        TenantNameInfo names = manager.getTenantNameInfo("obc", 2L, storage);
        assertEquals(List.of("t2", "t4"), names.getTenantNameInfoItemList().stream()
                .map(TenantNameInfo.TenantNameInfoItem::getTenantName).collect(Collectors.toList()));
        Map<String, String> tenants = manager.getTenantIdNameMap("obc", 2L, storage);
        assertEquals(Map.of("1002", "t2", "1004", "t4"), tenants);

        List<TenantBackupVersionInfo> all = manager.getDataAndLogBackupInfo("obc", 2L, tenants, storage);
        assertEquals(2, all.size());
        // A tenant with nothing on storage gives empty results, not an exception.
        assertTrue(manager.getLogBackupInfo("obc", 2L, 1009L, storage).isEmpty());
        assertTrue(manager.getDataBackupInfo("obc", 2L, "t9", 1009L, storage).isEmpty());
    }

    @Test
    void choosesManagerByBackupPath() throws Exception {
        // The version check throws, so the test fails if the factory consults it instead of the
        // path.
        AbstractBackupInfoManagerFactory factory = new AbstractBackupInfoManagerFactory() {
            @Override
            public boolean isObVersionBeforeV4() {
                throw new AssertionError("the path decides");
            }
        };
        // The same relative incarnation path is used on both roots, so only the layout found under
        // each root decides the manager.
        Path incarnation = Path.of("obc", "2", "tenant_incarnation_1");
        assertInstanceOf(PhysicalAdvancedBackupInfoManager.class, factory.getBackupInfoManagerByBackupPath(
                new TextBackupFileDumper(), new LocalBackupFileManager(), storage("v4"), incarnation));
        assertInstanceOf(PhysicalBackupInfoManager.class, factory.getBackupInfoManagerByBackupPath(
                new TextBackupFileDumper(), new LocalBackupFileManager(), storage("v3"), incarnation));
    }

    @Test
    void missingFilesGiveEmptyResults() throws Exception {
        BackupStorageConnectInfo storage = storage("v3");
        BackupInfoManager manager = manager(true);
        // An unknown cluster name or tenant id yields empty collections rather than a failure, for
        // data, log and tenant name reads alike.
        assertTrue(manager.getDataBackupInfo("other", 1L, storage).isEmpty());
        assertTrue(manager.getLogBackupInfo("obc", 1L, 1009L, storage).isEmpty());
        assertTrue(manager.getTenantNameInfo("other", 1L, storage).getTenantNameInfoItemList().isEmpty());
        assertTrue(manager.getTenantIdNameMap("other", 1L, storage).isEmpty());
    }
}

package com.veldevel.backup.core.obsdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.stubs.ObServerStub;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Task and piece times converted to +08:00 from each tenant's zone on 4.2.0.0 and later.
 */
class ObModelInvokerTest {

    /**
     * Every case feeds this same wall-clock time in, so each expected value is just TEN shifted by
     * the difference between two zones.
     */
    private static final Timestamp TEN = Timestamp.valueOf("2026-01-01 10:00:00");

    /**
     * Builds a MYSQL-mode server at the given version. It gives the server a fallback zone of
     * +0:00, zone -5:00 for tenant 1002 and a named region for tenant 1004. Tenant 1003 is left
     * without a row.
     */
    private static ObServerStub server(String version) {
        ObServerStub server = new ObServerStub(version, "MYSQL");
        server.jdbc().update("INSERT INTO __stub_variable VALUES ('system_time_zone', '+0:00')");
        server.jdbc().update("INSERT INTO __all_virtual_sys_variable (tenant_id, name, value) VALUES (1002, 'system_time_zone', '-5:00'),"
                + " (1004, 'system_time_zone', 'America/New_York')");
        return server;
    }

    @Test
    void convertsTimesFromEachTenantZoneOnSysTemplate() {
        ObModelInvoker invoker = new ObModelInvoker(server("4.2.1.8").sysTemplate());
        ObDataBackupTask tenantTask = ObDataBackupTask.builder().tenantId(1002L).snapshotVersionTime(TEN).build();
        ObDataBackupTask otherTask = ObDataBackupTask.builder().tenantId(1003L).snapshotVersionTime(TEN).build();
        invoker.invoke(List.of(tenantTask, otherTask));
        // 10:00 at -5:00 is 15:00 UTC, which is 23:00 at +08:00.
        assertEquals(Timestamp.valueOf("2026-01-01 23:00:00"), tenantTask.getSnapshotVersionTime());
        // Tenant 1003 has no row, so the +0:00 fallback applies: 10:00 UTC becomes 18:00 at
        // +08:00.
        assertEquals(Timestamp.valueOf("2026-01-01 18:00:00"), otherTask.getSnapshotVersionTime());
        ObDataBackupTask regionTask = ObDataBackupTask.builder().tenantId(1004L).snapshotVersionTime(TEN).build();
        // New York is at -5:00 in January, so the named zone gives the same 23:00 as the fixed
        // offset.
        assertEquals(Timestamp.valueOf("2026-01-01 23:00:00"), invoker.invoke(regionTask).getSnapshotVersionTime());

        // These models are built without a tenant id, so all three take the +0:00 fallback and
        // land on 18:00.
        ObLogBackupTask logTask = invoker.invoke(ObLogBackupTask.builder().minFirstTime(TEN).build());
        assertEquals(Timestamp.valueOf("2026-01-01 18:00:00"), logTask.getMinFirstTime());
        ObRestoreTask restoreTask = new ObRestoreTask();
        restoreTask.setRestoreFinishTimestamp(TEN);
        assertEquals(Timestamp.valueOf("2026-01-01 18:00:00"), invoker.invoke(restoreTask).getRestoreFinishTimestamp());
        ObBackupPiece piece = new ObBackupPiece();
        piece.setMaxTs(TEN);
        assertEquals(Timestamp.valueOf("2026-01-01 18:00:00"), invoker.invoke(piece).getMaxTs());
    }

    @Test
    void usesTenantZoneOnTenantTemplateAndLeavesOlderServersAlone() {
        ObServerStub tenantServer = server("4.2.1.8");
        // Moves the fallback zone to +9:00, so that a result of 09:00 shows which zone was used.
        tenantServer.jdbc().update("UPDATE __stub_variable SET value = '+9:00'");
        // Built on the server itself rather than on sysTemplate(). Here 10:00 at +9:00 is 01:00
        // UTC, giving 09:00 at +08:00, so tenant 1002's -5:00 row is ignored on this path.
        ObModelInvoker tenantInvoker = new ObModelInvoker(tenantServer);
        ObDataBackupTask task = ObDataBackupTask.builder().tenantId(1002L).snapshotVersionTime(TEN).build();
        assertEquals(Timestamp.valueOf("2026-01-01 09:00:00"), tenantInvoker.invoke(task).getSnapshotVersionTime());

        ObModelInvoker oldInvoker = new ObModelInvoker(server("4.1.0.0").sysTemplate());
        ObDataBackupTask oldTask = ObDataBackupTask.builder().tenantId(1002L).snapshotVersionTime(TEN).build();
        assertEquals(TEN, oldInvoker.invoke(oldTask).getSnapshotVersionTime());
    }
}

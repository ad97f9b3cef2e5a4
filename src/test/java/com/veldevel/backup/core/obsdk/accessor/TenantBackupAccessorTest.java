/*
 * Tests the BackupAccessor that BackupObAccessorFactory builds on a tenant connection stub. The
 * factory picks the MySQL or Oracle implementation from the stub's compatibility mode, reads are
 * served from seeded view rows, and writes are checked as the stub's ordered log of SQL text
 * followed by the bound arguments in brackets. Calls that reject their input record nothing.
 * Servers on the 3.x line refuse the backup calls exercised here with
 * UnsupportedOperationException, but still disable scheduler jobs.
 */
package com.veldevel.backup.core.obsdk.accessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.backup.core.facade.BackupObAccessorFactory;
import com.veldevel.backup.core.obsdk.accessor.backup.MysqlBackupAccessor;
import com.veldevel.backup.core.obsdk.accessor.backup.OracleBackupAccessor;
import com.veldevel.backup.core.obsdk.option.ExternalStorageDestAttributeModifyOption;
import com.veldevel.backup.core.obsdk.option.ExternalStorageDestAttributeModifyOption.AttributeType;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;
import com.veldevel.backup.stubs.ObServerStub;

import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Backup of a tenant through its own connection.
 */
class TenantBackupAccessorTest {

    @Test
    void readsAndSetsTenantBackup() {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        // '+9:00' in the variable row is returned as ZoneId +09:00.
        server.jdbc().update("INSERT INTO __stub_variable VALUES ('system_time_zone', '+9:00')");
        server.jdbc().update("INSERT INTO DBA_OB_BACKUP_PARAMETER VALUES ('data_backup_dest', 'file:///d')");
        // The archive destination view holds name/value pairs, and its path and state rows serve
        // the two log archive getters.
        server.jdbc().update("INSERT INTO DBA_OB_ARCHIVE_DEST (name, value) VALUES ('path', 'file:///l'), ('state', 'ENABLE')");
        server.jdbc().update("INSERT INTO DBA_OB_BACKUP_DELETE_POLICY VALUES ('default', '7d')");
        BackupAccessor accessor = BackupObAccessorFactory.newBackupAccessor(server);
        assertInstanceOf(MysqlBackupAccessor.class, accessor);

        assertEquals(ZoneId.of("+09:00"), accessor.getSystemTimeZone());
        assertEquals(Optional.of("file:///d"), accessor.getDataBackupDest());
        assertEquals(Optional.of("file:///l"), accessor.getLogArchiveDest());
        assertEquals(Optional.of("ENABLE"), accessor.getLogArchiveState());
        // Delete policies are looked up by name, and an unknown name yields an empty Optional.
        assertEquals("7d", accessor.getBackupDeletePolicy("default").get().getRecoveryWindow());
        assertTrue(accessor.getBackupDeletePolicy("other").isEmpty());

        // Parameter values are bound as arguments, not spliced into the SQL.
        accessor.setBackupParameter("ha_high_thread_score", 5);
        accessor.setDataBackupDest("file:///d2");
        // The log archive destination is sent with a LOCATION= prefix.
        accessor.setLogArchiveDest("file:///l2");
        // With no policy name the policy "default" is used; this call emits DROP then ADD for it,
        // and the numeric window 3 becomes "3d".
        accessor.setBackupDeletePolicy(ObBackupDeletePolicyOption.builder().autoDeleteExpiredBackup(true).recoveryWindow(3L).build());
        // For p2 only an ADD is emitted, and the missing recovery window becomes 7d.
        accessor.setBackupDeletePolicy(ObBackupDeletePolicyOption.builder().policyName("p2").autoDeleteExpiredBackup(true).build());
        // Without autoDeleteExpiredBackup the call only drops the named policy.
        accessor.setBackupDeletePolicy(ObBackupDeletePolicyOption.builder().policyName("p2").build());
        // plusArchivelog adds PLUS ARCHIVELOG, and a description adds a bound description clause.
        accessor.startFullDataBackup(ObBackupOption.builder().plusArchivelog(true).description("full").build());
        // A blank description is omitted entirely from the incremental backup statement.
        accessor.startIncDataBackup(ObBackupOption.builder().description(" ").build());
        accessor.startLogBackup();
        accessor.stopLogBackup();
        // The attribute is sent as its type name, '=', then the values joined with ';'.
        accessor.modifyExternalStorageDestAttribute(ExternalStorageDestAttributeModifyOption.builder().path("oss://b/p")
                .attributeType(AttributeType.ACCESS_INFO).attributeValues(List.of("a", "b")).build());
        accessor.disableDbmsSchedule("job1");
        // An empty value list throws IllegalArgumentException before any SQL runs, so the expected
        // log below has no entry for it.
        assertThrows(IllegalArgumentException.class, () -> accessor.modifyExternalStorageDestAttribute(
                ExternalStorageDestAttributeModifyOption.builder().path("oss://b/p").attributeType(AttributeType.ACCESS_INFO)
                        .attributeValues(List.of()).build()));
        // The exact order matters: every setter and start/stop call above appears once, in call
        // order.
        assertEquals(List.of(
                "ALTER SYSTEM SET ha_high_thread_score = ? [5]",
                "ALTER SYSTEM SET data_backup_dest = ? [file:///d2]",
                "ALTER SYSTEM SET log_archive_dest = ? [LOCATION=file:///l2]",
                "ALTER SYSTEM DROP delete backup policy = ? [default]",
                "ALTER SYSTEM ADD delete backup policy = ? recovery_window = ? [default, 3d]",
                "ALTER SYSTEM ADD delete backup policy = ? recovery_window = ? [p2, 7d]",
                "ALTER SYSTEM DROP delete backup policy = ? [p2]",
                "ALTER SYSTEM BACKUP DATABASE PLUS ARCHIVELOG description = ? [full]",
                "ALTER SYSTEM BACKUP INCREMENTAL DATABASE",
                "ALTER SYSTEM ARCHIVELOG",
                "ALTER SYSTEM NOARCHIVELOG",
                "ALTER SYSTEM MODIFY EXTERNAL_STORAGE_DEST PATH=? SET ATTRIBUTE = ? [oss://b/p, ACCESS_INFO=a;b]",
                "CALL DBMS_SCHEDULER.DISABLE(?) [job1]"), server.commands());
    }

    @Test
    void choosesAccessorByModeAndRefusesOldServers() {
        // The mode string is given in lower case and still selects the Oracle accessor.
        ObServerStub oracle = new ObServerStub("4.2.0.0", "oracle");
        BackupAccessor accessor = BackupObAccessorFactory.newBackupAccessor(oracle);
        assertInstanceOf(OracleBackupAccessor.class, accessor);
        // no row: the +08:00 fallback
        assertEquals(ZoneId.of("+08:00"), accessor.getSystemTimeZone());
        // In Oracle mode plusArchivelog produces no PLUS ARCHIVELOG clause.
        accessor.startFullDataBackup(ObBackupOption.builder().plusArchivelog(true).build());
        assertEquals(List.of("ALTER SYSTEM BACKUP DATABASE"), oracle.commands());
        // An unrecognised mode is rejected by the factory with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> BackupObAccessorFactory.newBackupAccessor(new ObServerStub("4.2.0.0", "DB2")));

        ObServerStub old = new ObServerStub("3.2.4.7", "MYSQL");
        BackupAccessor oldAccessor = BackupObAccessorFactory.newBackupAccessor(old);
        assertThrows(UnsupportedOperationException.class, oldAccessor::getDataBackupDest);
        assertThrows(UnsupportedOperationException.class, () -> oldAccessor.setDataBackupDest("file:///d"));
        assertThrows(UnsupportedOperationException.class, oldAccessor::startLogBackup);
        oldAccessor.disableDbmsSchedule("job1");
        assertEquals(List.of("CALL DBMS_SCHEDULER.DISABLE(?) [job1]"), old.commands());
    }
}

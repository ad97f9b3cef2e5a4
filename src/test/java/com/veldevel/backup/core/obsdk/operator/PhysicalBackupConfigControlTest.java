/*
 * Drives the physical backup operator that the factory picks by server version against a server
 * stub, then compares the stub's log of sent statements, each written as SQL followed by its bound
 * values in brackets. A 3.x version string yields MysqlPhysicalBackupOperator and a 4.2 string
 * yields MysqlPhysicalAdvancedBackupOperator, and the same calls become different statements on
 * each. Rows seeded into the stub's tables give the operator current settings to read, so its
 * getters, its skipping of unchanged settings and its rebuilding of packed option strings can all
 * be checked.
 */
package com.veldevel.backup.core.obsdk.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.backup.core.facade.BackupObOperatorFactory;
import com.veldevel.backup.core.obsdk.enums.LogBackupIntervalUnit;
import com.veldevel.backup.core.obsdk.option.LogArchiveCheckpointIntervalOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;
import com.veldevel.backup.stubs.ObServerStub;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Configure and control physical backup through the factory's operator, on a 3.x and a
 * 4.x server.
 */
class PhysicalBackupConfigControlTest {

    /**
     * Name of the cluster parameter that packs several backup settings into one &-joined key=value
     * string.
     */
    private static final String OPTION = "backup_dest_option";

    /**
     * Seeds a cluster-scope parameter row for tenant 1 in the table the 3.x operator reads current
     * values from, which the second test relies on when the option string is rebuilt.
     */
    private static void putParameter(ObServerStub server, String name, String value) {
        server.jdbc().update("INSERT INTO GV$OB_PARAMETERS (tenant_id, scope, name, value) VALUES (1, 'cluster', ?, ?)", name, value);
    }

    @Test
    void configuresBackupOn3x() {
        ObServerStub server = new ObServerStub("3.2.4.7", "MYSQL");
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);
        assertInstanceOf(MysqlPhysicalBackupOperator.class, operator);

        operator.setBackupDestination("file:///backup");
        operator.setBackupExpireDays(7L);
        operator.setAutoDeleteExpiredBackup(true);
        // A null tenant on 3.x sets the cluster-wide log_archive_checkpoint_interval, and 2
        // minutes renders as 2m.
        operator.setLogBackupPeriod(null, new LogArchiveCheckpointIntervalOption(LogBackupIntervalUnit.MINUTE, 2L));
        operator.setObEsiProcess(true);
        operator.setRestoreThreadNumber(16L);
        assertEquals("file:///backup", operator.getBackupDestination());
        // Seven days reads back with a d suffix, the same string that was sent.
        assertEquals("7d", operator.getBackupRecoveryWindow());
        assertTrue(operator.checkAutoDeleteExpiredBackup());
        assertEquals("2m", operator.getLogBackupPeriod(null).toString());
        // Piece switching was never set here, so the check is false; the next test turns it true.
        assertFalse(operator.checkLogBackupPieceSwitch());

        // a setting that already holds the value is not sent again
        operator.setBackupExpireDays(7L);
        operator.setAutoDeleteExpiredBackup(true);
        // Getters and the repeated setters send nothing, so the log holds exactly one statement
        // per distinct setting, in call order.
        assertEquals(Arrays.asList(
                "ALTER SYSTEM SET backup_dest = ? [file:///backup]",
                "ALTER SYSTEM SET backup_recovery_window = ? [7d]",
                "ALTER SYSTEM SET auto_delete_expired_backup = ? [true]",
                "ALTER SYSTEM SET log_archive_checkpoint_interval = ? [2m]",
                "ALTER SYSTEM SET enable_ob_esi_process = ? [true]",
                "ALTER SYSTEM SET restore_concurrency = ? [16]"), server.commands());
    }

    @Test
    void rebuildsBackupDestOptionWithOnePartChanged() {
        ObServerStub server = new ObServerStub("3.2.4.7", "MYSQL");
        // The stored option lists recovery_window first, but the rebuilt strings below put
        // auto_delete_obsolete_backup first, so the operator fixes the key order itself instead of
        // copying the input order.
        putParameter(server, OPTION, "recovery_window=3d&auto_delete_obsolete_backup=false&log_archive_piece_switch_interval=1d");
        putParameter(server, "backup_recovery_window", "3d");
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);

        // Changing the window sends two statements: the rebuilt option with only recovery_window
        // replaced by 5d, then backup_recovery_window itself.
        operator.setBackupExpireDays(5L);
        operator.setLogBackupPieceSwitch(2L);
        // The second identical call finds 2d already stored and sends nothing, which is why only
        // three statements appear.
        operator.setLogBackupPieceSwitch(2L);
        assertTrue(operator.checkLogBackupPieceSwitch());
        // auto_delete_obsolete_backup=false stays in the option, and nothing here sets it true.
        assertFalse(operator.checkAutoDeleteExpiredBackup());
        assertEquals("5d", operator.getBackupRecoveryWindow());
        assertEquals(Arrays.asList(
                "ALTER SYSTEM SET backup_dest_option = ? [auto_delete_obsolete_backup=false&recovery_window=5d&log_archive_piece_switch_interval=1d]",
                "ALTER SYSTEM SET backup_recovery_window = ? [5d]",
                "ALTER SYSTEM SET backup_dest_option = ? [auto_delete_obsolete_backup=false&recovery_window=5d&log_archive_piece_switch_interval=2d]"),
                server.commands());
    }

    @Test
    void refusesEmptyDestinationNegativeDaysAndTooManyThreads() {
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(new ObServerStub("3.2.4.7", "MYSQL"));
        // Each bad value throws before a statement goes out: an empty destination, a negative day
        // count, and 513 restore threads, which is over the 3.x limit while 16 passed above.
        assertThrows(IllegalArgumentException.class, () -> operator.setBackupDestination(""));
        assertThrows(IllegalArgumentException.class, () -> operator.setBackupExpireDays(-1L));
        assertThrows(IllegalArgumentException.class, () -> operator.setRestoreThreadNumber(513L));
    }

    @Test
    void controlsBackupOn3x() {
        ObServerStub server = new ObServerStub("3.2.4.7", "MYSQL");
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);
        operator.startLogBackup();
        operator.startFullDataBackup();
        operator.startIncrementalDataBackup();
        // The tenant list is split at commas and trimmed, and each name is wrapped in backticks
        // with any inner backtick doubled, so t`2 becomes `t``2`; the destination goes as a bound
        // value.
        operator.startTenantBackup("t1, t`2", "file:///tenant");
        operator.stopLogBackup();
        // 3.x has no data backup cancel, so the call throws and adds nothing to the log.
        assertThrows(RuntimeException.class, operator::cancelDataBackup);
        assertEquals(Arrays.asList(
                "alter system archivelog",
                "alter system backup database",
                "alter system backup incremental database",
                "alter system backup tenant `t1`,`t``2` to ? [file:///tenant]",
                "alter system noarchivelog"), server.commands());
    }

    @Test
    void configuresAndControlsBackupOn4x() {
        ObServerStub server = new ObServerStub("4.2.1.8", "MYSQL");
        // Maps tenant name t1 to id 1002, which the tenant-scoped statements and the delete-policy
        // check look up.
        server.jdbc().update("INSERT INTO dba_ob_tenants VALUES (1002, 't1')");
        // An existing delete policy for 1002 is what makes checkAutoDeleteExpiredBackup report
        // true below.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_DELETE_POLICY VALUES (1002, 'default', '7d')");
        PhysicalBackupOperator operator = BackupObOperatorFactory.newPhysicalBackupOperator(server);
        assertInstanceOf(MysqlPhysicalAdvancedBackupOperator.class, operator);
        MysqlPhysicalAdvancedBackupOperator advanced = (MysqlPhysicalAdvancedBackupOperator) operator;

        operator.setLogBackupPeriod("t1", LogArchiveCheckpointIntervalOption.from("10m"));
        // On 4.x the restore thread count becomes log_restore_concurrency for all tenants instead
        // of restore_concurrency.
        operator.setRestoreThreadNumber(8L);
        operator.startLogBackup();
        // The option-taking overloads on the advanced operator add plus archivelog and a bound
        // description, while an empty option gives the bare incremental statement.
        advanced.startFullDataBackup(ObBackupOption.builder().plusArchivelog(true).description("nightly").build());
        advanced.startIncrementalDataBackup(ObBackupOption.builder().build());
        // Unlike 3.x, 4.x sends a cancel backup statement here.
        operator.cancelDataBackup();
        operator.stopLogBackup();

        assertEquals("10m", operator.getLogBackupPeriod("t1").toString());
        assertTrue(operator.checkAutoDeleteExpiredBackup());
        List<String> expected = Arrays.asList(
                "ALTER SYSTEM SET archive_lag_target = ? TENANT = ? [10m, t1]",
                "alter system set log_restore_concurrency = ? tenant = all [8]",
                "alter system archivelog",
                "alter system backup database plus archivelog description = ? [nightly]",
                "alter system backup incremental database",
                "alter system cancel backup",
                "alter system noarchivelog");
        assertEquals(expected, server.commands());
        // Tenant backup by name throws on 4.x, after the log above has been checked.
        assertThrows(RuntimeException.class, () -> operator.startTenantBackup("t1", "file:///x"));

        // Rows for two tenants plus a non-destination parameter; only the data_backup_dest rows
        // come back, one per tenant, in the order shown.
        server.jdbc().update("INSERT INTO CDB_OB_BACKUP_PARAMETER VALUES (1002, 'data_backup_dest', 'file:///b/t1'),"
                + " (1004, 'data_backup_dest', 'file:///b/t2'), (1002, 'backup_dest_option', 'x')");
        assertEquals(List.of("1002=file:///b/t1", "1004=file:///b/t2"), advanced.listBackupDestination().stream()
                .map(dest -> dest.getTenantId() + "=" + dest.getDataBackupDest()).collect(Collectors.toList()));
    }
}

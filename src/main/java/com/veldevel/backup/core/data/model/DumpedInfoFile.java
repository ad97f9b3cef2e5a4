/*
 * Holds one dumped backup info file as an ordered list of named sections of records, along with
 * the key names used to look values up in them. A record is either simple (one name and one value)
 * or compound (a name with a string-to-string map). Callers must know which kind a record is,
 * because asSimple/asCompound simply cast it. getPlainRecords flattens every section except the
 * two header sections into one list. CompoundRecordValue adds lookups that throw RuntimeException
 * on missing or non-numeric values, plus one that reads a key=value pair from inside a braced
 * value.
 */
package com.veldevel.backup.core.data.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Data
public final class DumpedInfoFile {
    private static final String COMMON_HEADER_SECTION_NAME = "Common Header";
    private static final String BACKUP_COMMON_HEADER_SECTION_NAME = "Backup Common Header";
    public static final String CHECK_EXIST_SECTION_NAME = "check_exist";

    public static final String KEY_URI = "uri";
    public static final String KEY_IS_EXIST = "is_exist";

    /**
     * DataBackupVersionInfo reads several of these keys (backup_type, status, full_backup_set_id,
     * backup_level and others) from a CompoundRecordValue.
     */
    public static final String KEY_BACKUP_TYPE = "backup_type";
    public static final String KEY_BACKUP_DATA_VERSION = "backup_data_version";
    public static final String KEY_PREV_BACKUP_DATA_VERSION = "prev_backup_data_version";
    public static final String KEY_BACKUP_SNAPSHOT_VERSION = "backup_snapshot_version";
    public static final String KEY_FROZEN_SNAPSHOT_VERSION = "frozen_snapshot_version";
    public static final String KEY_STATUS = "status";
    public static final String KEY_FROZEN_SCHEMA_VERSION = "frozen_schema_version";
    public static final String KEY_FULL_BACKUP_SET_ID = "full_backup_set_id";
    public static final String KEY_INC_BACKUP_SET_ID = "inc_backup_set_id";
    public static final String KEY_IS_MARK_DELETED = "is_mark_deleted";
    public static final String KEY_DATE = "date";
    public static final String KEY_ROUND = "round";
    public static final String KEY_START_TS = "start_ts";
    public static final String KEY_CHECKPOINT_TS = "checkpoint_ts";
    public static final String KEY_TENANT_NAME = "tenant_name";
    public static final String KEY_TENANT_ID = "tenant_id";
    public static final String KEY_BACKUP_SET_ID = "backup_set_id";
    public static final String KEY_BACKUP_LEVEL = "backup_level";
    public static final String KEY_SNAPSHOT_VERSION = "snapshot_version";
    public static final String KEY_PREV_FULL_BACKUP_SET_ID = "prev_full_backup_set_id";

    /**
     * These hold the same strings as KEY_TENANT_NAME and KEY_TENANT_ID.
     */
    public static final String NAME_TENANT_NAME = "tenant_name";
    public static final String NAME_TENANT_ID = "tenant_id";
    public static final String NAME_TIMESTAMP = "timestamp";

    public static final String KEY_TYPE = "type";
    public static final String KEY_RESULT = "result";
    public static final String KEY_PLUS_ARCHIVELOG = "plus_archive_log";
    public static final String KEY_BACKUP_PATH = "backup_path";
    public static final String KEY_FILE_STATUS = "file_status";
    public static final String KEY_START_REPLAY_SCN = "start_replay_scn";
    public static final String KEY_MIN_RESTORE_SCN = "min_restore_scn";
    public static final String KEY_MIN_RESTORE_SCN_DISPLAY = "min_restore_scn_display";
    public static final String KEY_ROUND_ID = "round_id";
    public static final String KEY_START_SCN = "start_scn";
    public static final String KEY_CHECKPOINT_SCN = "checkpoint_scn";
    public static final String KEY_BACKUP_PIECE_ID = "backup_piece_id";
    public static final String KEY_CREATE_DATE = "create_date";
    public static final String KEY_STATUS_STR = "status_str";
    public static final String KEY_FILE_STATUS_STR = "file_status_str";
    public static final String KEY_TS = "ts";
    public static final String KEY_CLUSTER_NAME = "cluster_name";
    public static final String KEY_CLUSTER_ID = "cluster_id";

    /**
     * Section order is kept, and getPlainRecords returns records in this order.
     */
    private final List<Section> sections;

    /**
     * Header names must match exactly and are case-sensitive; a section with a null name is kept,
     * while a section whose record list is null makes flatMap throw NullPointerException.
     */
    public List<Record> getPlainRecords() {
        return sections.stream().filter(section -> !StringUtils.equals(section.getName(), COMMON_HEADER_SECTION_NAME) &&
            !StringUtils.equals(section.getName(), BACKUP_COMMON_HEADER_SECTION_NAME)).map(Section::getRecords)
            .flatMap(Collection::stream).collect(Collectors.toList());
    }

    @AllArgsConstructor
    @Data
    public static final class Section {
        private final String name;
        private final List<Record> records;
    }

    /**
     * Subclasses read name directly; the kind is fixed at construction by the subclass
     * constructor.
     */
    public abstract static class Record {
        protected String name;

        enum RecordType {
            SIMPLE, COMPOUND
        }

        private RecordType type;

        protected Record(RecordType type, String name) {
            this.type = type;
            this.name = name;
        }

        public static Record simple(String key, String value) {
            return new SimpleRecord(key, value);
        }

        public static Record compound(String name, CompoundRecordValue value) {
            return new CompoundRecord(name, value);
        }

        /**
         * Casting a compound record throws ClassCastException, and asCompound behaves the same way
         * the other way round.
         */
        public SimpleRecord asSimple() {
            return (SimpleRecord)this;
        }

        public CompoundRecord asCompound() {
            return (CompoundRecord)this;
        }

        /**
         * StringUtils.equals treats two nulls as equal, so a null name matches a null argument.
         */
        public boolean hasName(String name) {
            return StringUtils.equals(this.name, name);
        }

    }

    @Getter
    public static class SimpleRecord extends Record {
        private final String value;

        public SimpleRecord(String name, String value) {
            super(RecordType.SIMPLE, name);
            this.value = value;
        }

        public String getName() {
            return name;
        }

        /**
         * A null value throws; any other value loses leading and trailing whitespace, so "  42 "
         * becomes "42" and a blank value becomes "".
         */
        public String nullSafeGetValue() {
            String res = getValue();
            if (res == null) {
                throw new RuntimeException("Parsing the backup file failed caused by no value for name: " + name);
            }
            res = StringUtils.strip(res);
            return res;
        }

        /**
         * get value and parse it as a long value.
         *
         * @return The parsed long value.
         */
        public Long nullSafeGetLongValue() {
            // Because the value is stripped first, " 42 " parses as 42; empty text, non-digits and
            // values beyond the long range all end up as this RuntimeException.
            String s = nullSafeGetValue();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Parsing the backup file failed caused by invalid number: " + s);
            }
        }

        @Override
        public String toString() {
            // Compound records print their map through HashMap.toString, so entry order is not
            // fixed.
            return String.format("Record(%s=%s)", name, value);
        }
    }

    @Getter
    public static class CompoundRecord extends Record {
        private final CompoundRecordValue value;

        public CompoundRecord(String name, CompoundRecordValue value) {
            super(RecordType.COMPOUND, name);
            this.value = value;
        }

        @Override
        public String toString() {
            return String.format("Record(%s=%s)", name, value);
        }
    }

    /**
     * Unlike SimpleRecord, no whitespace is stripped here, so a value " 5" fails the numeric
     * getters.
     */
    public static class CompoundRecordValue extends HashMap<String, String> {
        /**
         * get value from CompoundRecordValue, the value must be not null.
         *
         * @param key The key of value.
         * @return The raw value.
         */
        public String nullSafeGet(String key) {
            // An absent key and a key mapped to null are treated the same.
            String res = get(key);
            if (res == null) {
                throw new RuntimeException("Parsing the backup file failed caused by value not found: " + key);
            }
            return res;
        }

        /**
         * get value and parse it as a integer value.
         * @param key The key of value.
         * @return The parsed int value.
         */
        public Integer nullSafeGetInteger(String key) {
            String s = nullSafeGet(key);
            try {
                // Values outside the int range also raise NumberFormatException and end up in the
                // RuntimeException below.
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Parsing the backup file failed caused by invalid number: " + s);
            }
        }

        /**
         * get value and parse it as a long value.
         * @param key The key of value.
         * @return The parsed long value.
         */
        public Long nullSafeGetLong(String key) {
            String s = nullSafeGet(key);
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Parsing the backup file failed caused by invalid number: " + s);
            }
        }

        /**
         * If value not found, just return false.
         *
         * @param key The key of value to search.
         * @return The boolean value.
         */
        public boolean getBooleanOrFalse(String key) {
            // A missing key gives false instead of throwing.
            String s = get(key);
            if (s == null) {
                return false;
            }
            // Only "true", in any letter case, gives true; "1" or "yes" give false.
            return Boolean.parseBoolean(s);
        }

        /**
         * Example: a value "{x=1, y = 2}" with searchInnerKey "Y" loses its braces, splits into
         * "x=1" and " y = 2", then " y = 2" splits into " y " and " 2"; the trimmed key matches
         * ignoring case, so "2" is returned. A missing outer key throws, but a missing inner key
         * returns null.
         */
        public String nullSafeGetNested(String key, String searchInnerKey) {
            String value = this.get(key);
            if (value == null) {
                throw new RuntimeException("Parsing the backup file failed caused by value not found: " + key);
            }

            // Every brace is removed, not only the outer ones, so nested maps flatten into one
            // list of pairs.
            String valueWithOutCurlyBraces = StringUtils.replaceEach(value, new String[] {
                "{", "}"}, new String[] {"", ""});
            // StringUtils.split merges adjacent separators and drops empty tokens; "k=v=w" splits
            // into three parts and yields "v".
            String[] innerPairs = StringUtils.split(valueWithOutCurlyBraces, ",");
            for (String innerPair : innerPairs) {
                String[] innerPairArray = StringUtils.split(innerPair, "=");
                // Fragments without "=", such as the pieces of a value that itself contains
                // commas, are skipped.
                if (innerPairArray.length < 2) {
                    continue;
                }
                String innerKey = StringUtils.trim(innerPairArray[0]);
                if (StringUtils.equalsIgnoreCase(innerKey, searchInnerKey)) {
                    return StringUtils.trim(innerPairArray[1]);
                }
            }

            // not found
            return null;
        }
    }
}

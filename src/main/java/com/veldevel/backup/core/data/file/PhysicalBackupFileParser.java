/*
 * Turns text into a DumpedInfoFile of sections holding name and value records. fromString splits
 * the text into lines, and parse walks them with a shared cursor, pos, that each consume step
 * advances: it skips to the first header such as ----{name}----, then reads sections until the
 * lines run out. An instance is single-use: the cursor stays at the end, so a second parse returns
 * no sections.
 */
package com.veldevel.backup.core.data.file;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.google.common.base.Preconditions;
import com.veldevel.backup.core.data.model.DumpedInfoFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PhysicalBackupFileParser {

    private final String[] lines;

    private int pos;

    /**
     * Captures the text between braces, so -----{meta}----- gives meta; a name holding '-' or '}'
     * does not match.
     */
    private static final Pattern SECTION_NAME_PATTERN = Pattern.compile("^[-]+[{]([^-}]+)[}][-]+$");
    /**
     * Group 1 is a non-space run ending at a '|'; being greedy it reaches the last such '|', so
     * |a|b|c gives name a|b and value c.
     */
    private static final Pattern RECORD_PATTERN = Pattern.compile("^\\s*[|]\\s*(\\S+)[|](.+)$");
    private static final Pattern MAP_PATTERN = Pattern.compile("([a-zA-Z_0-9]+):([^:,]+)[,}]");

    private static final ObjectMapper OBJECT_MAPPER =
            new ObjectMapper().configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

    private static final MapType MAP_TYPE = OBJECT_MAPPER
            .getTypeFactory()
            .constructMapType(HashMap.class, String.class, Object.class);

    private PhysicalBackupFileParser(String[] lines) {
        this.lines = lines;
        this.pos = 0;
    }

    public static PhysicalBackupFileParser fromString(String content) {
        // Splits on '\n' only, so a '\r' from CRLF text stays at each line end and a border then
        // no longer ends with ---; split drops trailing empty lines.
        String[] lines = content.split("\n");
        return new PhysicalBackupFileParser(lines);
    }

    public DumpedInfoFile parse() throws Exception {
        // skip lines before the first section header
        consumeUntil(this::isSectionHeader);

        List<DumpedInfoFile.Section> sections = parseSections();

        return new DumpedInfoFile(sections);
    }

    /**
     * Each parseSection call consumes at least one line while any remain (header, body lines or
     * footer), so this loop ends.
     */
    private List<DumpedInfoFile.Section> parseSections() {
        List<DumpedInfoFile.Section> sections = new ArrayList<>();
        while (isNotEof()) {
            sections.add(parseSection());
        }
        return sections;
    }

    private boolean isSectionBorder(String line) {
        return StringUtils.startsWith(line, "---")
                && StringUtils.endsWith(line, "---");
    }

    private boolean isSectionHeader(String line) {
        return isSectionBorder(line) && !isAllDashes(line);
    }

    private boolean isSectionFooter(String line) {
        return isSectionBorder(line) && isAllDashes(line);
    }

    private boolean isAllDashes(String line) {
        for (char c : line.toCharArray()) {
            if (c != '-') {
                return false;
            }
        }
        return true;
    }

    private DumpedInfoFile.Section parseSection() {
        String sectionName = null;

        // A section reached without a header, as after a footer, gets a null name.
        if (isSectionHeader(nextLine())) {
            String headerLine = consumeLine();
            sectionName = parseSectionNameFromLine(headerLine);
        }

        // Every line up to the next border becomes a record, so a blank or malformed line inside a
        // section throws IllegalStateException.
        List<String> sectionLines = consumeUntil(this::isSectionBorder);

        List<DumpedInfoFile.Record> records = sectionLines
                .stream()
                .map(PhysicalBackupFileParser::parseRecordFromLine)
                .collect(Collectors.toList());

        // At the end nextLine returns null, which StringUtils treats as not a border; a section
        // ended by the next header leaves that header for the next call.
        if (isSectionFooter(nextLine())) {
            consumeLine();
        }

        return new DumpedInfoFile.Section(sectionName, records);
    }

    private static String parseSectionNameFromLine(String line) {
        Matcher matcher = SECTION_NAME_PATTERN.matcher(line);
        // A line like ---abc--- passes isSectionHeader but has no braces, so this throws
        // IllegalStateException.
        Preconditions.checkState(matcher.find(), "cannot parse section name from line: `%s'", line);

        return matcher.group(1);
    }

    private static DumpedInfoFile.Record parseRecordFromLine(String line) {
        Matcher matcher = RECORD_PATTERN.matcher(line);
        Preconditions.checkState(matcher.find(), "cannot parse record from line: `%s'", line);

        String name = matcher.group(1);
        String value = matcher.group(2);

        // Any '{' in the value, not only a leading one, takes the map path, where a value that is
        // not a JSON-style object fails.
        if (StringUtils.contains(value, "{")) {
            return DumpedInfoFile.Record.compound(name, parseMapFromString(value));
        }

        return DumpedInfoFile.Record.simple(name, value);
    }

    private static DumpedInfoFile.CompoundRecordValue parseMapFromString(String str) {
        Map<String, String> map;
        try {
            map = OBJECT_MAPPER.readValue(str, MAP_TYPE);
        } catch (JsonProcessingException e) {
            // Wrapping the checked exception lets this run inside the stream lambda in
            // parseSection.
            throw new RuntimeException("read value failed.", e);
        }
        DumpedInfoFile.CompoundRecordValue res = new DumpedInfoFile.CompoundRecordValue();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Numbers and nested maps come back as objects, so String.valueOf turns 1 into "1";
            // strip then removes double quotes left at either end.
            res.put(entry.getKey(), StringUtils.strip(String.valueOf(entry.getValue()), "\""));
        }
        return res;
    }

    private List<String> consumeUntil(Predicate<String> linePredicate) {
        return consumeWhile(linePredicate.negate());
    }

    private List<String> consumeWhile(Predicate<String> linePredicate) {
        List<String> lines = new ArrayList<>();
        while (isNotEof() && linePredicate.test(nextLine())) {
            lines.add(consumeLine());
        }
        return lines;
    }

    private String consumeLine() {
        return lines[pos++];
    }

    private String nextLine() {
        if (pos < lines.length) {
            return lines[pos];
        }
        return null;
    }

    private boolean isNotEof() {
        return pos < lines.length;
    }
}

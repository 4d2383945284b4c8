/*
 * Builds a sorted list of font family names by scanning system font configuration XML files for
 * name attributes on family and alias tags. A fixed set of common family names is always added.
 * Files that are missing, unreadable or fail while being read add nothing, and the fixed set keeps
 * the result from ever being empty.
 */
package se.alvolix.statusbartweak.shell.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Font-family discovery from the system font configuration files.
 */
final class FontFamilySupport {
    /**
     * Captures the name attribute value in single or double quotes, in any letter case.
     */
    private static final Pattern FAMILY_NAME_PATTERN =
            Pattern.compile(
                    "<(?:family|alias)\\b[^>]*\\bname\\s*=\\s*['\"]([^'\"]+)['\"]",
                    Pattern.CASE_INSENSITIVE);
    private static final String[] FONT_CONFIG_PATHS = new String[] {
            "/system/etc/fonts.xml",
            "/system/etc/system_fonts.xml",
            "/system_ext/etc/fonts.xml",
            "/product/etc/fonts.xml",
            "/vendor/etc/fonts.xml"
    };
    private static final List<String> FALLBACK_FAMILIES = Arrays.asList(
            "sans-serif",
            "sans-serif-light",
            "sans-serif-medium",
            "sans-serif-thin",
            "sans-serif-condensed",
            "sans-serif-smallcaps",
            "serif",
            "monospace",
            "cursive",
            "casual");

    private FontFamilySupport() {}

    static List<String> listAvailableFamilies() {
        // Case-insensitive ordering both sorts the list and treats names that differ only in case
        // as one, keeping the first spelling added.
        Set<String> families = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String fontConfigPath : FONT_CONFIG_PATHS) {
            readFamiliesFromConfig(fontConfigPath, families);
        }
        // Added last, so a configured spelling wins over a fallback that differs only in case.
        families.addAll(FALLBACK_FAMILIES);
        return new ArrayList<>(families);
    }

    private static void readFamiliesFromConfig(String fontConfigPath, Set<String> out) {
        if (out == null) return;
        if (fontConfigPath == null || fontConfigPath.trim().isEmpty()) return;
        File file = new File(fontConfigPath);
        if (!file.isFile() || !file.canRead()) return;
        StringBuilder xml = new StringBuilder();
        // The whole file is read into memory before matching, so a tag split across lines still
        // matches.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                xml.append(line).append('\n');
            }
        } catch (IOException ignored) {
            // A read error drops the whole file, including any lines read before it.
            return;
        }
        Matcher matcher = FAMILY_NAME_PATTERN.matcher(xml);
        while (matcher.find()) {
            String family = matcher.group(1);
            if (family == null) continue;
            family = family.trim();
            if (family.isEmpty()) continue;
            out.add(family);
        }
    }
}

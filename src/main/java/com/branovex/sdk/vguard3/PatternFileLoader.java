/*
 * Reads a pattern file from a given directory into one string, then pulls key/value maps and a
 * version value out of that string. readPatternFile produces the text that parseDexaMap,
 * parsePrefixedMap and getVersion each take as input. Each of those splits the text on line feeds
 * and scans the pieces independently, with no shared state. Each returns null rather than an empty
 * result when nothing matched.
 */
package com.branovex.sdk.vguard3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

class PatternFileLoader {
    private static final String logPrefix = "[VG3-SDK][PFP] ";
    private static final String carriageReturn = "\r";
    private static final String lineFeed = "\n";

    public static String readPatternFile(String patternDirPath) {
        final StringBuilder sb = new StringBuilder();
        // The file name comes from VgResources.decodeF, not from VgConstants.decodeF, and is
        // joined to the directory with the platform File.separator.
        final String filePath = VgResources.decodeF();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(patternDirPath + File.separator + filePath), StandardCharsets.UTF_8));

            String sbuf;
            while ((sbuf = br.readLine()) != null) {
                sb.append(sbuf);
            }
        } catch (IOException e) {
            System.err.println(logPrefix + "Error Pos-1 : VG3PatternHashFile is not found");
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                System.err.println(logPrefix + "Error Pos-2 : " + e);
            }
        }

        String fullData = sb.toString();
        // An empty result, whether from an empty file or from a failed open, comes back as null
        // instead of "".
        return !fullData.isEmpty() ? fullData : null;
    }

    /**
     * Keeps lines that start with VgResources.dexaPrefix and splits them on commas. For example,
     * "dexa1,abc,9" gives the key "dexa1" and the value "abc", and the third field is ignored. A
     * later line with the same key overwrites the earlier one. fullData must not be null, or split
     * throws NullPointerException.
     */
    public static HashMap<String, String> parseDexaMap(String fullData) {
        HashMap<String, String> patternhashMap = new HashMap<>();

        String splitPatternfile[] = fullData.split(lineFeed);
        for (String s : splitPatternfile) {
            if (s.startsWith(VgResources.dexaPrefix)) {
                // Removing CR characters keeps a trailing "\r" from a CRLF line out of the stored
                // value.
                String key_value[] = s.replaceAll(carriageReturn, "").replaceAll(lineFeed, "").split(",");
                // A line with no comma splits into one element and is skipped.
                if (key_value.length >= 2) { // Check if the array has at least two elements
                    patternhashMap.put(key_value[0], key_value[1]);
                }
            }
        }

        return !patternhashMap.isEmpty() ? patternhashMap : null;
    }

    /**
     * Works the same way as parseDexaMap, but the prefix comes from VgResources.decodeL and is
     * rebuilt on each call.
     */
    public static HashMap<String, String> parsePrefixedMap(String fullData) {
        HashMap<String, String> patternhashMap = new HashMap<>();

        String splitPatternfile[] = fullData.split(lineFeed);
        String prefix = VgResources.decodeL();
        for (String s : splitPatternfile) {
            if (s.startsWith(prefix)) {
                String key_value[] = s.replaceAll(carriageReturn, "").replaceAll(lineFeed, "").split(",");
                if (key_value.length >= 2) { // Check if the array has at least two elements
                    patternhashMap.put(key_value[0], key_value[1]);
                }
            }
        }

        return !patternhashMap.isEmpty() ? patternhashMap : null;
    }

    /**
     * The search runs only when the text splits into at least 17 pieces. It returns whatever
     * follows versionKey on the first piece that starts with it, so "Version=1.2" gives "1.2". If
     * nothing matches, it returns null.
     */
    public static String getVersion(String fullData) {
        String splitPatternfile[] = fullData.split(lineFeed);
        if (splitPatternfile.length >= 17) {
            for (String s : splitPatternfile) {
                String key_value = s.replaceAll(carriageReturn, "").replaceAll(lineFeed, "");
                if (key_value.startsWith(VgResources.versionKey)) {
                    return key_value.substring(VgResources.versionKey.length());
                }
            }
        }
        return null;
    }
}

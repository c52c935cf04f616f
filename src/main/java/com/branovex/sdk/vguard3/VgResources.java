/*
 * Holds SDK-wide string constants and more byte-chunk tables that XCrypt.joinChunks turns into
 * strings on demand. PatternFileLoader reads dexaPrefix, versionKey, decodeF (the pattern file
 * name) and decodeL (a line prefix). Two selector methods each take a boolean and choose which of
 * two tables to join.
 */
package com.branovex.sdk.vguard3;

class VgResources {
    // SDK version and meta tags
    public static final String sdkVersion = "VG3-SDK_STD.v3.0.0.release.20250820";
    /**
     * It is matched with a case-sensitive startsWith, so a line must begin with exactly these
     * characters.
     */
    public static final String dexaPrefix = "dexa";
    public static final String czpExtension = ".czp";
    /**
     * The trailing "=" is part of the key, so substring(versionKey.length()) skips all eight
     * characters and leaves only the value.
     */
    public static final String versionKey = "Version=";

    public static final String nonExistName = "NonExist";

    // Obfuscated values, joined at runtime
    private static final byte[][] encodedPartsF = new byte[][] {
            {0x64, 0x65}, {0x78, 0x61}, {0x43, 0x7a}, {0x70, 0x48},
            {0x61, 0x73}, {0x68}
    };
    private static final byte[][] encodedPartsG = new byte[][] {
            {0x64, 0x65}, {0x78, 0x61}, {0x63, 0x66}, {0x67, 0x2e},
            {0x63, 0x7a}, {0x70}
    };
    private static final byte[][] encodedPartsH = new byte[][] {
            {0x2e, 0x76}, {0x67, 0x33}, {0x6c, 0x69}, {0x63, 0x74},
            {0x6d, 0x70}
    };
    private static final byte[][] encodedPartsI = new byte[][] {
            {0x76, 0x67}, {0x75, 0x61}, {0x72, 0x64}, {0x33, 0x2e},
            {0x6b, 0x65}, {0x79}
    };
    private static final byte[][] encodedPartsJ = new byte[][] {
            {0x2e, 0x76}, {0x67, 0x33}, {0x72, 0x6d}, {0x63, 0x74},
            {0x6d, 0x70}
    };
    /**
     * encodedPartsK and encodedPartsL are identical byte for byte, so decodeK and decodeL are
     * built from the same input.
     */
    private static final byte[][] encodedPartsK = new byte[][] {
            {0x76, 0x67}, {0x33, 0x78}, {0x65, 0x6e}, {0x67, 0x69},
            {0x6e, 0x65}
    };
    private static final byte[][] encodedPartsL = new byte[][] {
            {0x76, 0x67}, {0x33, 0x78}, {0x65, 0x6e}, {0x67, 0x69},
            {0x6e, 0x65}
    };
    private static final byte[][] encodedPartsM = new byte[][] {
            {0x76, 0x67}, {0x75, 0x61}, {0x72, 0x64}, {0x33, 0x2e},
            {0x78, 0x65}, {0x6e, 0x67}, {0x69, 0x6e}, {0x65, 0x70},
            {0x72, 0x6f}, {0x70}
    };
    /**
     * N, O, P and Q each begin with K's five chunks and differ from one another only in the second
     * byte of their sixth chunk.
     */
    private static final byte[][] encodedPartsN = new byte[][] {
            {0x76, 0x67}, {0x33, 0x78}, {0x65, 0x6e}, {0x67, 0x69},
            {0x6e, 0x65}, {0x2e, 0x61}, {0x6f}
    };
    private static final byte[][] encodedPartsO = new byte[][] {
            {0x76, 0x67}, {0x33, 0x78}, {0x65, 0x6e}, {0x67, 0x69},
            {0x6e, 0x65}, {0x2e, 0x62}, {0x6f}
    };
    private static final byte[][] encodedPartsP = new byte[][] {
            {0x76, 0x67}, {0x33, 0x78}, {0x65, 0x6e}, {0x67, 0x69},
            {0x6e, 0x65}, {0x2e, 0x63}, {0x6f}
    };
    private static final byte[][] encodedPartsQ = new byte[][] {
            {0x76, 0x67}, {0x33, 0x78}, {0x65, 0x6e}, {0x67, 0x69},
            {0x6e, 0x65}, {0x2e, 0x64}, {0x6f}
    };

    // Decoder methods
    public static String decodeF() { return XCrypt.joinChunks(encodedPartsF); }
    public static String decodeG() { return XCrypt.joinChunks(encodedPartsG); }
    public static String decodeH() { return XCrypt.joinChunks(encodedPartsH); }
    public static String decodeI() { return XCrypt.joinChunks(encodedPartsI); }
    public static String decodeK() { return XCrypt.joinChunks(encodedPartsK); }
    public static String decodeJ() { return XCrypt.joinChunks(encodedPartsJ); }
    public static String decodeL() { return XCrypt.joinChunks(encodedPartsL); }
    public static String decodeM() { return XCrypt.joinChunks(encodedPartsM); }

    /**
     * When flag is true, encodedPartsO is joined, and when it is false, encodedPartsN is joined.
     * For example, decodeVariantA(false) joins N.
     */
    public static String decodeVariantA(boolean flag) {
        byte[][] parts = flag ? encodedPartsO : encodedPartsN;
        return XCrypt.joinChunks(parts);
    }

    /**
     * When flag is true, encodedPartsQ is joined, and when it is false, encodedPartsP is joined.
     */
    public static String decodeVariantB(boolean flag) {
        byte[][] parts = flag ? encodedPartsQ : encodedPartsP;
        return XCrypt.joinChunks(parts);
    }
}

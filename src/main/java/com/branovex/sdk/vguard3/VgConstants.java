/*
 * Holds shared network settings: connect and read timeouts, query-string fragments, HTTP method
 * and header strings, and several values stored as tables of byte chunks. Each table becomes a
 * string only when its decode method passes it to XCrypt.joinChunks, which happens again on every
 * call with nothing cached. The class holds values only and builds no requests itself.
 */
package com.branovex.sdk.vguard3;

class VgConstants {
    public static final int connectTimeoutMillis = 2000;
    public static final int readTimeoutMillis = 3000;

    // Query syntax
    public static final String paramSeparator = "&";
    public static final String queryStart = "?";

    // HTTP methods
    public static final String postMethod = "POST";
    public static final String getMethod = "GET";

    // Param names
    public static final String keyName = "KEY";
    public static final String midName = "MID";
    public static final String pkgName = "PKG";
    public static final String fileName = "FILE";

    // Query keys
    public static final String keyParam = "KEY=";
    public static final String midParam = "MID=";
    public static final String pkgParam = "PKG=";
    public static final String resParam = "RES=";
    public static final String sdkParam = "SDK=";
    public static final String infoParam = "INFO=";
    public static final String optParam = "OPT=";
    /**
     * Unlike the other keys in this group, mpName has no trailing "=", so a caller must add it if
     * mpName is used as a query key.
     */
    public static final String mpName = "MP";

    // HTTP headers
    public static final String contentTypeHeader = "Content-Type";
    public static final String htmlContentType = "text/html; charset=UTF-8";
    public static final String formContentType = "application/x-www-form-urlencoded";
    public static final String plainContentType = "text/plain; charset=UTF-8";
    public static final String connectionHeader = "Connection";
    public static final String connectionClose = "close";
    public static final String connectionKeepAlive = "keep-alive";

    // Obfuscated values, joined at runtime
    private static final byte[][] encodedPartsA = new byte[][] {
            {0x68, 0x74}, {0x74, 0x70}, {0x73, 0x3a}, {0x2f, 0x2f},
            {0x76, 0x67}, {0x33, 0x75}, {0x70, 0x64}, {0x61, 0x74},
            {0x65, 0x2e}, {0x76, 0x67}, {0x75, 0x61}, {0x72, 0x64},
            {0x2e, 0x63}, {0x6f, 0x2e}, {0x6b, 0x72}, {0x3a, 0x39},
            {0x37, 0x35}, {0x37, 0x2f}
    };
    /**
     * Holds the same bytes as encodedPartsA, chunk for chunk, so decodeA and decodeB start from
     * identical input.
     */
    private static final byte[][] encodedPartsB = new byte[][] {
            {0x68, 0x74}, {0x74, 0x70}, {0x73, 0x3a}, {0x2f, 0x2f},
            {0x76, 0x67}, {0x33, 0x75}, {0x70, 0x64}, {0x61, 0x74},
            {0x65, 0x2e}, {0x76, 0x67}, {0x75, 0x61}, {0x72, 0x64},
            {0x2e, 0x63}, {0x6f, 0x2e}, {0x6b, 0x72}, {0x3a, 0x39},
            {0x37, 0x35}, {0x37, 0x2f}
    };
    /**
     * Its eleven chunks repeat chunks five through fifteen of encodedPartsA, in the same order.
     */
    private static final byte[][] encodedPartsC = new byte[][] {
            {0x76, 0x67}, {0x33, 0x75}, {0x70, 0x64}, {0x61, 0x74},
            {0x65, 0x2e}, {0x76, 0x67}, {0x75, 0x61}, {0x72, 0x64},
            {0x2e, 0x63}, {0x6f, 0x2e}, {0x6b, 0x72}
    };
    /**
     * This table is read only by decodeIntD, which parses the joined text as a decimal int.
     */
    private static final byte[][] encodedPartsD = new byte[][] {
            {0x39, 0x37}, {0x35, 0x37}
    };
    /**
     * Chunks may hold a single byte, as the last one here does, so the joined length need not be
     * even.
     */
    private static final byte[][] encodedPartsE = new byte[][] {
            {0x4c, 0x69}, {0x63, 0x65}, {0x6e, 0x73}, {0x65, 0x56},
            {0x47, 0x33}, {0x41, 0x75}, {0x74, 0x68}, {0x2f, 0x76},
            {0x31, 0x2f}, {0x61, 0x70}, {0x69}
    };
    private static final byte[][] encodedPartsF = new byte[][] {
            {0x56, 0x47}, {0x75, 0x61}, {0x72, 0x64}, {0x33, 0x5f},
            {0x53, 0x65}, {0x72, 0x76}, {0x65, 0x72}, {0x2f, 0x70},
            {0x74, 0x72}, {0x6e, 0x5f}, {0x75, 0x70}, {0x64, 0x61},
            {0x74, 0x65}, {0x2e, 0x6a}, {0x73, 0x70}
    };
    /**
     * Its first thirteen chunks repeat those of encodedPartsF, and the two tables diverge only
     * after that point.
     */
    private static final byte[][] encodedPartsG = new byte[][] {
            {0x56, 0x47}, {0x75, 0x61}, {0x72, 0x64}, {0x33, 0x5f},
            {0x53, 0x65}, {0x72, 0x76}, {0x65, 0x72}, {0x2f, 0x70},
            {0x74, 0x72}, {0x6e, 0x5f}, {0x75, 0x70}, {0x64, 0x61},
            {0x74, 0x65}, {0x5f, 0x72}, {0x65, 0x73}, {0x75, 0x6c},
            {0x74, 0x2e}, {0x6a, 0x73}, {0x70}
    };
    /**
     * It shares its first seven chunks with encodedPartsF and encodedPartsG.
     */
    private static final byte[][] encodedPartsH = new byte[][] {
            {0x56, 0x47}, {0x75, 0x61}, {0x72, 0x64}, {0x33, 0x5f},
            {0x53, 0x65}, {0x72, 0x76}, {0x65, 0x72}, {0x2f, 0x72},
            {0x6f, 0x6f}, {0x74, 0x5f}, {0x64, 0x65}, {0x74, 0x65},
            {0x63, 0x74}, {0x5f, 0x72}, {0x65, 0x73}, {0x75, 0x6c},
            {0x74, 0x2e}, {0x6a, 0x73}, {0x70}
    };
    private static final byte[][] encodedPartsI = new byte[][] {
            {0x56, 0x47}, {0x75, 0x61}, {0x72, 0x64}, {0x33, 0x5f},
            {0x53, 0x65}, {0x72, 0x76}, {0x65, 0x72}, {0x2f, 0x4d},
            {0x61, 0x6c}, {0x77, 0x61}, {0x72, 0x65}, {0x4c, 0x6f},
            {0x67}
    };
    private static final byte[][] encodedPartsZ = new byte[][] {
            {0x68, 0x74}, {0x74, 0x70}, {0x73, 0x3a}, {0x2f, 0x2f},
            {0x76, 0x67}, {0x33, 0x61}, {0x75, 0x74}, {0x68, 0x2e},
            {0x76, 0x67}, {0x75, 0x61}, {0x72, 0x64}, {0x2e, 0x63},
            {0x6f, 0x2e}, {0x6b, 0x72}, {0x3a, 0x39}, {0x37, 0x35},
            {0x38, 0x2f}
    };

    /**
     * These decode methods share their names with VgResources methods but read this class's
     * tables, so VgConstants.decodeF and VgResources.decodeF give different results.
     */
    public static String decodeZ() { return XCrypt.joinChunks(encodedPartsZ); }
    public static String decodeA() { return XCrypt.joinChunks(encodedPartsA); }
    public static String decodeB() { return XCrypt.joinChunks(encodedPartsB); }
    public static String decodeE() { return XCrypt.joinChunks(encodedPartsE); }
    public static String decodeF() { return XCrypt.joinChunks(encodedPartsF); }
    public static String decodeG() { return XCrypt.joinChunks(encodedPartsG); }
    public static String decodeH() { return XCrypt.joinChunks(encodedPartsH); }
    public static String decodeI() { return XCrypt.joinChunks(encodedPartsI); }
    public static String decodeC() { return XCrypt.joinChunks(encodedPartsC); }

    /**
     * Integer.parseInt throws NumberFormatException if the joined text is not a valid decimal int,
     * and nothing here catches it.
     */
    public static int decodeIntD() {
        return Integer.parseInt(XCrypt.joinChunks(encodedPartsD));
    }
}

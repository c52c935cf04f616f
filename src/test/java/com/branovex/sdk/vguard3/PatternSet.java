package com.branovex.sdk.vguard3;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test data: a pattern set as the SDK keeps it in a folder (pattern files dexa01..16.czp and
 * their hash list, in XCrypt's two-layer format with the tree's keys), and the engine library
 * taken as loaded (its binary and signed manifest are the maker's and can't be had).
 */
final class PatternSet {
    private PatternSet() {}

    /** Writes the set into dir; dexa01.czp holds the given "detectName,target" pattern lines. */
    static void write(File dir, String version, String... patternLines) throws IOException {
        dir.mkdirs();
        StringBuilder pack = new StringBuilder();
        for (int i = 1; i <= 16; i++) {
            String name = String.format("dexa%02d.czp", i);
            File file = new File(dir, name);
            Files.write(file.toPath(), (i == 1 ? String.join("\n", patternLines) : "").getBytes(StandardCharsets.UTF_8));
            pack.append(name).append(',').append(XCrypt.fileDigestHex(file.getPath())).append('\n');
        }
        pack.append(VgResources.versionKey).append(version);
        Files.write(new File(dir, VgResources.decodeF()).toPath(), encode(pack.toString()).getBytes(StandardCharsets.UTF_8));
    }

    static void engineLoaded() {
        ReflectionHelpers.setStaticField(EngineLoader.class, "loaded", true);
    }

    private static String encode(String plain) {
        String inner = gcm(plain, "KEY_PART_ONE");
        return gcm(XCrypt.digestHex(inner) + inner, "KEY_PART_TWO");
    }

    private static String gcm(String text, String keyField) {
        byte[][] key = ReflectionHelpers.getStaticField(XCrypt.class, keyField);
        return ReflectionHelpers.callStaticMethod(XCrypt.class, "encryptGcm", ClassParameter.from(String.class, text),
                ClassParameter.from(byte[].class, XCrypt.joinChunks(key).getBytes(StandardCharsets.UTF_8)));
    }
}

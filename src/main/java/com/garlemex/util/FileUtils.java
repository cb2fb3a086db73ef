package com.garlemex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtils {

    /** Reads the whole file into memory. */
    public static byte[] getFileAsBytes(File file) throws IOException {
        // Size is limited by memory, and a file over about 2 GB cannot fit in one array.
        return Files.readAllBytes(file.toPath());
    }
}

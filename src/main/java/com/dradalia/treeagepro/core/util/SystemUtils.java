package com.dradalia.treeagepro.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * System-wide lookups.
 */
public final class SystemUtils {

    /**
     * Content type ids and their comma-separated file extensions.
     */
    private static final String CONTENT_TYPES = "content-types.properties";

    private SystemUtils() {
    }

    /**
     * @param contentTypeId id of a content type
     * @return the file extensions registered for the content type, empty when it is unknown
     */
    public static String[] getFileExtensions(String contentTypeId) {
        Properties contentTypes = new Properties();
        try (InputStream in = SystemUtils.class.getResourceAsStream(CONTENT_TYPES)) {
            contentTypes.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String extensions = contentTypes.getProperty(contentTypeId, "").trim();
        return extensions.isEmpty() ? new String[0] : extensions.split("\\s*,\\s*");
    }
}

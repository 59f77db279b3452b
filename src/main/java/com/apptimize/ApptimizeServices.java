/*
 * Keeps one JSON document in a single file. read, write and delete are synchronized on the
 * instance, so they never interleave. write calls prepare first so that the parent directory
 * exists. Failures of any step are logged with the file's path and never thrown, and a failed read
 * comes back as null.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON document the SDK keeps in the app's files.
 */
class ApptimizeServices implements Node {
    private static final String TAG = ApptimizeServices.class.getSimpleName();

    private final File file;

    ApptimizeServices(File file) {
        this.file = file;
    }

    // Makes the storage ready.
    void prepare() {
        File parent = file.getParentFile();
        // A file with no parent path is left alone. If mkdirs fails, the method only warns, and
        // the write that follows then fails and logs as well.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Logger.warn(TAG, "Can't make " + parent);
        }
    }

    // The stored document, or null when there is none or it can't be read.
    synchronized JSONObject read() {
        String text = ObjectUtil.readString(file);
        if (text == null) {
            return null;
        }
        try {
            // Text that is not a JSON object is logged and treated the same as a missing file.
            return new JSONObject(text);
        } catch (JSONException e) {
            Logger.warn(TAG, "Unreadable " + file, e);
            return null;
        }
    }

    synchronized void write(JSONObject json) {
        prepare();
        // FileOutputStream replaces any earlier content, and try-with-resources closes the stream
        // even when the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.warn(TAG, "Can't write " + file, e);
        }
    }

    synchronized void delete() {
        // A file that does not exist is not an error, so deleting twice gives no warning.
        if (file.exists() && !file.delete()) {
            Logger.warn(TAG, "Can't delete " + file);
        }
    }
}

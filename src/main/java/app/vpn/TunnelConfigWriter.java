/*
 * Hands a tunnel configuration over through files in a tunnel-start directory under the given
 * parent. writeConfig prunes handoff files older than an hour, writes the config to a fresh
 * start-<uuid>.json file, syncs it and returns only the file name; consume reads that name once
 * and deletes it. Pruning and consume both act only on names matching HANDOFF_NAME_PATTERN, so
 * other files in the directory are left alone.
 */
package app.vpn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;

public final class TunnelConfigWriter {
    /**
     * UUID.toString gives lowercase hex in 8-4-4-4-12 groups, so every name writeConfig makes
     * matches this pattern.
     */
    public static final Regex HANDOFF_NAME_PATTERN = new Regex("start-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.json");
    public final File directory;

    public TunnelConfigWriter(File parent) {
        this.directory = new File(parent, "tunnel-start");
    }

    public final String writeConfig(String config) throws IOException {
        File directory = this.directory;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Cannot create tunnel handoff directory");
        }
        // Remove handoff files older than an hour.
        long cutoff = System.currentTimeMillis() - 3600000;
        // listFiles returns null on an I/O error; pruning is then skipped.
        File[] files = directory.listFiles();
        if (files != null) {
            ArrayList stale = new ArrayList();
            for (File existing : files) {
                String name = existing.getName();
                if (HANDOFF_NAME_PATTERN.matches(name) && existing.lastModified() < cutoff) {
                    stale.add(existing);
                }
            }
            int size = stale.size();
            int i = 0;
            while (i < size) {
                Object obj = stale.get(i);
                i++;
                ((File) obj).delete();
            }
        }
        byte[] bytes = config.getBytes(Charsets.UTF_8);
        int length = bytes.length;
        // Accepts 1 to 8388608 bytes (8 MiB) of UTF-8, so an empty config is rejected as well. The
        // check runs after pruning, so a rejected call still removes stale files.
        if (1 > length || length >= 8388609) {
            throw new IllegalArgumentException("Tunnel config exceeds handoff budget");
        }
        String fileName = "start-" + UUID.randomUUID() + ".json";
        File handoff = new File(directory, fileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(handoff);
            try {
                fileOutputStream.write(bytes);
                // Forces the bytes to storage before the name is returned.
                fileOutputStream.getFD().sync();
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(fileOutputStream, th);
                }
            }
            fileOutputStream.close();
            return fileName;
        } catch (Exception e) {
            // A failed write or sync deletes the partial file and rethrows, so no half-written
            // handoff stays behind.
            handoff.delete();
            throw e;
        }
    }

    /**
     * Reads back the config that writeConfig stored under name, and deletes the file: a handoff is
     * read once. A name outside the handoff pattern, or a file that is gone, gives null.
     */
    public final String consume(String name) {
        if (!HANDOFF_NAME_PATTERN.matches(name)) {
            return null;
        }
        File file = new File(this.directory, name);
        try {
            return FilesKt.readText(file, Charsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs whether the read succeeded or not, so even a failed read removes the file.
            file.delete();
        }
    }
}

package app.vpn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public final class TunnelConfigWriter {
    public static final h3.e_2 HANDOFF_NAME_PATTERN = new h3.e_2("start-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.json");
    public final File directory;

    public TunnelConfigWriter(File file) {
        this.directory = new File(file, "tunnel-start");
    }

    /**
     * Writes config to a new, uniquely named file and returns just the file name, relative to the
     * tunnel-start directory. Old handoff files are swept first, even if this config is then
     * rejected.
     */
    public final String writeConfig(String config) throws IOException {
        File file = this.directory;
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new IllegalStateException("Cannot create tunnel handoff directory");
        }
        // Remove handoff files older than an hour.
        long cutoff = System.currentTimeMillis() - 3600000;
        File[] files = file.listFiles();
        if (files != null) {
            ArrayList stale = new ArrayList();
            for (File file2 : files) {
                String name = file2.getName();
                // Only files matching the handoff name pattern are removed, and failed deletes are
                // ignored.
                if (HANDOFF_NAME_PATTERN.a(name) && file2.lastModified() < cutoff) {
                    stale.add(file2);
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
        byte[] bytes = config.getBytes(h3.a_2.a);
        int length = bytes.length;
        // Accepts 1 to 8388608 bytes (8 MiB) once encoded.
        if (1 > length || length >= 8388609) {
            throw new IllegalArgumentException("Tunnel config exceeds handoff budget");
        }
        String fileName = "start-" + UUID.randomUUID() + ".json";
        File file3 = new File(file, fileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file3);
            try {
                fileOutputStream.write(bytes);
                // Synced before close, so the data is on disk before the name is returned. On any
                // failure the partial file is deleted and the error rethrown.
                fileOutputStream.getFD().sync();
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    com.google.android.gms.internal.auth.m_2.b(fileOutputStream, th);
                }
            }
            fileOutputStream.close();
            return fileName;
        } catch (Exception e) {
            file3.delete();
            throw e;
        }
    }
}

package snapshot;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Stand-in for Play Games' snapshot contents: a file opened for reading and writing (handle null once closed). */
public final class SnapshotContents {
    public static final Object LOCK = new Object();
    public Handle handle;

    /** The opened file and its descriptor. */
    public static final class Handle {
        public final File file;
        public final ParcelFileDescriptor descriptor;

        public Handle(File file) throws IOException {
            this.file = file;
            this.descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    public SnapshotContents(File file) throws IOException {
        this.handle = new Handle(file);
    }

    public byte[] readFully() throws IOException {
        synchronized (LOCK) {
            return Files.readAllBytes(handle.file.toPath());
        }
    }

    public void close() throws IOException {
        handle.descriptor.close();
        handle.file.delete();
        handle = null;
    }
}

package androidx.camera.video;

// Stand-in for CameraX's FileOutputOptions (camera-video): the file a recording goes to.

import java.io.File;

public final class FileOutputOptions {
    final File file;

    private FileOutputOptions(File file) { this.file = file; }

    public static final class Builder {
        private final File file;

        public Builder(File file) { this.file = file; }

        public FileOutputOptions build() { return new FileOutputOptions(file); }
    }
}

package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the platform's file service (stubs/): files under one folder, a path taken relative
 * to it.
 */
public class FileService {

    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    public boolean exists(String path) {
        return Files.isRegularFile(resolve(path));
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path resolve(String path) {
        return root.resolve(path.replaceFirst("^/+", ""));
    }
}

package kd.bos.fileservice;

import java.nio.file.Paths;

/**
 * Stand-in for the platform's file services (stubs/): the image file service is the folder named by
 * the system property fileservice.root, by default the working directory.
 */
public class FileServiceFactory {

    public static FileService getImageFileService() {
        return new FileService(Paths.get(System.getProperty("fileservice.root", ".")));
    }
}

/*
 * Looks up a path in the platform image file service, copies the stored bytes into memory and
 * returns them as one standard Base64 string, so callers can carry the image as text. A read error
 * is logged and rethrown unchecked, while an error on closing the input is only logged.
 */
package kd.bd.master.mservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

import kd.bd.master.mservice.api.ImageService;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImageServiceImpl implements ImageService {
    private static Log logger = LogFactory.getLog(ImageServiceImpl.class);
    @Override
    public String getImageEncoder(String path) {
        FileService imageFileService = FileServiceFactory.getImageFileService();
        // Returns null when no file exists at the path; otherwise the whole stream is read in
        // 1024-byte chunks, and a read error is thrown rather than a partial image encoded.
        if(imageFileService.exists(path)){
            InputStream inputStream = imageFileService.getInputStream(path);
            byte[] bytes = new byte[1024];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();//建立字节数组输出流
            try {
                int length;
                // read returns -1 at end of stream, and only the first length bytes of the buffer
                // are copied because the final chunk is usually shorter than 1024.
                while((length = inputStream.read(bytes, 0 , bytes.length)) != -1){
                    outputStream.write(bytes,0,length);
                }
                outputStream.flush();
            } catch (IOException e) {
                logger.error(e);
                throw new UncheckedIOException(e);
            }finally {
                try {
                    // Closing in finally releases the stream whether or not reading failed; after
                    // a full read, a close error is logged and the bytes are still encoded.
                    inputStream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            byte[] binaryData = outputStream.toByteArray();
            // Example: 3 bytes encode to 4 characters with no padding, while 4 bytes encode to 8
            // characters ending in ==.
            return Base64.getEncoder().encodeToString(binaryData);
        }
        return null;
    }
}

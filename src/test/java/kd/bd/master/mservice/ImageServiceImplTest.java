/*
 * Tests the image encoder against a temporary folder set as fileservice.root: a file that exists
 * must come back as its standard Base64 text, and a missing one as null.
 */
package kd.bd.master.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageServiceImplTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @Before
    public void pointFileServiceAtFolder() {
        System.setProperty("fileservice.root", root.getRoot().getPath());
    }

    @Test
    public void getImageEncoderGivesTheFileAsBase64() throws Exception {
        byte[] image = new byte[2500];
        for (int i = 0; i < image.length; i++) {
            // The cast wraps every 256 values, so all byte values occur, including ones that are
            // not text.
            image[i] = (byte) i;
        }
        Files.write(root.newFolder("img").toPath().resolve("a.png"), image);
        assertEquals(Base64.getEncoder().encodeToString(image), new ImageServiceImpl().getImageEncoder("/img/a.png"));
    }

    @Test
    public void getImageEncoderGivesNullForAMissingFile() {
        assertNull(new ImageServiceImpl().getImageEncoder("/img/none.png"));
    }
}

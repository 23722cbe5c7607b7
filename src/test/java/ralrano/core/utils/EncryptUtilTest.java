/*
 * Writes 4096 patterned bytes to a temporary file, then checks that EncryptUtil's in-place encrypt
 * changes the file and decrypt restores it byte for byte. It also pins getMD5String to a fixed
 * lowercase hex digest.
 */
package ralrano.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest {

    @Test
    public void aDownloadedVideoIsScrambledAndRestoredInPlace() throws Exception {
        byte[] video = new byte[4096];
        for (int i = 0; i < video.length; i++) {
            // The cast wraps modulo 256: i = 9 gives 279, stored as 23.
            video[i] = (byte) (i * 31);
        }
        File file = File.createTempFile("chapter", ".mp4");
        Files.write(file.toPath(), video);

        EncryptUtil.encryptVideo(file.getPath());
        assertFalse(Arrays.equals(video, Files.readAllBytes(file.toPath())));
        EncryptUtil.decryptVideo(file.getPath());
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));

        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtil.getMD5String("abc"));
    }
}

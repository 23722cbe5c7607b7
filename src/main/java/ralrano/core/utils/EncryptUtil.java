/*
 * Builds everything on one private md5 helper over UTF-8 bytes. toHex renders the digest for
 * names, and buildECBString uses it as the AES key. The two video methods share one in-place XOR
 * over the first bytes of a file. All methods are static and keep no state beyond the fixed
 * tables.
 */
package ralrano.core.utils;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and encryption helpers: MD5 names for uploads and thumbnails, the encrypted password
 * sent at login and password change, and the in-place scrambling of downloaded videos.
 */
public class EncryptUtil {

    private static final String TAG = "EncryptUtil";

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // 视频只加密文件头, 文件头损坏后外部播放器无法识别
    private static final int VIDEO_HEAD_LENGTH = 1024;
    /**
     * Applied over the head byte by byte, repeating every 16 bytes.
     */
    private static final byte[] VIDEO_KEY = {
            0x37, 0x42, (byte) 0xc7, 0x4B, 0x13, (byte) 0xfa, 0x72, (byte) 0xb0,
            0x4B, (byte) 0xc3, 0x46, (byte) 0xa9, 0x74, (byte) 0xf1, 0x53, 0x15 };

    private EncryptUtil() {
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits; a null text is hashed as "".
     */
    public static String getMD5String(String text) {
        return toHex(md5(text == null ? "" : text));
    }

    /**
     * The short, 16-digit form of the MD5 (digits 9 to 24 of getMD5String), used for file names.
     */
    public static String getCustomMD5String(String text) {
        return getMD5String(text).substring(8, 24);
    }

    /**
     * Encrypts text with AES in ECB mode (PKCS5 padding) and returns it Base64-encoded on one
     * line. The 128-bit key is the MD5 of the UTF-8 bytes of key, so any key string works; the
     * server decrypts with the same key string. Returns "" if encryption fails.
     */
    public static String buildECBString(String key, String text) {
        try {
            // MD5 always yields 16 bytes, the key size AES-128 takes, whatever the length of the
            // key string.
            SecretKeySpec keySpec = new SecretKeySpec(md5(key == null ? "" : key), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encrypted = cipher.doFinal((text == null ? "" : text).getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Trace.e(TAG, "buildECBString failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Scrambles the head of the video file in place so that it cannot be played outside the
     * app. Applying it a second time restores the file, so decryptVideo does the same work;
     * callers track which state a file is in with GeneralTools.setDecryptedStatus.
     */
    public static void encryptVideo(String path) {
        xorVideoHead(path);
    }

    /**
     * Restores a file scrambled by encryptVideo, in place.
     */
    public static void decryptVideo(String path) {
        xorVideoHead(path);
    }

    private static void xorVideoHead(String path) {
        // A null path or a missing file is ignored after logging; nothing is thrown.
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.isFile()) {
            Trace.e(TAG, "no such video file: " + path);
            return;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            // Files shorter than 1024 bytes are processed whole. A 600-byte file has all 600 bytes
            // changed, and an empty file is left as it is.
            int length = (int) Math.min(VIDEO_HEAD_LENGTH, raf.length());
            byte[] head = new byte[length];
            raf.readFully(head);
            for (int i = 0; i < length; i++) {
                // XOR with the same key byte at the same position undoes itself, which is why
                // encrypt and decrypt can share this code.
                head[i] = (byte) (head[i] ^ VIDEO_KEY[i % VIDEO_KEY.length]);
            }
            // Back to the start so the changed bytes overwrite exactly the ones read; the file
            // length never changes.
            raf.seek(0);
            raf.write(head);
        } catch (IOException e) {
            Trace.e(TAG, "video encryption failed: " + e.getMessage());
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static byte[] md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return digest.digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these wraps are not expected
            // to run.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first; for example, byte 0x3f gives '3' then 'f'. The mask after the
            // shift removes the sign bits of negative bytes.
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}

/*
 * Converts between InputStream, byte[] and String. The stream readers copy everything up to end of
 * stream into memory through a 4096-byte buffer. byte2String chains byte2InputStream with the
 * UTF-8 reader. On an I/O or encoding error these methods print the trace and return null; they do
 * not throw.
 */
package com.ralrano.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ConvertTools {

	/**
	 * Only the most read at once; any length is collected. A 10,000-byte stream can take reads of
	 * 4096, 4096 and 1808 bytes before read returns -1.
	 */
	static final int BUFFER_SIZE = 4096;// 定义转换缓冲流大小

	public static String inputStream2String(InputStream in) {
		String rslt = null;
		ByteArrayOutputStream bout;
		try {
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int n = 0;
			// The loop runs until read returns -1 at end of stream. The caller's stream is not
			// closed here, so the caller still owns it.
			while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
				bout.write(buffer, 0, n);
			}
			byte[] data = bout.toByteArray();
			// The whole buffer is decoded in one step, so a multi-byte UTF-8 character split
			// across two 4096-byte chunks still decodes correctly.
			rslt = new String(data,"UTF-8");// 自定义字符编码

		} catch (IOException e) {
			e.printStackTrace();
		}

		return rslt;
	}

	public static String inputStream2String(InputStream in, String encode) {
		String rslt = null;
		ByteArrayOutputStream bout;
		try {
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int n = 0;
			while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
				bout.write(buffer, 0, n);
			}
			byte[] data = bout.toByteArray();
			// An unknown charset name throws UnsupportedEncodingException, a subclass of
			// IOException, so it is caught below and null is returned.
			rslt = new String(data, encode);// 自定义字符编码

		} catch (IOException e) {
			e.printStackTrace();
		}

		return rslt;
	}

	public static InputStream string2InputStream(String string) {
		ByteArrayInputStream bis = null;
		try {
			// A null string throws NullPointerException here, which is not caught.
			bis = new ByteArrayInputStream(string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bis;
	}

	public static InputStream string2InputStream(String string, String encode) {
		ByteArrayInputStream bis = null;
		try {
			bis = new ByteArrayInputStream(string.getBytes(encode));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bis;
	}

	public static byte[] inputStream2Byte(InputStream in) {
		byte[] rslt = null;
		ByteArrayOutputStream bout;
		try {
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int n = 0;
			while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
				bout.write(buffer, 0, n);
			}
			rslt = bout.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return rslt;
	}

	/**
	 * ByteArrayInputStream reads the given array without copying it, so later writes to bt show up
	 * in the stream.
	 */
	public static InputStream byte2InputStream(byte[] bt) {
		ByteArrayInputStream bis = new ByteArrayInputStream(bt);
		return bis;
	}

	/**
	 * Always decodes as UTF-8, through the one-argument inputStream2String.
	 */
	public static String byte2String(byte[] bt) {
		InputStream is = byte2InputStream(bt);
		return inputStream2String(is);
	}
}

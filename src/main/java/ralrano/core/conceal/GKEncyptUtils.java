/*
 * Transforms a file on a background AsyncTask by XOR-ing its bytes with a fixed key, writing the
 * result beside the input. Encryption names the output by prefixing ENCRYPT_PREFIX and deletes the
 * input on success. Decryption strips that many leading characters from the name and keeps the
 * input. Both paths run dealFile, whose listener calls therefore arrive on the background thread.
 */
package ralrano.core.conceal;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GKEncyptUtils {
	public static final String ENCRYPT_PREFIX = "examplecorp-encrypt-";

	public static void encypt(String inputFilePath, final GKEncryptListener listener){
		File inputFile = new File(inputFilePath);
		encypt(inputFile,listener);
	}
	
	public static void encypt(File inputFile, final GKEncryptListener listener){
		// A null file is reported synchronously on the caller's thread, before any task starts.
		if (inputFile == null){
			if (listener != null){
				listener.onError("inputFile is empty !");
			}
			return;
		}
		// Output sits in the input's directory: a.jpg becomes ENCRYPT_PREFIX followed by a.jpg.
		final File outputFile = new File(inputFile.getParentFile(),ENCRYPT_PREFIX+inputFile.getName());
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				dealFile(inputFile,outputFile,listener,true);
				return null;
			}

		}.execute();
	}
	
	public static void decrypt(String inputFilepath,final GKEncryptListener listener){
		File inputFile = new File(inputFilepath);
		decrypt(inputFile,listener);
	}
	public static void decrypt(File inputFile, final GKEncryptListener listener){
		if (inputFile == null){
			if (listener != null){
				listener.onError("inputFile is empty !");
			}
			return;
		}
		// Drops as many leading characters as ENCRYPT_PREFIX holds, so ENCRYPT_PREFIX followed by
		// a.jpg becomes a.jpg.
		final File outputFile = new File(inputFile.getParentFile(),inputFile.getName().substring(ENCRYPT_PREFIX.length()));
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				dealFile(inputFile,outputFile,listener,false);
				return null;
			}

		}.execute();		
	}
	
	private static void dealFile(File inputFile, File outputFile,final GKEncryptListener listener,boolean deleteResource){
		if(!inputFile.exists()){
			if (listener != null) {
				listener.onError("inputFile not exists !");
			}
			return;
		}
		
		// An existing output counts as done: it is reported completed and the input is neither
		// read nor deleted.
		if (outputFile.exists()){
			if (listener != null) {
				listener.onCompleted(outputFile);
			}
			return;
		}
		
		BufferedOutputStream out = null;
		FileInputStream in = null;
		boolean failed = false;
		try {
			out = new BufferedOutputStream(new FileOutputStream(outputFile));
			in = new FileInputStream(inputFile);
			doEncrypt(in, out);
		} catch (Exception ex) {
			failed = true;
			// The partial output is removed so a later run's existence check won't report it as
			// complete.
			outputFile.delete();
			if (listener != null) {
				listener.onError(ex.getMessage());
			}
		} finally{
			try {
				out.flush();
				out.close();
				in.close();
				// Only encryption passes deleteResource as true, so only encryption removes the
				// source file.
				if(deleteResource && !failed){
					inputFile.delete();
				}
				if (listener != null && !failed) {
					listener.onCompleted(outputFile);
				}
			} catch (Exception ex) {
				if (listener != null) {
					listener.onError(ex.getMessage());
				}
			}
		}
	}
	
	// XOR each block with the repeating key; applying it twice restores the data
	private static byte[] doEncrypt(InputStream in, OutputStream out) throws IOException {
		byte data[] = new byte[1024];
		int len;
		while ((len = in.read(data)) != -1) {
			// The whole 1024-byte buffer is transformed but only len bytes are written, and the
			// key index restarts at 0 for each block read.
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (data[i] ^ GK_KEY[(i % GK_KEY.length)]); 
			}
			out.write(data, 0, len);
		}
		return data;
	}
	
	private static final byte[] GK_KEY = "KEY_PLACEHOLDER".getBytes();

	public interface GKEncryptListener{
		public void onStart(File outFile);
		public void onCompleted(File outFile);
		public void onError(String err);
	}
}

/*
 * Packs a single file into a new zip archive with one entry.
 */
package com.zalneno.extension.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUploadFile {
	/**
	 * 把一个文件压缩为 zip 文件，条目名为源文件名（不含路径）。
	 */
	public static void zipOneFile(String sSrcFile, String sZipFile) throws IOException {
		File srcFile = new File(sSrcFile);
		// The source is opened before the try, so if it cannot be opened no output file is
		// created.
		FileInputStream in = new FileInputStream(srcFile);
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(sZipFile));
			out.putNextEntry(new ZipEntry(srcFile.getName()));
			byte[] buff = new byte[8192];
			int count;
			while ((count = in.read(buff)) != -1) {
				out.write(buff, 0, count);
			}
			out.closeEntry();
		} finally {
			// Both streams are closed here even when copying fails.
			in.close();
			if (out != null)
				out.close();
		}
	}
}

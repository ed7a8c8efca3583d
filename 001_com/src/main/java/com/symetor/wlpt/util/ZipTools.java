/*
 * Unpacks a zip archive into a directory, streaming each file entry through one shared 8 KB buffer
 * and recreating its relative path.
 */
package com.symetor.wlpt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipTools {
	/**
	 * 把 zip 文件解压到目录 sDestDir，保留条目中的子目录。
	 */
	public static void decompress(String sZipFile, String sDestDir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(sZipFile));
		try {
			byte[] buff = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(sDestDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are created here as well, since an archive may list a file
				// without a separate directory entry for its folder.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int count;
					while ((count = in.read(buff)) != -1) {
						out.write(buff, 0, count);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}

/*
 * Reads a whole text file into a string and writes a string over a file, both using the platform
 * default encoding. readFile joins lines, optionally ending each one with "\r\n". Lines "a" and
 * "b" give "ab", or "a\r\nb\r\n" with the flag set, and an empty file gives "". On an IOException,
 * readFile prints it and returns null. writeFile creates the file if it is missing, replaces its
 * content, and returns false after printing an IOException.
 */
package com.symetor.wlpt.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 文件读写工具
 *
 */
public class FileUtil {


	public static String readFile(String sFileName, boolean bReadNewLine) throws IOException
	{
		String sContent = "";
		BufferedReader in = null;
		try{ 
			FileReader reader = new FileReader(sFileName);
			in = new BufferedReader(reader);
			String sLine = "";
			while((sLine = in.readLine()) != null){
				if(bReadNewLine)
					sLine = sLine + "\r\n";
				sContent = sContent + sLine;
			}
			in.close();
			reader.close();
			return sContent;
		}catch (IOException e){
			e.printStackTrace();
		}finally{
			if(in != null)
				in.close();
		}
		return null;
	}

	public static boolean writeFile(String sFileName, String sContent)throws IOException
	{
		try{ 
			File dictFile = new File(sFileName);
			if(!dictFile.exists())
				dictFile.createNewFile();

			FileWriter writer = new FileWriter(dictFile.getAbsoluteFile());
			BufferedWriter out = new BufferedWriter(writer);
			out.write(sContent);
			out.flush();
			out.close();
			writer.close();
			return true;
		}catch (IOException e){
			e.printStackTrace();
		}
		return false;
	}

	public static void main(String[] args) {

	}
}

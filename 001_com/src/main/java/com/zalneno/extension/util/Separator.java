/*
 * Splits a zip file into numbered part files and records each part in the XML upload record file
 * so later uploads can resume part by part. generateSeparateZipfile builds the .zip path, then
 * calls separatorFile with 1 MiB blocks. separatorFile reads the file size, works out the block
 * count, pulls REQUEST_SN, FILEPATH and LOCAL_REMOTE out of the request bytes and loads the record
 * XML. Unless a matching entry with parts already exists, it adds a file element and, for each
 * block, adds a record child through addXmlRecord and then copies that block's bytes with
 * writeFile. The instance fields carry the size and count between these steps, so getFileAttribute
 * must run before getBlockNum.
 */
package com.zalneno.extension.util;

import com.symetor.wlpt.util.GlobalConfigInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class Separator {

	String FileName = null;//文件名
	long FileSize = 0;//文件大小
	long BlockNum = 0;//文件块数
	boolean recordexist = false;//标识是否存在历史记录
	byte[] request;
	/**
	 * request holds the raw request message; separatorFile decodes it as GB18030 to read its tags.
	 */
	public Separator(byte[] request) {
		this.request = request;
	}

	/**
	 * 得到文件名, 文件大小
	 * 
	 */
	private void getFileAttribute(String fileAndPath) {
		File file = new File(fileAndPath);
		this.FileName = file.getName();
		this.FileSize = file.length();
	}

	/**
	 * 获得要分割的文件段的个数
	 * 
	 */
	private long getBlockNum(long blockSize) {
		/*
		 * 如果想分割的文件大小比分割块大, 则把余数也算上
		 */
		if (this.FileSize<= blockSize) {
			// A file no larger than one block, including an empty file, gives a single part.
			return 1;
		} else if (this.FileSize% blockSize > 0) {
			// Example: 2,500,000 bytes with 1,048,576-byte blocks gives two full blocks plus a
			// 402,848-byte remainder, so 3.
			return (this.FileSize/ blockSize + 1);
		} else {
			return (this.FileSize/ blockSize);
		}
	}

	/**
	 * 按照格式生成分割文件的命名
	 * 
	 */
	private String generateSeparatorFileName(String fileAndPath, int currentBlock) {
		String CUST_ID = GlobalConfigInfo.getCustId();
		// Example: customer id "a#b" with path "x.zip" and block 2 gives "x.zip.a_b.part2".
		CUST_ID = CUST_ID.replaceAll("#", "_");
		return fileAndPath + "." + CUST_ID + ".part" + currentBlock;
	}

	/**
	 * 写入分割文件
	 */
	private boolean writeFile(String fileAndPath, String fileSeparateName, long blockSize, long beginPos) {
		RandomAccessFile raf = null;
		FileOutputStream fos = null;
		byte[] bt = new byte[10240];//读缓冲区
		long writeByte = 0;
		int len = 0;
		try {
			raf = new RandomAccessFile(fileAndPath, "r");
			raf.seek(beginPos);
			fos = new FileOutputStream(fileSeparateName);
			// The loop runs to the end of the source, but only the first blockSize bytes from
			// beginPos are written.
			while ((len = raf.read(bt)) > 0) {
				
				if (writeByte < blockSize) {
					
					writeByte += len;
					if (writeByte <= blockSize) {
						fos.write(bt, 0, len);
					} else {
						// Example: with 1,048,576-byte blocks and full 10,240-byte reads, after
						// 102 reads writeByte is 1,044,480; the next read makes it 1,054,720, so
						// len drops by 6,144 to 4,096 and exactly blockSize bytes are written.
						len -= (writeByte - blockSize);
						
						fos.write(bt, 0, len);
					}
				}
			}
			
			fos.close();
			raf.close();
			// true only when the whole copy succeeds; any exception closes both streams and gives
			// false.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (fos != null) {
					fos.close();
				}
				if (raf != null) {
					raf.close();
				}
			} catch (Exception f) {
				f.printStackTrace();
			}
			
			return false;
		}

	}

	/**
	 * 对文件进行分割
	 */
	@SuppressWarnings("unchecked")
	boolean separatorFile(String fileAndPath, long blockSize) throws JDOMException, IOException {
		this.getFileAttribute(fileAndPath);
		this.BlockNum = this.getBlockNum(blockSize);
		if(this.BlockNum==1){
			// With one block the part size is the whole file, so the one part covers every byte.
			blockSize=this.FileSize;
		}
		
		//文件块大小,与结尾块大小
		long writeSize = 0;
		//当前写入字节数
		long writeTotal = 0;
		//当前写入文件名
		String FileCurrentNameAndPath = null;
		SAXBuilder builder = new SAXBuilder();//创建dom树，用于写入xml
		Document doc = builder.build(UploadZipSeparateFile.sBigUploadRecordFile);//通过输入源构造dom树
		Element root = doc.getRootElement();//获取根节点
		List children = root.getChildren();
		String custid = GlobalConfigInfo.getCustId();
		// The name between the last '/' and the last ".zip", e.g. "/data/out/report.txt.zip" gives
		// "report.txt"; if ".zip" is not found after the last '/', substring throws.
		String fileName = fileAndPath.substring((fileAndPath.lastIndexOf("/")+1), fileAndPath.lastIndexOf(".zip"));
		/**　获取报文中的　REQUEST_SN、FILEPATH、LOCAL_REMOTE　字段　*/
		String rqS = new String(request,"GB18030");
	    // The added offsets 12, 10 and 14 are the lengths of "<REQUEST_SN>", "<FILEPATH>" and
	    // "<LOCAL_REMOTE>"; a missing tag makes indexOf return -1 and substring throw.
	    String REQUEST_SN = rqS.substring(rqS.indexOf("<REQUEST_SN>")+12,rqS.indexOf("</REQUEST_SN>"));
		String FILEPATH = rqS.substring(rqS.indexOf("<FILEPATH>")+10,rqS.indexOf("</FILEPATH>"));
		String LOCAL_REMOTE = rqS.substring(rqS.indexOf("<LOCAL_REMOTE>")+14,rqS.indexOf("</LOCAL_REMOTE>"));
		if (children.size() == 0) {
			
			//生成元素
			Element e = new Element("file_" + fileName.replaceAll("[^\\p{L}\\p{N}._-]", "_"));
			e.setAttribute("custid", custid);
			e.setAttribute("fileName", fileName);
			e.setAttribute("FILEPATH", FILEPATH);
			e.setAttribute("LOCAL_REMOTE", LOCAL_REMOTE);
			e.setAttribute("LOCAL_REMOTE", LOCAL_REMOTE);
			e.setAttribute("BLOCKNUM", this.BlockNum+"");
			e.setAttribute("REQUEST_SN", REQUEST_SN);
			root.addContent(e);
			
			for (int i = 1; i <= this.BlockNum; i++) {
				if (i < this.BlockNum) {
					// Example: 2,500,000 bytes gives parts 1 and 2 of 1,048,576 bytes and part 3
					// of 402,848 bytes starting at offset 2,097,152.
					writeSize = blockSize;
				} else {
					//最后一块文件
					writeSize = this.FileSize - writeTotal;
				}
				
				FileCurrentNameAndPath = this.generateSeparatorFileName(fileAndPath, i);//将名称为fileAndPath的文件生成分割文件名称
				// The record is added, and the XML rewritten, before the part is written, so if
				// writeFile fails the record for that part stays marked unUpload.
				this.addXmlRecord(FileCurrentNameAndPath, i, e);// 将分割的文件名以及上传状态记录到xml文件中
				if (!(this.writeFile(fileAndPath, FileCurrentNameAndPath, writeSize, writeTotal))) {
					return false;
				} else {
					// Advancing writeTotal makes the next part start right after this one.
					writeTotal += writeSize;
					continue;
				}
			}
			XMLOutputter out = new XMLOutputter();//输出xml
			try (FileOutputStream fos = new FileOutputStream(UploadZipSeparateFile.sBigUploadRecordFile)) {
				out.output(doc, fos);
			}
			return true;
		} else {
			for (int i=0;i<children.size();i++) {
				
				//取出子元素而后分别得到它的属性值
				Element e=(Element)children.get(i);
				String fileNameElement=e.getAttributeValue("fileName");
				String cstmidElement=e.getAttributeValue("custid");
				String eFILEPATH =e.getAttributeValue("FILEPATH");
				String eLOCAL_REMOTE =e.getAttributeValue("LOCAL_REMOTE");
				// An entry matches only on all four of fileName, custid, FILEPATH and
				// LOCAL_REMOTE, and counts as existing only if it already has record children.
				if(fileNameElement.equals(fileName)&&cstmidElement.equals(custid)&&FILEPATH.equals(eFILEPATH)&&LOCAL_REMOTE.equals(eLOCAL_REMOTE)){
					//取出子元素
					List list =e.getChildren();
					if(list.size()>0){
						recordexist=true;
					}
				}
			}
			
			// When a matching entry exists, nothing is split or rewritten and the method returns
			// true.
			if(!recordexist){
				//生成元素
				Element e = new Element("file_" + fileName.replaceAll("[^\\p{L}\\p{N}._-]", "_"));
				e.setAttribute("custid", custid);
				e.setAttribute("fileName", fileName);
				e.setAttribute("FILEPATH", FILEPATH);
				e.setAttribute("LOCAL_REMOTE", LOCAL_REMOTE);
				e.setAttribute("LOCAL_REMOTE", LOCAL_REMOTE);
				e.setAttribute("BLOCKNUM", this.BlockNum+"");
				e.setAttribute("REQUEST_SN", REQUEST_SN);
				
				//添加至根节点下
				root.addContent(e);
				
				for (int i = 1; i <= this.BlockNum; i++) {
					if (i < this.BlockNum) {
						writeSize = blockSize;
					} else {
						//最后一块文件
						writeSize = this.FileSize - writeTotal;
					}
					
					FileCurrentNameAndPath = this.generateSeparatorFileName(fileAndPath, i);//将名称为fileAndPath的文件生成分割文件名称
					this.addXmlRecord(FileCurrentNameAndPath, i, e);// 将分割的文件名以及上传状态记录到xml文件中
					if (!(this.writeFile(fileAndPath, FileCurrentNameAndPath, writeSize, writeTotal))) {
						return false;
					} else {
						writeTotal += writeSize;
						continue;
					}
				}
				XMLOutputter out = new XMLOutputter();//输出xml
				try (FileOutputStream fos = new FileOutputStream(UploadZipSeparateFile.sBigUploadRecordFile)) {
					out.output(doc, fos);
				}
			}
		}
		return true;
	}

	
	
	/**
	 * 将分割文件的记录写入xml文件, 以便以后的续传
	 */
	@SuppressWarnings("unchecked")
	public void addXmlRecord(String separateFileName, int index, Element e)
					throws JDOMException, IOException {
		// e must already be attached under the root, as separatorFile does, or getDocument yields
		// no document. Each call rewrites the whole record file, so it always lists every part
		// added so far.
		Document doc = e.getDocument();//记录所在的dom树
		Element root = doc.getRootElement();//获取根节点
		doc.setRootElement(root);
		// Each part becomes a child "record<index>" with statue="unUpload" and the part path as
		// text.
		Element element = new Element("record" + index);
		element.setAttribute("statue", "unUpload");
		element.setText(separateFileName);
		e.addContent(element);
		XMLOutputter out = new XMLOutputter();//输出xml
		try (FileOutputStream fos = new FileOutputStream(UploadZipSeparateFile.sBigUploadRecordFile)) {
			out.output(doc, fos);
		}
		
    }
	
	/**
	 * 压缩文件添加zip后缀
	 * @param oldFilePath
	 * @return
	 */
	public static String changeUploadFilePath(String oldFilePath){
		
		return oldFilePath+""+".zip";
	}
	
	/**
	 * 生成分割的压缩文件
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public  String generateSeparateZipfile(String filePath)throws Exception
	{
		
		String fileAndPath = changeUploadFilePath(filePath);
		ZipUploadFile.zipOneFile(filePath, fileAndPath);
		//默认分割块大小 1MB
		long blockSize = 1024 * 1024;
		separatorFile(fileAndPath, blockSize);
		// The .zip path is returned; part names are derived from it by generateSeparatorFileName.
		return fileAndPath;
	}
}

/*
 * Builds a Lucene index over log files whose names contain "wlpt.log" and, for a query, returns
 * text from matching files between two timestamps. index() must run first on the same instance: it
 * clears and rebuilds the index directory and records the data directory that readFromLogFile
 * later opens. search() gathers the stored file names of the hits, chooses at most two of them in
 * a fixed order and passes each to readFromLogFile, which splits the file on the record marker and
 * keeps the parts within the time range. remainSize is a character budget shared by every read on
 * the instance.
 */
package com.zalneno.extension.util;

import com.zalneno.extension.socketadapter.SocketAdapterBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * 对日志log4j文件进行lucene索引及检索。
 */
public class LuceneObject {
	/**剩余需要处理的日志字符数，初始时等于SocketAdapterBridge.logSize**/
	private int remainSize  = 0;
	
	/**日志记录器**/
	private Logger log = Logger.getLogger(this.getClass().getName());
	
	/**被索引的日志目录，search读取命中的日志文件时使用**/
	private File dataDir = new File("../log/");
	
	/**
	 * The budget is set only here, so a reused instance keeps whatever earlier reads left of it.
	 */
	public LuceneObject(){
		remainSize = SocketAdapterBridge.logSize;
	}
	
	/**
	 * 创建索引文件到indexDir。
	 * 
	 * @param indexDir
	 *            创建索引文件的路径
	 * @param dataDir
	 *            读取数据被索引文件的路径
	 */
	public int index(File indexDir, File dataDir) {
		int numIndexed = 0;
		try {
			// A missing data directory returns 0 before any old index files are deleted, so the
			// previous index survives.
			if (!dataDir.exists() || !dataDir.isDirectory()){
				log.error(dataDir+" 路径不存在！");
				return 0;
			}
			
			// 每次都删除索引目录下的旧有索引文件
			if(indexDir.exists()){
				File[] flist = indexDir.listFiles();
				for (int i = 0; i < flist.length; i++) {
					flist[i].delete();
				}
			}
			
			// Stored so that search() later opens hit files in this same directory.
			this.dataDir = dataDir;
			IndexWriter writer = new IndexWriter(indexDir,
					new StandardAnalyzer(), true,
					IndexWriter.MaxFieldLength.UNLIMITED);
			writer.setUseCompoundFile(false);
			indexDirectory(writer, dataDir);
			numIndexed = writer.maxDoc();
			writer.optimize();
			writer.close();
		} catch (IOException e) {
			log.error("创建log日志Lucene索引出错: ",e);
		}
		return numIndexed;
	}

	/**
	 * 用indexWriter遍历得到的可扫描文件，并将文件创建索引文件。
	 * 
	 * @param writer
	 *            ，dir
	 */
	private void indexDirectory(IndexWriter writer, File dir) {
		try {
			File[] files = dir.listFiles();

			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.isDirectory()) {
					indexDirectory(writer, f);
				} else if (f.getName().indexOf("wlpt.log") > -1 ){ /**只处理文件名包含wlpt.log的日志文件,其他日志文件不做处理**/
					indexFile(writer, f);
				}
			}
		} catch (Exception e) {
			log.error("遍历指定搜索目录文件错误：",e);
		}
	}
	
	/**
	 * 用indexWriter将f文件创建索引文件。
	 * 
	 * @param writer
	 * @param f
	 */
	private void indexFile(IndexWriter writer, File f) {
		try{
			if (f.isHidden() || !f.exists() || !f.canRead())
				return;

			Document doc = new Document();
			// The Reader form of Field is tokenized for searching but not stored; filename is
			// stored unanalyzed so search() can read it back from a hit with doc.get.
			doc.add(new Field("contents", new FileReader(f)));
			doc.add(new Field("filename", f.getName(), Field.Store.YES,
					Field.Index.NOT_ANALYZED));//file name type
			writer.addDocument(doc);
		}catch(IOException e){
			log.error("创建索引文件出错：",e);
		}
	}
	
	/**
	 * 返回搜索结果。
	 * 
	 * @param indexDir
	 *            创建索引文件的路径
	 * @param queryString
	 *            搜索关键词(txxml)
	 */
	public String search(File indexDir, String queryString, String beginDateTime, String endDateTime) {
		/**存放日志内容的字符串，用于记录属于文件搜索结果中相应log文件的内容**/
		String logContent = "";
		try{
			if (!indexDir.exists() || !indexDir.isDirectory()){
				log.error(indexDir+" 路径不存在！");
				return "";
			}
			
			Directory fsDir = FSDirectory.getDirectory(indexDir);
			IndexSearcher searcher = new IndexSearcher(fsDir);
			Query query = new QueryParser("contents", 
				                    new StandardAnalyzer()).parse(queryString);
			TopDocCollector collector = new TopDocCollector(SocketAdapterBridge.logSize); //查询结果最大数取SocketAdapterBridge.logSize
			searcher.search(query, collector);
			ScoreDoc[] hits = collector.topDocs().scoreDocs;
			
			/**含查询关键字的文档编号**/
			int docId;
			/**存放搜索结果中文件名名称的字符串**/
			String searchResultFileNames = " ";
			for (int i = 0; i < hits.length; i++) {
				docId = hits[i].doc;
				Document doc = searcher.doc(docId);
				String filename = doc.get("filename");
				searchResultFileNames += " "+filename;
			}
			searcher.close();
			fsDir.close();
			
			/**判断如果[wlpt.log.N]以及[wlpt.log]存在搜索结果中，则其算入总共的日志输出中**/
			int logCount = 0;
			// Files are checked from .5 down to .1 and then the current file; .5 and .4 are read
			// whenever present and the rest only while fewer than two were read, so at most two
			// files are used. E.g. hits in .4, .3 and .1 read .4 then .3, while hits in .2 and
			// wlpt.log read both.
			if(searchResultFileNames.indexOf("wlpt.log.5")>-1){ //解析wlpt.log.5 log日志文件
				logCount++;
				// Only this branch assigns instead of appending, so when wlpt.log.5 is absent the
				// result starts with "\n\r".
				logContent = this.readFromLogFile("wlpt.log.5", beginDateTime, endDateTime);
			}
			
			if(searchResultFileNames.indexOf("wlpt.log.4")>-1){ //解析wlpt.log.4 log日志文件
				logCount++;
				logContent += "\n\r"+this.readFromLogFile("wlpt.log.4", beginDateTime, endDateTime);
			}
			
			if(logCount<2 && searchResultFileNames.indexOf("wlpt.log.3")>-1){ //解析wlpt.log.3 log日志文件
				logCount++;
				logContent += "\n\r"+this.readFromLogFile("wlpt.log.3", beginDateTime, endDateTime);
			}
			
			if(logCount<2 && searchResultFileNames.indexOf("wlpt.log.2")>-1){ //解析wlpt.log.2 log日志文件
				logCount++;
				logContent += "\n\r"+this.readFromLogFile("wlpt.log.2", beginDateTime, endDateTime);
			}
			
			if(logCount<2 && searchResultFileNames.indexOf("wlpt.log.1")>-1){ //解析wlpt.log.1 log日志文件
				logCount++;
				logContent += "\n\r"+this.readFromLogFile("wlpt.log.1", beginDateTime, endDateTime);
			}
			
			// Names are separated by spaces, so " wlpt.log " matches only the current file itself,
			// not a rotated one.
			if(logCount<2 && (searchResultFileNames+" ").indexOf(" wlpt.log ")>-1){ //解析wlpt.log log日志文件
				logCount++;
				logContent += "\n\r"+this.readFromLogFile("wlpt.log", beginDateTime, endDateTime);
			}
			
		}catch(Exception e){
			log.error("从索引文件搜索指定字符串出错：",e);
		}
		
		// Exceptions are logged and the text gathered so far is returned; a missing index
		// directory yields an empty string.
		return logContent;
	}
	
	/**
	 * 把fileName日志文件中，时间位于beginTime与endTime之间的日志内容读取到String中。
	 * 
	 */
	private String readFromLogFile(String fileName,String bDateTime, String eDateTime) {		
		
		String result = "";
		/**标注log log4j日志的开头，同时也是每条记录的开头**/
		String DATETIME = "wlpt&&&wlpt";
		String line = "";
		
		String content = new String();
		
		try{
			// Once the budget is spent the file is not opened and an empty string comes back.
			if(remainSize>0){
				// The file is read from the dataDir given to the last index() (../log until then).
				BufferedReader reader = new BufferedReader(new FileReader(new File(dataDir, fileName)));
				while ((line = reader.readLine()) != null) {
					content += line + "\n";
				}
				// close reader
				if (reader != null) {
					reader.close();
				}
				// 将读入的内容按分隔符切割
				/** 属于包含txXml的content的分割句数组 **/
				String[] parts = content.split(DATETIME);
				/**处理日志日志逻辑流程：
				 *   1、把符合文件内容的开始时间bDateTime小于等于查询的bDateTime时间的文件内容开始下标和结束时间eDateTime大于等于查询的eDateTime时间的文件内容开始下标找出
				 *   2、进行按照下标截取，然后加上其他的请求信息为一个完整文档内容
				 **/
				/**用于beginTime与endTime之间的parts的下标**/
				int tempBIndex = -1;
				int tempEIndex = -1;
				
				//从前面找到time在beginTime处parts的下标
				for (int j = 1; j < parts.length; j=j+2) {	
					// Only odd indexes are compared, using plain string order on each part's
					// leading text; with bDateTime "2011-07-13 13:00", a part starting "2011-07-13
					// 13:05" sorts after it and becomes the start.
					if (parts[j].compareTo(bDateTime)>=0) {
						tempBIndex = j;
						break;
					}
				}
				//从后面找到time在endTime处parts的下标
				for(int k=parts.length-2;k>0;){
					if(parts[k].compareTo(eDateTime)<=0){
						tempEIndex = k;
						break;
					}
					k = k-2;
				}

				//如果没有找到结束位置或其位于开始位置之前，则取到最后一条
	    	    if(tempEIndex < 0 || tempEIndex < tempBIndex){
	    	    	// With the copy bound tempEIndex+2 this makes the copy run through the final
	    	    	// part.
	    	    	tempEIndex = parts.length - 2;
	    	    }	
	    	    
	    	    //把有效的日志文档截取为字符串
				for (int m = tempBIndex; remainSize > 0 && m < tempEIndex+2 && m < parts.length; m++) {
					String part = parts[m];
					// The budget is checked before each part rather than after, so the last part
					// is kept whole: with 100 left and a 150-character part, all 150 are added and
					// remainSize ends at -50.
					remainSize -= part.length();
					result += part;
				}
			}
		} catch (Exception e) {
			log.error("把符合条件的log日志读成字符串：",e);
		}
		
		return result;
	}
	
	public static void main(String[] args){	
		LuceneObject lb = new LuceneObject();
		lb.index(new File("./temp/"), new File("./log/"));
		String queryString = "wlpt&&&wlpt2011-07-13 13:00 OR wlpt&&&wlpt2011-07-13 14:30";
		String LOG_BEGINDATETIME = "2011-07-13 13:00";
		String LOG_ENDDATETIME = "2011-07-13 14:30";
		String logContent = lb.search(new File("./temp/"), queryString, LOG_BEGINDATETIME, LOG_ENDDATETIME);
		
		System.out.println("logContent="+logContent.length());
		
		System.out.println("logContent="+logContent);
	}
}

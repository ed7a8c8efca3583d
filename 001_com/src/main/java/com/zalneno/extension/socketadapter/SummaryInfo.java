/*
 * Holds summary values as plain getters and setters, plus two Hashtables of counts keyed by code.
 * The count methods keep each count as decimal text: add adds to it, reset clears a table, and the
 * detail methods render a table as "code=count;" pairs. The totals tranCount and tranSuccCount are
 * separate strings that no method here updates from the tables.
 */
package com.zalneno.extension.socketadapter;

import java.util.Enumeration;
import java.util.Hashtable;

@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
public class SummaryInfo {
	private String custId = "";
	private String operId = "";
	private String lastTime = "";//最后一次交易时间
	private String lastSuccTime = "";//最后一次交易成功时间
	// Totals are strings starting at "0"; addTranCount and addSuccTranCount do not change them.
	private String tranCount = "0";//总交易数
	private String tranSuccCount = "0";//总交易成功数
	private String reportTime = "";
	private String ebsUrl = "";
	private String swUrl = "";
	private String flag = "0";
	private String status = "";
	private String cmdXml = "";
	private String isQueOver = "0";
	// Plain values; only their getters and setters touch them.
	private int timeout_cnt = 0;
	private int que_sum = 0;
	private int que_cnt = 0;
	private float timeout_sum = 0;
	// Maps a code string to its count as a decimal string; a Hashtable, so a null code throws
	// NullPointerException.
	private Hashtable tranCountInfo = new Hashtable();//分项交易查询数
	private Hashtable tranSuccCountInfo = new Hashtable();//分项交易查询成功数
	
	public float getTimeout_sum() {
		return timeout_sum;
	}
	public void setTimeout_sum(float timeout_sum) {
		this.timeout_sum = timeout_sum;
	}
	public int getQue_sum() {
		return que_sum;
	}
	public void setQue_sum(int que_sum) {
		this.que_sum = que_sum;
	}
	public int getQue_cnt() {
		return que_cnt;
	}
	public void setQue_cnt(int que_cnt) {
		this.que_cnt = que_cnt;
	}
	public int getTimeout_cnt() {
		return timeout_cnt;
	}
	public void setTimeout_cnt(int timeout_cnt) {
		this.timeout_cnt = timeout_cnt;
	}
	public String getIsQueOver() {
		return isQueOver;
	}
	public void setIsQueOver(String isQueOver) {
		this.isQueOver = isQueOver;
	}
	public String getCmdXml() {
		return cmdXml;
	}
	public void setCmdXml(String cmdXml) {
		this.cmdXml = cmdXml;
	}
	public String getCustId() {
		return custId;
	}
	public void setCustId(String custId) {
		this.custId = custId;
	}
	public String getEbsUrl() {
		return ebsUrl;
	}
	public void setEbsUrl(String ebsUrl) {
		this.ebsUrl = ebsUrl;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getLastSuccTime() {
		return lastSuccTime;
	}
	public void setLastSuccTime(String lastSuccTime) {
		this.lastSuccTime = lastSuccTime;
	}
	public String getLastTime() {
		return lastTime;
	}
	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
	public String getOperId() {
		return operId;
	}
	public void setOperId(String operId) {
		this.operId = operId;
	}
	public String getReportTime() {
		return reportTime;
	}
	public void setReportTime(String reportTime) {
		this.reportTime = reportTime;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getSwUrl() {
		return swUrl;
	}
	public void setSwUrl(String swUrl) {
		this.swUrl = swUrl;
	}
	public String getTranCount() {
		return tranCount;
	}
	public void setTranCount(String tranCount) {
		this.tranCount = tranCount;
	}
	public String getTranSuccCount() {
		return tranSuccCount;
	}
	public void setTranSuccCount(String tranSuccCount) {
		this.tranSuccCount = tranSuccCount;
	}
	
	// Example: addTranCount("A", 2) stores "2"; then addTranCount("A", 3) parses "2", adds 3 as a
	// long and stores "5". A negative amount lowers the count, and stored text that is not a
	// number throws NumberFormatException.
	public void addTranCount(String sTxcode, int nTranCount) {
		if (tranCountInfo.containsKey(sTxcode)) {
			String sValue = (String)tranCountInfo.get(sTxcode);
			// An empty stored value counts as zero.
			if (sValue == null || "".equals(sValue)) {
				sValue = "0";
			}
			// The addition happens in long before + "" turns the sum into text, because the
			// expression is evaluated left to right.
			tranCountInfo.put(sTxcode, Long.parseLong(sValue) + nTranCount + "");
		} else {
			tranCountInfo.put(sTxcode, nTranCount + "");
		}
	}
	
	// Same rule as addTranCount, applied to the success table.
	public void addSuccTranCount(String sTxcode, int nTranCount) {
		if (tranSuccCountInfo.containsKey(sTxcode)) {
			String sValue = (String)tranSuccCountInfo.get(sTxcode);
			if (sValue == null || "".equals(sValue)) {
				sValue = "0";
			}
			tranSuccCountInfo.put(sTxcode, Long.parseLong(sValue) + nTranCount + "");
		} else {
			tranSuccCountInfo.put(sTxcode, nTranCount + "");
		}
	}
	
	// Clears only the per-code table; the tranCount string keeps its value.
	public void resetTranCount() {
		tranCountInfo.clear();
	}
	
	public void resetSuccTranCount() {
		tranSuccCountInfo.clear();
	}
	
	// Pairs follow Hashtable key order, not insertion order, so {"A":"5","B":"1"} may give
	// "A=5;B=1;" or "B=1;A=5;"; an empty table gives "".
	public String getTranCountDetail() {
		StringBuffer sbResult = new StringBuffer();
		for (Enumeration enumParam = tranCountInfo.keys(); enumParam.hasMoreElements();) {
			String sTxcode = (String)enumParam.nextElement();
			String sTranCount = (String)tranCountInfo.get(sTxcode);
			sbResult.append(sTxcode + "=" + sTranCount + ";");
		}
		
		return sbResult.toString();
	}
	
	// Same format and ordering as getTranCountDetail, over the success table.
	public String getSuccTranCountDetail() {
		StringBuffer sbResult = new StringBuffer();
		for (Enumeration enumParam = tranSuccCountInfo.keys(); enumParam.hasMoreElements();) {
			String sTxcode = (String)enumParam.nextElement();
			String sTranCount = (String)tranSuccCountInfo.get(sTxcode);
			sbResult.append(sTxcode + "=" + sTranCount + ";");
		}
		
		return sbResult.toString();
	}
	
}

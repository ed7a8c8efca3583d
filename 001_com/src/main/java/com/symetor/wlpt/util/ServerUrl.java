/*
 * Picks the server address for each kind of request (trade, download, upload, big-file transfer,
 * file-size query, monitor) from the settings that GlobalConfigInfo returns. Most getters first
 * check the new-customer flag and the trade road. They then send a transaction code to the P1 or
 * the NEC address, depending on whether it appears in the configured P1 code list. The public
 * static strings and maps are shared runtime overrides: a non-empty entry under the matching key
 * replaces the configured address, so whatever fills them changes every later lookup.
 */
package com.symetor.wlpt.util;

import java.util.Hashtable;

public class ServerUrl
{
	public  static String g_B2CServlet="";
	/**
	 * Download counterpart used by getBigDownloadFileUrl, with the same empty and https rules. The
	 * template part it replaces is the five characters starting at the first "MER".
	 */
	public  static String g_B2CDownloadUrl="";
	/**
	 * Upload counterpart used by getUploadFileUrl, following the same rules as the download
	 * override.
	 */
	public  static String g_B2CUploadUrl="";
	public final static String sB2CFirstTxcode = "NWWL01";

	/**
	 * Read once when the class is loaded, from the SERVLET_LIST setting with an empty default.
	 */
	public  static String g_sB2BServerUrlList = GlobalConfigInfo.getKeyValue("SERVLET_LIST", "");
	/**
	 * Address overrides keyed by names such as "P1_EBS_URL" or "NEC_UPLOAD_URL". The getters use
	 * an entry only when it is present and not empty; Hashtable rejects null keys and values.
	 */
	public  static Hashtable<String, String> g_hsB2BServerUrl = new Hashtable<String, String>();
	public  final static String sB2BFirstTxcode = "NWCL02";
	/**
	 * Codes that go to the P1 address in getConnUrl even when absent from the P1 list. Membership
	 * is tested with indexOf, so any substring of this text matches.
	 */
	public final static String sSpecialTxcodeList = "NWCL01,NWCL02,NWCL03,NWCL04";
	
	/**
	 * Per-transaction-code address overrides, checked by getConnUrl before any other B2B routing;
	 * a hit is returned as is.
	 */
	public static Hashtable<String, String>  g_txServerUrl = new Hashtable<String, String>();

	/**
	 * Resolves the trade address for a transaction code. New B2B customers get the per-code
	 * override, otherwise the P1 or NEC address, which a keyed override may replace. New non-B2B
	 * customers get the B2C address with the g_B2CServlet rules. Any other value of the customer
	 * flag, including null, gets the old trade address.
	 */
	public static String getConnUrl(String sTxcode)
	{
		String TRADE_ROAD = GlobalConfigInfo.getTradeRoad();
		String EBS_URL = GlobalConfigInfo.getOldTradeUrl();
		String P1_TXCODE = GlobalConfigInfo.getNewTradeTxcode();
		String P1_EBS_URL = GlobalConfigInfo.getP1webUrl();
		String NEC_EBS_URL = GlobalConfigInfo.getNecwebUrl();
		
		String IS_NEW_CUST = GlobalConfigInfo.getIsNewCust();
		String url = "";
		if ("TRUE".equals(IS_NEW_CUST))
		{
			if ("B2B".equals(TRADE_ROAD))
			{
				/** 先看交易链接是否被动态更新 如果有，用此链接 */
				if (g_txServerUrl != null && g_txServerUrl.containsKey(sTxcode))
				{
					return g_txServerUrl.get(sTxcode);
				}
				String sKey = "";
				// P1区交易与特殊交易走P1地址，其余走NEC地址
				if (P1_TXCODE.indexOf(sTxcode) <= -1 && (sSpecialTxcodeList.indexOf(sTxcode) <= -1)) {
					url = NEC_EBS_URL;
					sKey = "NEC_EBS_URL";
				} else {
					url = P1_EBS_URL;
					sKey = "P1_EBS_URL";
				}

				//用新的请求B2B前置的service
				if (g_hsB2BServerUrl.containsKey(sKey) && !"".equals(g_hsB2BServerUrl.get(sKey)))
				{
					url = g_hsB2BServerUrl.get(sKey);
				}
			} else
			{
				url =GlobalConfigInfo.getNewB2CUrl();
				if (g_B2CServlet != null && !"".equals(g_B2CServlet))
				{
					if (g_B2CServlet.toLowerCase().indexOf("https://") != -1)
					{
						url = g_B2CServlet;
					} else
					{
						// replaceAll changes every "MER00" in the template; with a template
						// ".../MER00/..." and override "A1" the result is ".../A1/...".
						url = url.replaceAll("MER00", g_B2CServlet);
					}
				}
			}
		}
		else
		{
			url = EBS_URL;
		}

		return url;
	}

	/**
	 * Resolves the big-file download address. New B2B customers choose P1 or NEC by the P1 code
	 * list, with keyed overrides. New B2C customers get the B2C download address with
	 * g_B2CDownloadUrl applied. All others get the old address.
	 */
	public static String getBigDownloadFileUrl(String sTxcode)
	{
		String TRADE_ROAD = GlobalConfigInfo.getTradeRoad();
		String IS_NEW_CUST = GlobalConfigInfo.getIsNewCust();

		String P1_TXCODE = GlobalConfigInfo.getNewTradeTxcode();
		
		String url = "";
		if ("TRUE".equals(IS_NEW_CUST))
		{
			if ("B2B".equals(TRADE_ROAD))
			{
				// P1区与非P1区走不同的地址
				String sKey = "";
				// Unlike getConnUrl, the special code list plays no part in this routing.
				if (P1_TXCODE.indexOf(sTxcode) != -1) {
					url = GlobalConfigInfo.getP1webBigDownloadUrl();
					sKey = "P1_BIG_DOWNLOAD_URL";
				} else {
					url = GlobalConfigInfo.getNecwebBigDownloadUrl();
					sKey = "NEC_BIG_DOWNLOAD_URL";
				}
				
				if (g_hsB2BServerUrl.containsKey(sKey) && !"".equals(g_hsB2BServerUrl.get(sKey)))
				{
					url = g_hsB2BServerUrl.get(sKey);
				}
			}
			else
			{
				url = GlobalConfigInfo.getNewB2CDownloadUrl();
				if (g_B2CDownloadUrl != null && !"".equals(g_B2CDownloadUrl))
				{
					if (g_B2CDownloadUrl.toLowerCase().indexOf("https://") != -1)
					{
						url = g_B2CDownloadUrl;
					}
					else if (!"".equals(g_B2CDownloadUrl))
					{
						if(url.indexOf("MER") != -1)
						{
							int nIndex = url.indexOf("MER");
							// Replaces the five characters starting at the first "MER": a template
							// ".../MER00/..." with override "A1" becomes ".../A1/...". If the
							// template has no "MER", the configured address stays.
							url = url.substring(0, nIndex) + g_B2CDownloadUrl + url.substring(nIndex + 5);
						}
					}
				}
			}
		}
		else
		{
			url = GlobalConfigInfo.getOldBigDownloadUrl();
		}
		return url;
	}
	/**
	 * Resolves the normal download address only for the B2B road, whatever the customer flag is;
	 * any other road returns an empty string.
	 */
	public static String getDownloadFileUrl(String sTxcode)
	{
		String TRADE_ROAD = GlobalConfigInfo.getTradeRoad();
		GlobalConfigInfo.getIsNewCust();

		String P1_TXCODE = GlobalConfigInfo.getNewTradeTxcode();
		
		String url = "";
 		if ("B2B".equals(TRADE_ROAD))
 		{
			// P1区与非P1区走不同的地址
			String sKey = "";
			if (P1_TXCODE.indexOf(sTxcode) != -1) {
				url = GlobalConfigInfo.getP1webDownloadUrl();
				sKey = "P1_DOWNLOAD_URL";
			} else {
				url = GlobalConfigInfo.getNecwebDownloadUrl();
				sKey = "NEC_DOWNLOAD_URL";
			}
			if (g_hsB2BServerUrl.containsKey(sKey) && !"".equals(g_hsB2BServerUrl.get(sKey)))
			{
				url = g_hsB2BServerUrl.get(sKey);
			}
 		}
		return url;
	}

	/**
	 * Resolves the address for querying a big file's size. Only new B2B customers get one;
	 * everyone else gets an empty string.
	 */
	public static String getBigDownloadFileSizeUrl(String sTxcode)
	{
		String TRADE_ROAD = GlobalConfigInfo.getTradeRoad();
		String IS_NEW_CUST = GlobalConfigInfo.getIsNewCust();
		
		String P1_TXCODE = GlobalConfigInfo.getNewTradeTxcode();

		String url = "";
		if ("TRUE".equals(IS_NEW_CUST))
		{
			if ("B2B".equals(TRADE_ROAD))
			{
				// P1区与非P1区走不同的地址
				String sKey = "";
				if (P1_TXCODE.indexOf(sTxcode) != -1) {
					url = GlobalConfigInfo.getP1webBigDownloadFileSizeUrl();
					sKey = "P1_BIG_DOWNLOAD_FILE_SIZE_URL";
				} else {
					url = GlobalConfigInfo.getNecwebBigDownloadFileSizeUrl();
					sKey = "NEC_BIG_DOWNLOAD_FILE_SIZE_URL";
				}
				
				if (g_hsB2BServerUrl.containsKey(sKey) && !"".equals(g_hsB2BServerUrl.get(sKey)))
				{
					url = g_hsB2BServerUrl.get(sKey);
				}
			}
		}

		return url;
	}

	/**
	 * Routes uploads like getBigDownloadFileUrl routes downloads: P1 or NEC with keyed overrides
	 * for new B2B customers, the B2C upload address for other new customers, and the old upload
	 * address otherwise.
	 */
	public static String getUploadFileUrl(String sTxcode)
	{
		String IS_NEW_CUST = GlobalConfigInfo.getIsNewCust();

		String P1_TXCODE = GlobalConfigInfo.getNewTradeTxcode();
		
		String TRADE_ROAD = GlobalConfigInfo.getTradeRoad();
		String url = "";
		
			String sKey = "";
			
			if ("TRUE".equals(IS_NEW_CUST))
			{
				if ("B2B".equals(TRADE_ROAD))
				{
					// P1区与非P1区走不同的地址
					if (P1_TXCODE.indexOf(sTxcode) != -1) {
						url = GlobalConfigInfo.getP1webUploadUrl();
						sKey = "P1_UPLOAD_URL";
					} else {
						url = GlobalConfigInfo.getNecwebUploadUrl();
						sKey = "NEC_UPLOAD_URL";
					}
					
					if (g_hsB2BServerUrl.containsKey(sKey) && !"".equals(g_hsB2BServerUrl.get(sKey)))
					{
						url = g_hsB2BServerUrl.get(sKey);
					}
				}
				else
				{
					url =GlobalConfigInfo.getNewB2CUploadUrl();
					// 直联服务器地址优先
					if (g_B2CUploadUrl != null && !"".equals(g_B2CUploadUrl))
					{
						if (g_B2CUploadUrl.toLowerCase().indexOf("https://") != -1)
						{
							url = g_B2CUploadUrl;
						}
						else if (!"".equals(g_B2CUploadUrl))
						{
							if(url.indexOf("MER") != -1)
							{
								int nIndex = url.indexOf("MER");
								url = url.substring(0, nIndex) + g_B2CUploadUrl + url.substring(nIndex + 5);
							}
						}
					}
				}
			}
			else
			{
				url = GlobalConfigInfo.getOldUploadUrl();
				}

		return url;
	}

	/**
	 * The trade road is not consulted here: every new customer is routed to P1 or NEC, and others
	 * get the old big-upload address.
	 */
	public static String getBigUploadFileUrl(String sTxcode)
	{
		String IS_NEW_CUST = GlobalConfigInfo.getIsNewCust();
		String P1_TXCODE = GlobalConfigInfo.getNewTradeTxcode();
		
		String url = "";
		if ("TRUE".equals(IS_NEW_CUST))
		{
			String sKey = "";
			
			// P1区与非P1区走不同的地址
			if (P1_TXCODE.indexOf(sTxcode) != -1) {
				url = GlobalConfigInfo.getP1webBigUploadUrl();
				sKey = "P1_BIG_UPLOAD_URL";
			} else {
				url = GlobalConfigInfo.getNecwebBigUploadUrl();
				sKey = "NEC_BIG_UPLOAD_URL";
			}
			
			if (g_hsB2BServerUrl.containsKey(sKey) && !"".equals(g_hsB2BServerUrl.get(sKey)))
			{
				url = g_hsB2BServerUrl.get(sKey);
			}
		}
		else
		{
			url = GlobalConfigInfo.getOldBigUploadUrl();
		}

		return url;
	}

	/**
	 * Monitor address, routed as in getBigUploadFileUrl, with overrides read under "P1_WEB_URL"
	 * and "NEC_WEB_URL".
	 */
	public static String getMonitorUrl(String sTxcode)
	{
		String IS_NEW_CUST = GlobalConfigInfo.getIsNewCust();
		
		String P1_TXCODE = GlobalConfigInfo.getNewTradeTxcode();
		
		String url = "";
		if ("TRUE".equals(IS_NEW_CUST))
		{
			String sKey = "";
			{
			// P1区与非P1区走不同的地址
				if (P1_TXCODE.indexOf(sTxcode) != -1) {
					url = GlobalConfigInfo.getP1webMonitorUrl();
					sKey = "P1_WEB_URL";
				} else {
					url = GlobalConfigInfo.getNecwebMonitorUrl();
					sKey = "NEC_WEB_URL";
				}
				if (g_hsB2BServerUrl.containsKey(sKey) && !"".equals(g_hsB2BServerUrl.get(sKey)))
				{
					url = g_hsB2BServerUrl.get(sKey);
				}
			}
		}
		else
		{
			url = GlobalConfigInfo.getOldMonitorUrl();
		}

		return url;
	}

}

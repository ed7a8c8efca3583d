/*
 * Stand-in for the bank's servers that the client talks to over HTTPS: the trade servlet, the URL
 * discovery servlets (NWCL02, NWWL01), the monitor centre, and the upload / download / file-size
 * servlets. One TLS listener serves them all and picks the kind of request from its content, so
 * every URL in conf/config.xml may point at any path of it. Data lives in a data dir (see BankData).
 * A plain TLS socket is read by hand because the client sends raw XML (spaces, quotes) in request
 * lines, which com.sun.net.httpserver rejects.
 *
 * Start from bin/: java -cp "../lib/*" bankstub.BankServer [port=18443] [datadir=../bank]
 */
package bankstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jdom.Element;

public class BankServer {

	static final String GB = "GB18030";
	static final String KEY_STORE_PASS = "123456";

	/** An answer: HTTP status and body. */
	static class Reply {
		int status;
		byte[] body;

		Reply(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}

		static Reply text(String s) throws Exception {
			return new Reply(200, s.getBytes(GB));
		}

		static Reply fail(int status, String why) throws Exception {
			log("  -> HTTP " + status + " " + why);
			return new Reply(status, why.getBytes(GB));
		}
	}

	static BankData data;
	static int port;

	public static void main(String[] args) throws Exception {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
		data = new BankData(new File(args.length > 1 ? args[1] : "../bank"));
		File p12 = new File(data.dir, "server.p12");
		if (!p12.exists()) {
			System.err.println("缺少服务器证书 " + p12 + "，请先运行 stubs/make-certs.sh");
			System.exit(1);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			ks.load(in, KEY_STORE_PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_STORE_PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(port);
		log("bank stand-in listening on https://127.0.0.1:" + port + "/ , data dir " + data.dir.getCanonicalPath());
		ExecutorService pool = Executors.newCachedThreadPool();
		while (true) {
			Socket s = ss.accept();
			pool.execute(() -> serve(s));
		}
	}

	static synchronized void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
	}

	/** One request per connection; the answer closes it. */
	static void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(150000);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c, n = 0;
			while ((c = in.read()) != -1) {
				head.write(c);
				n = (c == '\r' || c == '\n') ? n + 1 : 0;
				if (n == 4)
					break;
			}
			String[] lines = head.toString(GB).split("\r\n");
			String line = lines[0];
			// the target is everything between the method and the protocol, spaces included
			String method = line.substring(0, line.indexOf(' '));
			String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
			int len = 0;
			String host = "127.0.0.1:" + port;
			for (String h : lines) {
				int i = h.indexOf(':');
				if (i < 0)
					continue;
				String name = h.substring(0, i).trim();
				if (name.equalsIgnoreCase("Content-Length"))
					len = Integer.parseInt(h.substring(i + 1).trim());
				else if (name.equalsIgnoreCase("Host"))
					host = h.substring(i + 1).trim();
			}
			byte[] body = in.readNBytes(len);
			Reply r;
			try {
				r = dispatch(method, target, host, body);
			} catch (Exception e) {
				e.printStackTrace();
				r = Reply.fail(500, String.valueOf(e));
			}
			OutputStream out = sock.getOutputStream();
			out.write(("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/plain; charset=GB18030\r\nContent-Length: "
					+ r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(GB));
			out.write(r.body);
			out.flush();
		} catch (Exception e) {
			log("connection error: " + e);
		}
	}

	static Reply dispatch(String method, String target, String host, byte[] body) throws Exception {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> p = params(q < 0 ? "" : target.substring(q + 1));
		String sBody = new String(body, GB);
		log(method + " " + path + " " + p.keySet() + " body " + body.length + " bytes");
		if ("GET".equals(method)) {
			if (path.startsWith("/update/"))
				return download(data.sharedFile("update", dec(path.substring(8))), 0, -1);
			if (p.containsKey("rangeStart"))
				return block(p);
			if (p.containsKey("txXml"))
				return wholeFile(p.get("txXml"));
			return Reply.fail(404, "nothing here");
		}
		if (sBody.startsWith("msg="))
			return Reply.text(data.report(sBody.substring(4)));
		if (p.containsKey("uploadfilename"))
			return upload(p, sBody);
		p.putAll(params(sBody));
		if (p.containsKey("TXCODE"))
			return Reply.text(BankTrade.urlList(p, host));
		if ("0".equals(p.get("flag")))
			return Reply.text(String.valueOf(b2cSize(p)));
		if (p.containsKey("source") && !p.containsKey("txXml")) {
			File f = data.file(p.get("CUST_ID"), p.get("filePath"), source(p));
			return Reply.text(f != null && f.isFile() && data.known(p.get("CUST_ID")) ? String.valueOf(f.length()) : "0");
		}
		if (p.containsKey("txXml"))
			return Reply.text(BankTrade.trade(p.get("txXml"), host));
		return Reply.fail(400, "unknown request");
	}

	/** Form or query pairs; a pair starts at an '&' that is followed by a name and '='. */
	static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : s.split("&(?=[A-Za-z_][A-Za-z0-9_]*=)")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				String k = kv.substring(0, i), v = kv.substring(i + 1);
				m.put(k, "txXml".equals(k) ? txXml(v) : dec(v));
			}
		}
		return m;
	}

	static String dec(String v) {
		try {
			return URLDecoder.decode(v, GB);
		} catch (Exception e) {
			return v;
		}
	}

	private static final Pattern RAW_SIGN = Pattern.compile("<(SIGN_INFO|SIGNCERT)>.*?(?=%3C%2F|$)", Pattern.DOTALL);

	/**
	 * txXml comes raw (B2C size query) or url-encoded; in the trade servlet's
	 * form the contents of SIGN_INFO and SIGNCERT are left raw amid the encoded text. Parts sent
	 * again at start-up carry the sign-on request in its "txXml=<TX>" form.
	 */
	static String txXml(String v) {
		if (v.startsWith("txXml="))
			return txXml(v.substring(6));
		if (v.startsWith("<"))
			return v;
		StringBuilder sb = new StringBuilder();
		Matcher m = RAW_SIGN.matcher(v);
		int at = 0;
		while (m.find()) {
			sb.append(dec(v.substring(at, m.start()))).append(m.group());
			at = m.end();
		}
		return sb.append(dec(v.substring(at))).toString();
	}

	/** The monitor-side download encodes the name once more than the query does. */
	static String source(Map<String, String> p) {
		String s = p.get("source");
		return s != null && s.matches("(?s).*%[0-9A-Fa-f]{2}.*") ? dec(s) : s;
	}

	/** 6W0108: the whole file named by SOURCE/FILEPATH of the request. */
	static Reply wholeFile(String xml) throws Exception {
		Element tx = BankTrade.parse(xml);
		String[] err = tx == null ? BankTrade.BAD_XML : BankTrade.check(xml, tx);
		if (err != null)
			return Reply.fail(403, err[1]);
		Element info = tx.getChild("TX_INFO");
		return download(data.file(BankTrade.custOf(tx), info.getChildText("FILEPATH"), info.getChildText("SOURCE")), 0, -1);
	}

	/** One block of a big (B2B monitor-side) or B2C download. */
	static Reply block(Map<String, String> p) throws Exception {
		String cust = p.get("CUST_ID");
		if (p.containsKey("txXml")) {
			Element tx = BankTrade.parse(p.get("txXml"));
			if (tx == null || BankTrade.check(p.get("txXml"), tx) != null)
				return Reply.fail(403, "客户信息校验失败");
			cust = BankTrade.custOf(tx);
		} else if (!data.known(cust))
			return Reply.fail(403, "客户号不存在");
		long start = Long.parseLong(p.get("rangeStart"));
		// an old B2C customer sends no block size; its client reads 1K blocks
		int size = p.containsKey("blockSize") ? Integer.parseInt(p.get("blockSize")) : 1024;
		return download(data.file(cust, p.get("filePath"), source(p)), start, size);
	}

	static Reply download(File f, long start, int size) throws Exception {
		if (f == null || !f.isFile() || start >= Math.max(f.length(), 1))
			return Reply.fail(404, "文件不存在");
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			byte[] b = new byte[(int) (size < 0 ? f.length() : Math.min(size, f.length() - start))];
			raf.seek(start);
			raf.readFully(b);
			log("  -> " + f + " [" + start + ", +" + b.length + ")");
			return new Reply(200, b);
		}
	}

	/** B2C size query: the size, -1 when the customer check fails, -3 when there is no such file. */
	static long b2cSize(Map<String, String> p) {
		Element tx = BankTrade.parse(p.get("txXml"));
		if (tx == null || BankTrade.check(p.get("txXml"), tx) != null)
			return -1;
		File f = data.file(BankTrade.custOf(tx), p.get("filePath"), source(p));
		return f != null && f.isFile() ? f.length() : -3;
	}

	private static final Pattern CONTENT = Pattern.compile("<uploadcontent[^>]*>([^<]*)</uploadcontent>");

	/**
	 * A small upload (one zip) or one part of a big upload (fileNumLeft given). Each uploadcontent
	 * element is Base64 on its own; the zip's first entry is the stored file.
	 */
	static Reply upload(Map<String, String> p, String body) throws Exception {
		String xml = p.get("txXml");
		Element tx = BankTrade.parse(xml);
		String[] err = tx == null ? BankTrade.BAD_XML : BankTrade.check(xml, tx);
		if (err != null)
			return Reply.text(BankTrade.reply(tx, err[0], err[1], null));
		String cust = BankTrade.custOf(tx);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		Matcher m = CONTENT.matcher(body);
		while (m.find())
			got.write(Base64.getMimeDecoder().decode(m.group(1)));
		byte[] bytes = got.toByteArray();
		String declared = tag(body, "uploadfilesize");
		if (!String.valueOf(bytes.length).equals(declared) || !String.valueOf(bytes.length).equals(p.get("uploadzipfilesize")))
			return Reply.text(BankTrade.reply(tx, "100009", "文件上传不完整：收到" + bytes.length + "字节", null));
		String name = p.get("uploadfilename");
		Element info = tx.getChild("TX_INFO");
		String filePath = info != null && info.getChildText("FILEPATH") != null ? info.getChildText("FILEPATH") : p.get("filePath");
		File dest = data.file(cust, filePath, name);
		if (dest == null)
			return Reply.text(BankTrade.reply(tx, "100009", "文件名不合法", null));
		if (!p.containsKey("fileNumLeft")) {
			byte[] file = unzip(bytes);
			long size = Long.parseLong(p.getOrDefault("uploadfilesize", "0"));
			if (size > 0 && file.length != size)
				return Reply.text(BankTrade.reply(tx, "100009", "解压后文件大小不符", null));
			store(dest, file);
			return Reply.text(BankTrade.reply(tx, "000000", "文件上传成功", info == null ? null : (Element) info.clone()));
		}
		// big upload: the part number is the ".partN" ending of the local part file name
		String local = tag(body, "uploadfilename");
		int part = Integer.parseInt(local.substring(local.lastIndexOf(".part") + 5).trim());
		int total = Integer.parseInt(p.get("blockNum"));
		File dir = new File(data.dir, "parts/" + BankData.safe(cust) + "/" + BankData.safe(p.get("request_sn") + "_" + name));
		File done = new File(dir.getPath() + ".done");
		if (done.exists())
			return Reply.text("87654321<a>" + name + "</a>");
		dir.mkdirs();
		Files.write(new File(dir, "part" + part).toPath(), bytes);
		int have = 0;
		for (int i = 1; i <= total; i++)
			have += new File(dir, "part" + i).isFile() ? 1 : 0;
		log("  part " + part + "/" + total + " of " + name + ", " + have + " held");
		if (have < total)
			return Reply.text("uploadPieceSuccess");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		for (int i = 1; i <= total; i++) {
			File f = new File(dir, "part" + i);
			zip.write(Files.readAllBytes(f.toPath()));
			f.delete();
		}
		dir.delete();
		store(dest, unzip(zip.toByteArray()));
		Files.write(done.toPath(), dest.getPath().getBytes(GB));
		return Reply.text(BankTrade.reply(tx, "000000", "uploadPieceSuccess 12345678", null).replace("</TX>", "<a>" + name + "</a></TX>"));
	}

	static byte[] unzip(byte[] b) throws Exception {
		if (b.length < 4 || b[0] != 'P' || b[1] != 'K')
			return b;
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(b))) {
			return z.getNextEntry() == null ? new byte[0] : z.readAllBytes();
		}
	}

	static void store(File dest, byte[] b) throws Exception {
		dest.getParentFile().mkdirs();
		Files.write(dest.toPath(), b);
		log("  stored " + dest + " (" + b.length + " bytes)");
	}

	/** Text of the first <name>…</name> in s, or null. */
	static String tag(String s, String name) {
		int a = s.indexOf("<" + name + ">"), b = s.indexOf("</" + name + ">");
		return a < 0 || b < a ? null : s.substring(a + name.length() + 2, b);
	}
}

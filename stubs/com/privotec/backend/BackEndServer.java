// Stand-in for the game maker's back end (remote configuration, runtime-config bundles, promotion
// pages, the app shelf, S3 objects, the logger's and collectors' POSTs), which can't be had here.
// One small server on this machine serving files from a folder, over HTTP and HTTPS (the key is
// made at build time by the JDK's keytool into target/backend.p12): a path is a file under the
// folder (a folder serves its index.json), 404 for a missing file, an ETag on every file and 304
// for a matching If-None-Match, 200 for any POST, whose path and body are kept.
package com.privotec.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class BackEndServer {
	public static final int HTTP_PORT = 18080;
	public static final int HTTPS_PORT = 18443;
	private static final char[] KEY_PASSWORD = "backend".toCharArray();

	private final File mRoot;
	private final List<String> mRequests = new CopyOnWriteArrayList<String>();
	private final List<String> mPosts = new CopyOnWriteArrayList<String>();
	private HttpServer mHttp;
	private HttpsServer mHttps;

	public BackEndServer(File root) {
		mRoot = root;
	}

	public File getRoot() {
		return mRoot;
	}

	/** Starts both listeners on localhost, HTTPS with the key in keyStore, and makes this JVM trust it. */
	public void start(File keyStore) throws Exception {
		SSLContext context = sslContext(keyStore);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		mHttp = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
		mHttps = HttpsServer.create(new InetSocketAddress("localhost", HTTPS_PORT), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(context));
		for (HttpServer server : new HttpServer[] {mHttp, mHttps}) {
			server.createContext("/", this::handle);
			server.start();
		}
	}

	/** "GET /path?query" or "POST /path" for each request, in order. */
	public List<String> requests() {
		return mRequests;
	}

	/** "/path body" for each POST, in order. */
	public List<String> posts() {
		return mPosts;
	}

	private static SSLContext sslContext(File keyStore) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			store.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, KEY_PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		mRequests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				mPosts.add(path + " " + new String(body, StandardCharsets.UTF_8));
				send(exchange, 200, new byte[0]);
				return;
			}
			File file = new File(mRoot, path);
			if (file.isDirectory()) {
				file = new File(file, "index.json");
			}
			if (!file.getCanonicalPath().startsWith(mRoot.getCanonicalPath()) || !file.isFile()) {
				send(exchange, 404, new byte[0]);
				return;
			}
			byte[] content = Files.readAllBytes(file.toPath());
			String etag = etag(content);
			exchange.getResponseHeaders().set("ETag", etag);
			if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
				exchange.sendResponseHeaders(304, -1);
				exchange.close();
				return;
			}
			send(exchange, 200, content);
		} catch (IOException e) {
			exchange.close();
			throw e;
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String etag(byte[] content) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(content);
			StringBuilder sb = new StringBuilder("\"");
			for (int i = 0; i < 8; i++) {
				sb.append(String.format("%02x", digest[i]));
			}
			return sb.append('"').toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

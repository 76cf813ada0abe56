/*
 * Starts the web app in embedded Jetty on a free port, after making sure the sys table holds the
 * bubuWeb/bubuWebKey pair, then fetches pages over real HTTP. The tests share the one server and
 * context. One checks that a file is served from disk first, then from the view_file table, and is
 * a 404 otherwise. The other swaps in a wrong sysKey and expects a JSON error body.
 */
package com.allenor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.allenor.TestDB;
import com.allenor.common.util.IDUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web app as web.xml joins it, in Jetty, with the system that web.xml names registered.
 */
public class BuBuViewGatewayControllerTest {

	static Server server;
	static WebAppContext context;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Insert ignore keeps reruns from failing when the row is already there.
		TestDB.exec("insert ignore into sys (SYS_CODE, SYS_KEY) values ('bubuWeb', 'bubuWebKey')");
		// Port 0 lets the system pick a free port, so the real port is read back from the first
		// connector when building the base URL.
		server = new Server(0);
		context = new WebAppContext("src/main/webapp", "/bubuWeb");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/bubuWeb/front/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Returns status, content type and body; any status other than 200 gives the status with two
	 * nulls, so callers index by position.
	 */
	static String[] get(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		if (conn.getResponseCode() != 200) {
			return new String[] { String.valueOf(conn.getResponseCode()), null, null };
		}
		try (InputStream in = conn.getInputStream()) {
			return new String[] { "200", conn.getContentType(), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
		}
	}

	@Test
	public void servesFilesFromDiskThenDatabaseElse404() throws Exception {
		// A fresh ID makes a name that no earlier run or disk file can hold, so a hit must come
		// from this row.
		String name = IDUtil.getID() + ".js";
		// Client path /front plus path /js is what front/js/<name> is expected to reach.
		TestDB.exec("insert into view_file (CLIENT_PATH, PATH, FILE_NAME, CONTENT, SYS_ID) values ('/front', '/js', ?, '/* 库 */', 'bubuWeb')", name);

		String[] disk = get("index.html");
		assertEquals("text/html;charset=utf-8", disk[1]);
		assertTrue(disk[2], disk[2].contains("bubuWeb 视图文件"));

		assertEquals("text/javascript;charset=utf-8", get("js/" + name)[1]);
		assertEquals("/* 库 */", get("js/" + name)[2]);
		// A name held neither on disk nor in view_file must give 404.
		assertEquals("404", get("js/other" + name)[0]);
	}

	@Test
	public void refusesAPairThatTheSysTableDoesNotHold() throws Exception {
		ServletHolder holder = context.getServletHandler().getServlet("bubuViewGateway");
		holder.setInitParameter("sysKey", "wrongKey");
		// The flag is cleared so the changed key is looked at on this request.
		SysCheckUtil.checkSysOk = false;
		try {
			JSONObject error = JSONObject.parseObject(get("index.html")[2]);
			assertEquals(-1, error.getIntValue("code"));
			assertTrue(error.getString("msg").contains("sysId和sysKey"));
		} finally {
			holder.setInitParameter("sysKey", "bubuWebKey");
		}
	}
}

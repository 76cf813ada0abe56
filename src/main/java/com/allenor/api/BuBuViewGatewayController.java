/*
 * Servlet that serves view files such as HTML, JavaScript and CSS, treating GET and POST alike.
 * Each request must first pass the sysId/sysKey check taken from the servlet init parameters. The
 * servlet path then picks the client directory and the path info names the file. Content is read
 * as UTF-8 from that path under the project root, and only when that yields nothing is it looked
 * up through the /view/file/getFile API. If neither source has the file the response is a 404;
 * otherwise the text is written with a content type taken from the file extension.
 */
package com.allenor.api;

import com.alibaba.fastjson.JSONObject;
import com.allenor.ENV_BUBU;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.PathUtil;
import com.allenor.common.util.StrUtil;
import com.allenor.fw.exception.RuleException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * bubu_file网关(bubuWeb bubuMobile),按servletPath和pathInfo输出视图文件. <BR />
 * 
 * 先从项目目录下的文件加载,找不到时再从数据库加载. <BR />
 * 
 */
public class BuBuViewGatewayController extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doProcess(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doProcess(req, resp);
	}

	/**
	 * 
	 * doProcess 执行过程. <BR />
	 * 
	 */
	private void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		// SysCheckUtil keeps a static flag once the check passes, so after the first success this
		// check runs no database query.
		if (!checkSysKey()) {
			SysCheckUtil.writeResponseErrMsgForSysCheckErr(response);
			return;
		}

		String clientType = getClientType(request);

		String filePath = request.getPathInfo();

		String content = getContentByFile(clientType, filePath);

		if (null == content) {
			response.sendError(404);
			return;
		}

		// Headers are set only once content has been found, and before getWriter, so the UTF-8
		// charset applies to the writer.
		setResponseHeader(request, response);

		PrintWriter writer = response.getWriter();
		writer.print(content);
		writer.flush();
		writer.close();

	}

	/**
	 * 
	 * init 系统启动加载的时候. <BR />
	 * 
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * 
	 * checkSysKey 检查授权码. <BR />
	 * 
	 */
	private boolean checkSysKey() {
		String sysId = this.getInitParameter("sysId");
		String sysKey = this.getInitParameter("sysKey");

		return SysCheckUtil.checkSysKey(sysId, sysKey);
	}

	/**
	 * 
	 * getClientType 得到调用的客户端类型. <BR />
	 * 
	 */
	private String getClientType(HttpServletRequest request) {
		// http://localhost:8085/bubuWeb/front/indexPage.html
		return request.getServletPath();
	}

	/**
	 * 
	 * getContentType 得到返回数据类型. <BR />
	 * 
	 */
	private String getContentType(String requestPath) {
		String contentType = "";
		// Matching is by suffix only: '/a/b.xhtml' also counts as HTML, and any other ending
		// leaves the content type empty.
		if (requestPath.endsWith("html") || requestPath.endsWith("htm")) {
			contentType = "text/html";
		} else if (requestPath.endsWith("js")) {
			contentType = "text/javascript";
		} else if (requestPath.endsWith("css")) {
			contentType = "text/css";
		}

		return contentType;
	}

	/**
	 * 
	 * setResponseHeader 设置http返回头. <BR />
	 * 
	 */
	private void setResponseHeader(HttpServletRequest request, HttpServletResponse response) {

		String path = request.getPathInfo();
		String contentType = getContentType(path);
		response.setContentType(contentType);
		response.setCharacterEncoding("utf-8");
	}

	/**
	 * 
	 * getContentByFile 通过配置的文件来展示. <BR />
	 * 
	 */
	private String getContentByFile(String clientPath, String file) {

		// File content takes priority; an empty file yields an empty string rather than null, so
		// the database is not consulted for it.
		String result = loadContentByFile(clientPath, file);

		if (null == result) {
			result = loadContentByDB(clientPath, file);
		}

		return result;
	}

	/**
	 * 
	 * loadContentByFile 通过文件. <BR />
	 * 
	 */
	private String loadContentByFile(String path, String fileName) {

		String rootPath = PathUtil.getProjectRootDir();
		String fullFileName = PathUtil.add(path, fileName);
		File file = new File(PathUtil.add(rootPath, fullFileName));

		// A path info with .. segments that resolves outside the root after canonicalization
		// returns null here, so the request falls through to the database lookup.
		if (!isInsideDir(rootPath, file)) {
			return null;
		}

		if (file.exists()) {
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
				InputStreamReader reader = new InputStreamReader(inputStream, "utf-8");
				StringBuffer sb = new StringBuffer();
				char[] chunks = new char[1024];
				int length = -1;

				// Reads 1024 chars at a time and appends only the count read, until read reports
				// end of stream with -1.
				while ((length = reader.read(chunks, 0, chunks.length)) > -1) {
					sb.append(chunks, 0, length);
				}

				return sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return null;
	}

	/**
	 * 
	 * isInsideDir 文件是否位于目录之下. <BR />
	 * 
	 */
	private boolean isInsideDir(String dir, File file) {
		try {
			// An empty root means the current working directory.
			String base = new File(StrUtil.isNull(dir) ? "." : dir).getCanonicalPath();
			String target = file.getCanonicalPath();
			// A separator is appended before the prefix test so that a sibling such as /app-old
			// does not pass for root /app.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 
	 * loadContentByDB 通过数据库中的数据. <BR />
	 * 
	 */
	private String loadContentByDB(String clientPath, String file) {
		if (StrUtil.isNull(clientPath) || StrUtil.isNull(file)) {
			return null;
		}

		// Example: '/front/sub/index.html' splits into '', 'front', 'sub', 'index.html', giving
		// FILE_NAME 'index.html' and PATH '/front/sub'; empty segments from leading or doubled
		// slashes are dropped.
		String[] pathAndFile = file.split("/");
		String fileName = pathAndFile[pathAndFile.length - 1];
		String filePath = "";
		for (int i = 0; i < pathAndFile.length - 1; i++) {
			if (StrUtil.isNotNull(pathAndFile[i])) {
				filePath += "/" + pathAndFile[i];
			}
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("view_file.CLIENT_PATH", clientPath);
		params.put("view_file.FILE_NAME", fileName);
		params.put("view_file.PATH", filePath);
		params.put("view_file.sys_id", ENV_BUBU.getCurrentSysId());

		try {
			ReturnData returnData = new API().call("/view/file/getFile", params);

			List<JSONObject> fileList = returnData.getData();

			if (fileList.isEmpty()) {
				return null;
			}

			// Only the first matching row is used.
			JSONObject fileJson = fileList.get(0);

			// A row without a CONTENT key leads to a 404, while a key that is present with a null
			// value yields an empty page.
			if (!fileJson.containsKey("VIEW_FILE.CONTENT")) {
				return null;
			}

			String content = fileJson.getString("VIEW_FILE.CONTENT");

			return content == null ? "" : content;

		} catch (RuleException e) {
			e.printStackTrace();
		}

		return null;
	}

}

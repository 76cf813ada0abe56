/*
 * Runs script filters at a named stage of an API call. doFilter fetches the filter rows for that
 * stage through the /filter/getFilter API. It runs each non-empty FILTER.FILTER_DETAIL script with
 * ExeJSCode against the call data, the return data and a shared ValidateUtil. It stops with a
 * RuleException carrying the collected errors as soon as a script leaves an error. The four string
 * fields name the stages that callers pass as filterType.
 */
package com.allenor.api;

import com.alibaba.fastjson.JSONObject;
import com.allenor.ENV_BUBU;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.StrUtil;
import com.allenor.common.util.ValidateUtil;
import com.allenor.fw.cmd.ExeJSCode;
import com.allenor.fw.exception.RuleException;
import com.allenor.fw.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class APIFilter {

	Log log = new Log(APIFilter.class);

	public String CALL_FILTER = "ENTER";
	public String VALIDATE_FILTER = "VALIDATE";
	public String INITDATA_FILTER = "INITDATA";
	public String EXECUTE_FILTER = "EXECUTE";

	/**
	 * 
	 * doFilter 执行过滤器. <BR />
	 * 
	 */
	public void doFilter(String filterType, APIData apiData) throws RuleException {
		doFilter(filterType, apiData, null, null);
	}

	/**
	 * 
	 * doFilter 执行过滤器. <BR />
	 * 
	 */
	public void doFilter(String filterType, APIData apiData, ValidateUtil validate) throws RuleException {
		doFilter(filterType, apiData, validate, null);
	}

	/**
	 * 
	 * doFilter 执行过滤器. <BR />
	 * 
	 */
	public void doFilter(String filterType, APIData apiData, ValidateUtil validate, ReturnData returnData) throws RuleException {

		if (null == apiData || StrUtil.isNull(apiData.getApi())) {
			return;
		}

		// 取过滤器本身的调用不再过滤,避免递归
		if (apiData.getApi().equalsIgnoreCase("/filter/getFilter")) {
			return;
		}

		// The list is empty when no filter system ID is set or the lookup throws, so the loop runs
		// zero times and the call goes on unfiltered.
		List<JSONObject> list = getAllFilter(filterType);

		// One ValidateUtil serves every filter in the loop, so errors are checked after each
		// script but accumulate across them.
		if (null == validate) {
			validate = new ValidateUtil();
		}

		for (int i = 0; i < list.size(); i++) {
			JSONObject filterObject = list.get(i);
			String code = filterObject.getString("FILTER.FILTER_DETAIL");

			if (StrUtil.isNotNull(code)) {
				log.apiDebug(apiData.getApi(), "{} | CALL ID: {} | [FILTER - {} - After] {} | ReturnData: {}", apiData.getApi(), apiData.getCallID(),
						filterType, apiData.getData(), returnData);

				ExeJSCode.executeJsCode(code, apiData, returnData, validate);

				log.apiDebug(apiData.getApi(), "{} | CALL ID: {} | [FILTER - {} - End] {} | ReturnData: {}", apiData.getApi(), apiData.getCallID(),
						filterType, apiData.getData(), returnData);

				if (validate.hasError()) {
					RuleException e = new RuleException();
					e.setErrColl(validate.getErrors());
					throw e;
				}
			}
		}

	}

	/**
	 * 
	 * getAllFilter 得到所有过滤器. <BR />
	 * 
	 */
	private List<JSONObject> getAllFilter(String type) {

		API api = new API();
		List<JSONObject> list = new ArrayList();
		// 对不同的系统，采用不同的过滤器
		if (StrUtil.isNull(ENV_BUBU.getCurrentFilterSysId())) {
			return list;
		}

		try {
			HashMap paramMap = new HashMap();
			// This key is already uppercase, so the uppercasing in API.call leaves it as is.
			paramMap.put("FILTER.TYPE_CODE", type);

			ReturnData returnData = api.call("/filter/getFilter", paramMap);

			list = returnData.getData();
		} catch (RuleException e) {
			e.printStackTrace();
		}

		return list;
	}

}

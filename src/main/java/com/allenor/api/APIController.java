/*
 * Runs one API call from its JSON config through entry, validation, data initialisation and
 * execution, calling apiFilter with that stage's constant after each. The config is loaded before
 * any filter runs. Errors from publicValidate and from the validate filter share one ValidateUtil
 * and are checked together, before initialisation. A DataAccessException from execution is
 * rethrown as a RuleException. The JSON string is built last, after the execute filter has seen
 * returnData.
 */
package com.allenor.api;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.ConfigUtil;
import com.allenor.common.util.PathUtil;
import com.allenor.common.util.ValidateUtil;
import com.allenor.fw.cmd.CommonPublic;
import com.allenor.fw.cmd.ConfigVarUtil;
import com.allenor.fw.exception.DataAccessException;
import com.allenor.fw.exception.RuleException;

import java.util.Collections;

/**
 * 按API的配置(config/api/API路径.json)执行API. <BR />
 * 
 * 进入,校验,初始化数据,执行 四个阶段,每个阶段之后执行对应的过滤器. <BR />
 * 
 */
public class APIController {

	APIFilter apiFilter = new APIFilter();

	/**
	 * 
	 * run 执行API,返回结果. <BR />
	 * 
	 */
	public ReturnData run(APIData apiData) throws RuleException {
		// The path is /config/api plus the API name, so /test/addCard reads
		// config/api/test/addCard.json under the root dir.
		String config = ConfigUtil.loadJsonFile(PathUtil.getAbsRootDir(), "/config/api" + apiData.getApi() + ".json");
		if (null == config) {
			throw ruleException("API没有配置: " + apiData.getApi());
		}
		// OrderedField keeps the config's key order.
		JSONObject commandConfig = JSONObject.parseObject(config, Feature.OrderedField);

		apiFilter.doFilter(apiFilter.CALL_FILTER, apiData);

		ValidateUtil validate = new ValidateUtil();
		CommonPublic.publicValidate(apiData, validate, commandConfig);
		apiFilter.doFilter(apiFilter.VALIDATE_FILTER, apiData, validate);
		if (validate.hasError()) {
			RuleException e = new RuleException();
			e.setErrColl(validate.getErrors());
			throw e;
		}

		CommonPublic.publicInitData(apiData, commandConfig);
		apiFilter.doFilter(apiFilter.INITDATA_FILTER, apiData);

		ReturnData returnData = new ReturnData();
		try {
			CommonPublic.publicExecute(apiData, commandConfig, returnData);
		} catch (DataAccessException e) {
			// initCause keeps the database failure as the cause of the rule error.
			RuleException ruleException = ruleException(e.getMessage());
			ruleException.initCause(e);
			throw ruleException;
		}
		apiFilter.doFilter(apiFilter.EXECUTE_FILTER, apiData, null, returnData);

		returnData.setReturnJSONStr(new ConfigVarUtil(apiData, returnData, commandConfig).getReturnJSON());
		return returnData;
	}

	private static RuleException ruleException(String msg) {
		RuleException e = new RuleException();
		e.setErrColl(Collections.singletonList(msg));
		return e;
	}
}

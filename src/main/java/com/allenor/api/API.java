/*
 * Runs a named API call through APIController and logs its start and its end. The string-based
 * call overloads fill in the apiData field, which is created on first use with a fresh call ID,
 * the API call source and auth flag 0, and then pass it to call(APIData). The field is reused, so
 * later calls on the same instance keep the first call ID and any server set earlier. API(APIData)
 * builds a separate instance seeded only with the bubu ID, cookie, caller and call ID of another
 * call.
 */
package com.allenor.api;

import com.allenor.ENV_BUBU;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.IDUtil;
import com.allenor.common.util.StrUtil;
import com.allenor.fw.exception.RuleException;
import com.allenor.fw.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 执行API. <BR />
 * 
 */
public class API {

	APIData apiData = null;

	Log log = new Log(API.class);

	/**
	 * An ordinary method, not a constructor, so it needs an existing instance; only four identity
	 * fields are copied, so the source's api, server and data never reach the new instance's
	 * calls.
	 */
	public API API(APIData apiData) {
		API api = new API();

		APIData oldApiData = new APIData();
		oldApiData.setBubuID(apiData.getBubuID());
		oldApiData.setCookie(apiData.getCookie());
		oldApiData.setCaller(apiData.getCaller());
		oldApiData.setCallID(apiData.getCallID());
		api.setApiData(oldApiData);

		return api;
	}

	/**
	 * 
	 * call 执行某api. <BR />
	 * 
	 */
	public ReturnData call(APIData apiData) throws RuleException {

		log.apiDebug(apiData.getApi(), "{} ------------------- APICall ----------------------- | CALL ID: {} | {}", apiData.getApi(), apiData.getCallID(),
				apiData.getData());

		APIController apiController = new APIController();
		ReturnData returnData = apiController.run(apiData);

		log.apiInfo(apiData.getApi(), "{} [API End] | CALL ID: {} |  | {}", apiData.getApi(), apiData.getCallID(), returnData.getReturnJSONStr());

		return returnData;
	}

	/**
	 * 
	 * call 执行某api. <BR />
	 * 
	 */
	public ReturnData call(String server, String api, Map data) throws RuleException {

		// Keys are uppercased before the map is stored, so lower- or mixed-case keys can also be
		// read by their uppercase name.
		setMapKeyUpperCase(data);

		if (null == apiData) {
			apiData = new APIData();
			apiData.setCallID(IDUtil.getID());
			apiData.setCaller(ENV_BUBU.API_CALLSOURCE_API);
			apiData.setIsAuth(0);
		}

		// When server is skipped here, the server from an earlier call on this instance stays in
		// apiData.
		if (StrUtil.isNotNull(server)) {
			apiData.setServer(server);
		}
		apiData.setApi(api);
		apiData.setData(data);

		return call(apiData);
	}

	/**
	 * 
	 * call 执行某api. <BR />
	 * 
	 */
	public ReturnData call(String api, Map data) throws RuleException {

		return call("", api, data);
	}

	public void setApiData(APIData apiData) {
		this.apiData = apiData;
	}

	/**
	 * 
	 * call 执行空数据的API. <BR />
	 * 
	 */
	public ReturnData call(String api) throws RuleException {

		return call(api, new HashMap());
	}

	/**
	 * 
	 * setMapKeyUpperCase 将传入的map的key全部转化成大写,原来大写的保持不动,原来小写的添加一条大写的map信息. <BR />
	 * 
	 */
	public static void setMapKeyUpperCase(Map map) {

		List<String> list = new ArrayList();

		// Keys are collected first and added after the loop because putting into a HashMap while
		// iterating its entry set would throw ConcurrentModificationException.
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();

			// Example: {phone: 1} gains PHONE: 1 and keeps phone, while {phone: 1, PHONE: 2} is
			// left unchanged because PHONE already holds a non-null value.
			if (map.get(entry.getKey().toUpperCase()) == null) {
				list.add(entry.getKey());
			}
		}

		for (String key : list) {
			map.put(key.toUpperCase(), map.get(key));
		}

	}

	/**
	 * Sample entry point that makes one call on a fresh instance with a single uppercase key.
	 */
	public static void main(String[] args) {

		API api = new API();
		HashMap map = new HashMap();

		map.put("PHONE", "13000000000");

		try {
			api.call("/member/membercard/queryMemberCard", map);
		} catch (RuleException e) {
			e.printStackTrace();
		}

	}

}

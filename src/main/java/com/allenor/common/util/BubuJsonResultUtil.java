/*
 * Builds the JSON response envelope through chained setters on one ordered JSONObject and
 * serialises it with json(); a fresh instance already holds code 0, an empty msg, an empty data
 * array and an empty extraData.
 */
package com.allenor.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 返回的JSON: {"code":..,"msg":..,"data":[..],"extraData":{..}}. <BR />
 * 
 */
public class BubuJsonResultUtil {

	/**
	 * true keeps insertion order, so output keys come out as code, msg, data, extraData.
	 */
	JSONObject result = new JSONObject(true);

	private BubuJsonResultUtil() {
		result.put("code", 0);
		result.put("msg", "");
		result.put("data", new JSONArray());
		result.put("extraData", new JSONObject(true));
	}

	public static BubuJsonResultUtil instance() {
		return new BubuJsonResultUtil();
	}

	/**
	 * 
	 * error 错误信息的JSON. <BR />
	 * 
	 */
	public static String error(String msg) {
		// error("x") gives {"code":-1,"msg":"x","data":[],"extraData":{}}.
		BubuJsonResultUtil error = instance().addCode(-1);
		error.result.put("msg", msg);
		return error.json();
	}

	public BubuJsonResultUtil addCode(int code) {
		result.put("code", code);
		return this;
	}

	public BubuJsonResultUtil setData(List data) {
		result.put("data", data);
		return this;
	}

	public BubuJsonResultUtil setExtraData(Map extraData) {
		// Replaces the whole map, whereas putExtraData adds one key.
		result.getJSONObject("extraData").clear();
		result.getJSONObject("extraData").putAll(extraData);
		return this;
	}

	public BubuJsonResultUtil putExtraData(String key, Object value) {
		result.getJSONObject("extraData").put(key, value);
		return this;
	}

	public String json() {
		return JSON.toJSONString(result);
	}
}

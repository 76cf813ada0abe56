/*
 * Mutable result of one API run, filled step by step during execution; APIController stores the
 * rendered JSON string in it last, after everything else is set.
 */
package com.allenor.api.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * API执行的返回数据. <BR />
 * 
 */
public class ReturnData {

	/**
	 * Starts as an empty list, so rows can be read even when nothing was queried.
	 */
	List<JSONObject> data = new ArrayList<JSONObject>();
	/**
	 * Has no setter; callers add entries to the returned map directly.
	 */
	Map param = new HashMap();
	Map extraData = new HashMap();
	String state;
	String code;
	String msg;
	int pageIndex;
	int pageSize;
	/**
	 * Total row count, kept apart from how many rows data holds; the API test reads 2 here while
	 * data has one row.
	 */
	int querySize;
	String returnJSONStr;

	public List<JSONObject> getData() {
		return data;
	}

	public void setData(List<JSONObject> data) {
		this.data = data;
	}

	public Map getParam() {
		return param;
	}

	public Map getExtraData() {
		return extraData;
	}

	public void setExtraData(Map extraData) {
		this.extraData = extraData;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * 
	 * setPage 分页信息: 页码,每页条数,总条数. <BR />
	 * 
	 */
	public void setPage(int pageIndex, int pageSize, int querySize) {
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		this.querySize = querySize;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getQuerySize() {
		return querySize;
	}

	public String getReturnJSONStr() {
		return returnJSONStr;
	}

	public void setReturnJSONStr(String returnJSONStr) {
		this.returnJSONStr = returnJSONStr;
	}
}

/*
 * Carries the data of one API request (target api, user ID, call serial number, source, caller
 * code, parameters, client IPs, cookies, server, auth flag) and lets code holding it make a
 * further API call. call builds a fresh APIData that carries over only bubuID, cookie, caller and
 * callID, attaches it to a new API, and delegates to it; data, IP and the other fields are not
 * passed on. toString renders data as JSON through fastjson.
 */
package com.allenor.api.data;

import com.alibaba.fastjson.JSON;
import com.allenor.api.API;
import com.allenor.common.util.BubuJsonResultUtil;
import com.allenor.fw.exception.RuleException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class APIData implements Serializable {
    //【重要】的调用数据
    String api; //调用的接口
    String bubuID; //平台用户ID，使用String存储
    //【重要】的调用数据 end

    String callID; //调用流水号
    String callSource; // 请求来源
    String caller; //请求来源的code
    /**
     * Raw Map; toString serializes it with JSON.toJSONString rather than Map.toString.
     */
    Map data; //请求的data,所有参数都封装在这里
    String IP;
    String IPForNginx;
    HashMap cookie;
    String server;
    int isAuth;

    /**
     * <p>【重要】使用接口调用函数 用作对受限制的API接口调用</p>
     *
     * @param URL
     * @param data
     * @return ReturnData
     */
    public ReturnData call (String URL,Map data) {
        API api = new API();

        // Only the four identity fields below are copied, so api, data, the IPs, server and isAuth
        // stay null or 0 in the copy; the nested call sees the same user, cookies, caller and
        // serial number but not this request's parameters.
        APIData oldApiData = new APIData();
        oldApiData.setBubuID(this.getBubuID());
        oldApiData.setCookie(this.getCookie());
        oldApiData.setCaller(this.getCaller());
        oldApiData.setCallID(this.getCallID());
        api.setApiData(oldApiData);
        try {
            // The URL and data given here, not this.data, become the nested request's parameters.
            return api.call(URL,data);
        } catch (RuleException e) {
            // A RuleException never reaches the caller: the trace is printed and a ReturnData
            // holding the error JSON is returned instead.
            e.printStackTrace();
            ReturnData returnData = new ReturnData();
            returnData.setMsg(e.getMessage());
            // The same message text fills both msg and the error JSON body, and getMessage may be
            // null.
            returnData.setReturnJSONStr(BubuJsonResultUtil.error(e.getMessage()));
            return returnData;
        }
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }
    public String getIP() {
        return IP;
    }
    public String getIPForNginx() {
        return IPForNginx;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }
    /**
     * The parameter is named IP but only IPForNginx is set.
     */
    public void setIPForNginx(String IP) {
        this.IPForNginx = IP;
    }
    public HashMap getCookie() {
        return cookie;
    }

    public void setCookie(HashMap cookie) {
        this.cookie = cookie;
    }

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }

    public int getIsAuth() {
        return isAuth;
    }

    public void setIsAuth(int isAuth) {
        this.isAuth = isAuth;
    }

    public String getBubuID() {
        return bubuID;
    }

    public void setBubuID(String bubuID) {
        this.bubuID = bubuID;
    }

    public String getCallSource() {
        return callSource;
    }

    public void setCallSource(String callSource) {
        this.callSource = callSource;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    @Override
    public String toString() {
        // IPForNginx and server are left out; cookie prints through HashMap.toString.
        return "APIData{" +
                "api='" + api + '\'' +
                ", bubuID='" + bubuID + '\'' +
                ", callID='" + callID + '\'' +
                ", callSource='" + callSource + '\'' +
                ", caller='" + caller + '\'' +
                ", data=" + JSON.toJSONString(data) +
                ", ip=" + IP +
                ", cookie=" + cookie  +
                ", isAuth=" + isAuth +
                '}';
    }


}

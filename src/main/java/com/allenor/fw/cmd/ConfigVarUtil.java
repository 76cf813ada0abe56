/*
 * Resolves {$...} variable references in config strings against request data, cookies and session,
 * and shapes ReturnData into the JSON response. A name is upper-cased and its
 * $DATA./$SESSION./$COOKIE. prefix removed to form the map key, so "$data.unit.name" reads
 * UNIT.NAME. replaceVar and parseVar(String) substitute values into text, parseVar(String, List)
 * turns them into ? parameters for SQL, and replaceNullVar rewrites only tokens with no usable
 * value. Values written with put go into the same APIData maps that later lookups read.
 */
package com.allenor.fw.cmd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.BubuJsonResultUtil;
import com.allenor.common.util.StrUtil;
import com.allenor.session.Session;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigVarUtil {
  APIData apiData;
  /**
   * returnData and commandJsonObject are set only by the three-argument constructor; both
   * getReturnJSON methods read them.
   */
  ReturnData returnData;
  JSONObject commandJsonObject;

  public ConfigVarUtil(APIData apiData) {
    this.apiData = apiData;
  }

  public ConfigVarUtil(APIData apiData, ReturnData returnData, JSONObject commandJsonObject) {
    this.apiData = apiData;
    this.returnData = returnData;
    this.commandJsonObject = commandJsonObject;
  }

  /**
   * Builds a code-0 response. Rows from returnData are filtered first by return.row_column (keys
   * to keep) and then by return.row_column_filter (keys to drop), followed by extraData plus
   * "state", and a "page" block when a page size was set.
   */
  public String getReturnJSON() {

    BubuJsonResultUtil returnJson = BubuJsonResultUtil.instance().addCode(0);

    JSONObject returnJSONObject = new JSONObject(returnData.getParam());

    //param参数配置
    JSONObject paramJsonObject = commandJsonObject.getJSONObject("return").getJSONObject("param");
    Iterator dataIt = paramJsonObject.keySet().iterator();
    while (dataIt.hasNext()) {
        String dataField = dataIt.next().toString();
        //替换变量
        String dataValue = parseVar(paramJsonObject.getString(dataField));
        returnJSONObject.put(dataField, dataValue);
    }

    //行列配置
    List rowsJSONObjectList = returnData.getData();

    JSONArray rowColumnJsonArray = commandJsonObject.getJSONObject("return").getJSONArray("row_column");
    
    // The rows are changed in place, so returnData's list holds the filtered rows afterwards.
    rowsJSONObjectList = filterJSONKey(rowsJSONObjectList, rowColumnJsonArray, "show");

    //行列过滤配置
    JSONArray rowColumnFilterJsonArray = commandJsonObject.getJSONObject("return").getJSONArray("row_column_filter");
    rowsJSONObjectList = filterJSONKey(rowsJSONObjectList, rowColumnFilterJsonArray, "filter");

    returnJson.setData(rowsJSONObjectList);
    returnJson.setExtraData(returnData.getExtraData());
    returnJson.putExtraData("state", returnData.getState());

    //页码
    if (returnData.getPageSize() != 0) {
      JSONObject page = new JSONObject();
      page.put("pageSize", returnData.getPageSize());
      page.put("pageIndex", returnData.getPageIndex());
      page.put("querySize", returnData.getQuerySize());
      returnJson.putExtraData("page", page);
    }
    return returnJson.json();
  }

  /**
   * Same response without the config's return section, so every column is kept.
   */
  public String getReturnJSONWithOutConfig() {

    BubuJsonResultUtil returnJson = BubuJsonResultUtil.instance().addCode(0);

    //行列配置
    List rowsJSONObjectList = returnData.getData();

    returnJson.setData(rowsJSONObjectList);
    returnJson.setExtraData(returnData.getExtraData());
    returnJson.putExtraData("state", returnData.getState());

    //页码
    if (returnData.getPageSize() != 0) {
      JSONObject page = new JSONObject();
      page.put("pageSize", returnData.getPageSize());
      page.put("pageIndex", returnData.getPageIndex());
      page.put("querySize", returnData.getQuerySize());
      returnJson.putExtraData("page", page);
    }
    return returnJson.json();
  }

  /**
   * 按filterJsonArray中的配置过滤JSON中的键
   * 
   * @param jsonObjectList
   * @param filterJsonArray
   * @param filterType show 或 filter
   * @return
   */
  private List<JSONObject> filterJSONKey(List<JSONObject> jsonObjectList, JSONArray filterJsonArray , String filterType) {

    // In show mode a key stays only if some pattern matches it; in filter mode it stays unless
    // some pattern matches. An element equal to "*" keeps every key.
    if (filterType.equalsIgnoreCase("show") && filterJsonArray.contains("*")) {
      return jsonObjectList;
    }

    // An empty filter list removes nothing.
    if (filterType.equalsIgnoreCase("filter") && filterJsonArray.size() == 0) {
      return jsonObjectList;
    }
    
    for (int rowIndex = 0; rowIndex < jsonObjectList.size(); rowIndex++) {
      JSONObject rowJSONObject = jsonObjectList.get(rowIndex);

      //返回JSON Key对象集合
      Iterator rowJSONObjectIt = rowJSONObject.keySet().iterator();

      //删除对象集合
      Set<String> removeKeys = new HashSet<String>();
      // Keys are gathered first and removed after the scan, since removing while iterating the key
      // set would break the iterator.
      while (rowJSONObjectIt.hasNext()) {
        String dataField = rowJSONObjectIt.next().toString();
        // matched starts true in filter mode and false in show mode, and any matching pattern
        // flips it.
        boolean matched = filterType.equalsIgnoreCase("filter");

        for (int i = 0; i < filterJsonArray.size(); i++) {
          String json = filterJsonArray.get(i).toString();
          int index = json.indexOf("*");

          if (filterType.equalsIgnoreCase("show")) {  //选择过滤
            //带*号时按前缀匹配（大写或小写）
            if (index > 0) {
              if (dataField.trim().toUpperCase().startsWith(json.substring(0, index)) || dataField.trim().toLowerCase().startsWith(json.substring(0, index))) {
                matched = true;
              }
            } else { 
              //不带*号时，与之相同则保留
              if (json.equalsIgnoreCase(dataField)) {
                matched = true;
              }
            }
          } else if (filterType.equalsIgnoreCase("filter")){  //排除过滤
            //带*号时按前缀匹配（大写或小写），匹配则删除
            if (index > 0) {
              if (dataField.trim().toUpperCase().startsWith(json.substring(0, index)) || dataField.trim().toLowerCase().startsWith(json.substring(0, index))) {
                matched = false;
              }
            } else { 
              //不带*号时，与之相同则删除
              if (json.equalsIgnoreCase(dataField)) {
                matched = false;
              }
            }
          }
        }
        if (!matched) {
          removeKeys.add(dataField);
        }
      }

      for (String key : removeKeys) {
        rowJSONObject.remove(key);
      }

      jsonObjectList.set(rowIndex, rowJSONObject);
    }

    return jsonObjectList;
  }

  /**
   * Used for config values: variables are substituted as text, then FunctionParseUtil evaluates
   * what remains.
   */
  public String parseVar(String varString) {
    String value = replaceVar(varString);
    value = FunctionParseUtil.parse(value);
    return value;
  }

  /**
   * 替换SQL中的变量为参数?，变量值按顺序放入params；带引号的变量（'{$DATA.X}'）连同引号替换
   */
  public String parseVar(String sql, List<Object> params) {
    // {$empty} and {$blank} are expanded first so they never become parameters.
    String value = StrUtil.replaceAll(StrUtil.replaceAll(sql, "{$empty}", ""), "{$blank}", " ");
    // Group 1 catches a variable in single quotes, so "name='{$DATA.NAME}'" becomes "name=?" with
    // the quotes dropped; a bare {$DATA.ID} matches the second alternative.
    Matcher mat = Pattern.compile("'(\\{\\$[^}]*\\})'|\\{\\$[^}]*\\}").matcher(value);
    StringBuffer sb = new StringBuffer();
    while (mat.find()) {
      String findVar = mat.group(1) == null ? mat.group() : mat.group(1);
      // The substring strips the braces: "{$DATA.ID}" gives "$DATA.ID".
      String varValue = StrUtil.getNotNullStringValue(getValueFromVar(findVar.substring(1, findVar.length() - 1)), "_NULL");

      // A variable whose value is _NULL or {$null} gets no replacement, so its text is copied
      // unchanged by the next appendReplacement or by appendTail.
      if (!varValue.equals("_NULL") && !varValue.trim().equals("{$null}")) {
        params.add(varValue);
        mat.appendReplacement(sb, "?");
      }
    }
    mat.appendTail(sb);
    return FunctionParseUtil.parse(sb.toString());
  }

  /**
   * Replaces every occurrence of each resolvable token with its value and leaves the others. The
   * matcher scans the original string, so a substituted value that contains {$...} is not expanded
   * again.
   */
  private String replaceVar(String varString) {
    String value = varString;
    // 编译正则达式
    Pattern pat = Pattern.compile("\\{\\$(.*?)\\}");
    Matcher mat = pat.matcher(value);

    while (mat.find()) {// 可以找到多个相匹配的子串
      String findVar = mat.group();
      String findVarName = findVar;

      if (findVarName.startsWith("{")) {
        findVarName = findVarName.substring(1);
      }

      if (findVarName.endsWith("}")) {
        findVarName = findVarName.substring(0, findVarName.length() - 1);
      }

      String varValue = StrUtil.getNotNullStringValue(getValueFromVar(findVarName), "_NULL");

      if (!varValue.equals("_NULL") && !varValue.trim().equals("{$null}")) {
        value = StrUtil.replaceAll(value, findVar, varValue);
      }

      // 空
      value = StrUtil.replaceAll(value, "{$empty}", "");
      // 空格
      value = StrUtil.replaceAll(value, "{$blank}", " ");
    }

    return value;

  }

  /**
   * Does the reverse of replaceVar. Only tokens whose value comes back as _NULL or exactly {$null}
   * are rewritten to that marker, and the others stay for parseVar.
   */
  public String replaceNullVar(String varString) {
    String value = varString;
    // 编译正则达式
    Pattern pat = Pattern.compile("\\{\\$(.*?)\\}");
    Matcher mat = pat.matcher(value);

    while (mat.find()) {// 可以找到多个相匹配的子串
      String findVar = mat.group();
      String findVarName = findVar;

      // Only $DATA and $SESSION tokens lose their leading brace before lookup.
      if (findVarName.startsWith("{$DATA") || findVarName.startsWith("{$SESSION")) {
        findVarName = findVarName.substring(1);
      }

      if (findVarName.endsWith("}")) {
        findVarName = findVarName.substring(0, findVarName.length() - 1);
      }

      // 获取当前值
      String varValue = StrUtil.getNotNullStringValue(getValueFromVar(findVarName), "_NULL");

      if (varValue.equals("_NULL") || varValue.equals("{$null}")) {
        value = StrUtil.replaceAll(value, findVar, varValue);
      }

    }

    return value;
  }

  /**
   * For example, "$data.name" becomes key NAME in the data map. The value is resolved again here,
   * so in publicInitData it passes through parseVar twice.
   */
  public void put(String var, String value) {
    var = var.toUpperCase();

    String key = getVarKey(var);
    value = parseVar(value);
    if (!var.startsWith("$SESSION.")) {
      if (var.startsWith("$COOKIE.")) {
        this.getCookie().put(key, value);
      } else {
        this.getData().put(key, value);
      }
    }
    // 会话数据不可以重新设置，至少在此函数中不能设置
  }

  public Map getData() {
    return apiData.getData();
  }

  public HashMap getCookie() {
    return apiData.getCookie();
  }

  /**
   * Session variables come from Session for the request's bubuID and are returned as Session gives
   * them. Other variables use the cookie or data map, and a miss there yields the text "null"
   * because the lookup is concatenated with "".
   */
  public String getValueFromVar(String var) {
    var = var.toUpperCase().trim();
    String value = "";
    String dataKey = "";

    Map checkObjMap = getData();

    if (var.startsWith("$SESSION.")) {
      dataKey = getVarKey(var);

      value = new Session(apiData.getBubuID()).get(dataKey);
    } else if (var.startsWith("$COOKIE.")) {
      checkObjMap = apiData.getCookie();
    }

    if ((value == null || "".equals(value)) && !var.startsWith("$SESSION.")) {
      dataKey = getVarKey(var);
      value = checkObjMap.get(dataKey) + "";
    }

    return value;
  }

  /**
   * Every occurrence of the prefixes is removed, not only a leading one; e.g. "$COOKIE.ID" gives
   * "ID". The "$" check uses the untrimmed name.
   */
  private static String getVarKey(String var) {
    String key = var.toUpperCase().trim();
    if (var.startsWith("$")) {
      key = StrUtil.replaceAll(key, "$DATA.", "");
      key = StrUtil.replaceAll(key, "$SESSION.", "");
      key = StrUtil.replaceAll(key, "$COOKIE.", "");
    }
    return key;
  }

}

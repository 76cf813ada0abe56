/*
 * Runs a command described by a JSON config against the request data held in APIData, in three
 * steps. publicValidate adds error messages to a ValidateUtil. publicInitData fills request values
 * that are absent, using the "data" section. publicExecute runs each SQL entry of the "execute"
 * section through CommonDAO and writes rows, paging or state into ReturnData. Each step builds its
 * own ConfigVarUtil over the same APIData, so values put by publicInitData are visible to later
 * variable lookups.
 */
package com.allenor.fw.cmd;

import com.alibaba.fastjson.JSONObject;
import com.allenor.ENV_BUBU;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.StrUtil;
import com.allenor.common.util.ValidateUtil;
import com.allenor.dao.CommonDAO;
import com.allenor.db.SqlConfigHelper;
import com.allenor.fw.exception.DataAccessException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 公共语言
 * 
 * <p>
 * 基于JSON的数据交换格式
 */
public class CommonPublic {

  /**
   * Each key under "isNull" must resolve to a non-empty value and each key under "isNum" to a
   * number; otherwise its message is added to validate. An entry is either an object whose "value"
   * holds the message or the message string itself.
   */
  public static void publicValidate(APIData apiData, ValidateUtil validate, JSONObject commandConfig) {
    //声明配置解析工具类
    ConfigVarUtil configVarUtil = new ConfigVarUtil(apiData);

    //校验JSON数据对象
    JSONObject validateJsonObject = commandConfig.getJSONObject("validate");

    //默认配置数据
    JSONObject defJsonObject = validateJsonObject.getJSONObject("def");

    //定义默认配置
    Iterator defIt = defJsonObject.keySet().iterator();

    //校验Null数据对象
    JSONObject isNullJsonObject = validateJsonObject.getJSONObject("isNull");
    Iterator isNullIt = isNullJsonObject.keySet().iterator();
    while (isNullIt.hasNext()) {
      // The key is the variable itself, e.g. "$DATA.unit.name", which is looked up as key
      // UNIT.NAME in the request data.
      String key = isNullIt.next().toString();
      try {
        JSONObject obj = isNullJsonObject.getJSONObject(key);
        
        String errorValue = obj.getString("value");
        String value = configVarUtil.getValueFromVar(key);
        
        if (StrUtil.isNull(value)) {
          validate.addError(errorValue);
        }
        
      } catch (ClassCastException e) {
        String value = configVarUtil.getValueFromVar(key);
        if (StrUtil.isNull(value)) {
          validate.addError(isNullJsonObject.getString(key));
        }
      }
    }

    //校验IsNumber数据对象
    JSONObject isNumJsonObject = validateJsonObject.getJSONObject("isNum");
    // Same two entry shapes as the isNull section above.
    Iterator isNumIt = isNumJsonObject.keySet().iterator();
    while (isNumIt.hasNext()) {
      String key = isNumIt.next().toString();
      try {
        JSONObject obj = isNumJsonObject.getJSONObject(key);

        String errorValue = obj.getString("value");
        String value = configVarUtil.getValueFromVar(key);

        if (!StrUtil.isNumber(value)) {
          validate.addError(errorValue);
        }
        
      } catch (ClassCastException e) {
        String value = configVarUtil.getValueFromVar(key);
        if (!StrUtil.isNumber(value)) {
          validate.addError(isNumJsonObject.getString(key));
        }

      }
    }
  }

  /**
   * The value comes from an object's "value" or a plain string, has its {$...} variables and
   * functions resolved, and is stored through ConfigVarUtil.put. That call routes $COOKIE. fields
   * to cookies and ignores $SESSION. fields.
   */
  public static void publicInitData(APIData apiData, JSONObject commandConfig) {
    //声明配置解析工具类
    ConfigVarUtil configVarUtil = new ConfigVarUtil(apiData);

    //初始数据对象
    JSONObject dataJsonObject = commandConfig.getJSONObject("data");
    Iterator dataIt = dataJsonObject.keySet().iterator();
    while (dataIt.hasNext()) {
      String dataField = dataIt.next().toString();
      String dataValue;
      try {
        JSONObject obj = dataJsonObject.getJSONObject(dataField);

        //返回value值
        dataValue = obj.getString("value");
      } catch (ClassCastException e) {
        dataValue = dataJsonObject.getString(dataField);
      }
      
      // The +6 skips the six characters of "$DATA.", so "$data.page_size" checks key PAGE_SIZE,
      // and a value sent in the request wins over the configured default.
      String dataKey = dataField.toUpperCase();
      if (apiData.getData().get(dataKey.substring(dataKey.indexOf("$DATA") + 6)) == null) {
        //替换变量
        dataValue = configVarUtil.parseVar(dataValue);
        configVarUtil.put(dataField, dataValue);
      }
    }
  }

  public static void publicExecute(APIData apiData, JSONObject commandConfig, ReturnData returnData) throws DataAccessException {
    //声明配置解析工具类
    ConfigVarUtil configVarUtil = new ConfigVarUtil(apiData, returnData, commandConfig);

    //定义执行操作的数据对象
    JSONObject executeListJsonObject = commandConfig.getJSONObject("execute");

    //遍历执行操作的数据对象
    Iterator executeListIt = executeListJsonObject.keySet().iterator();
    while (executeListIt.hasNext()) {
      //配置执行的参数
      JSONObject executeJsonObject = executeListJsonObject.getJSONObject(executeListIt.next().toString());

      //缓存类型，如果有缓存，必须配置
      String cacheType = executeJsonObject.getString("CACHE");

      //缓存更新类型
      String cacheUpdate = executeJsonObject.getString("CACHE_UPDATE");

      //缓存重置
      String cacheReload = executeJsonObject.getString("CACHE_RELOAD");

      //SQL数据对象
      JSONObject sqlJSONObject = executeJsonObject.getJSONObject("SQL");
      // Variables whose value comes back as _NULL or {$null} are written into the SQL config text
      // as that marker. The result is re-parsed, so SqlConfigHelper receives the markers in place
      // of those variables.
      JSONObject sqlJson = (JSONObject) JSONObject.parse(configVarUtil.replaceNullVar(sqlJSONObject.toString()));

      //配置SQL，转换成具体的执行SQL语句对象
      Map<String, String> sqlMap = SqlConfigHelper.getSQL(sqlJson);
      String sql = sqlMap.get("sql");
      String countSql = sqlMap.get("countSql");

      //执行操作类型
      String TYPE = sqlJSONObject.getString("TYPE").toUpperCase();

      //指定数据库名或id
      String db = sqlJSONObject.getString("DB");

      //缓存表名，如果有缓存，必须配置
      String table = sqlJSONObject.getString("TABLE");

      //是否是批量操作
      String isBatch = executeJsonObject.getString("IS_BATCH");

      //出错是否执行回滚操作
      String isRollback = executeJsonObject.getString("IS_ROLLBACK");

      //判断SQL是否存在
      if (StrUtil.isNotNull(sql)) {
        //初始化通用DAO层
        CommonDAO dao = new CommonDAO(db);

        sql = sql.trim();
        //替换变量为参数，获取实际执行参数
        List<Object> params = new ArrayList<Object>();
        // For example, "id={$DATA.ID}" with ID 5 becomes "id=?" and params gets "5". Each
        // statement gets its own list so the parameters stay in step with its ? marks.
        sql = configVarUtil.parseVar(sql, params);

        //替换变量为参数，获取实际执行参数
        List<Object> countParams = new ArrayList<Object>();
        // countSql is absent when none is configured, and countParams then stays empty.
        if (countSql != null) {
          countSql = configVarUtil.parseVar(countSql, countParams);
        }

        // In log filter mode the SQL, the table from SqlConfigHelper and the rows selected by
        // oldSql are stored under $SYS_ keys in the request data. The oldSql rows are read before
        // the statement below runs. Without oldSql, $SYS_OLD_DATA is an empty string.
        if(ENV_BUBU.LOG_FILTER_MODEL.equals("true")){
          String oldSql = sqlMap.get("oldSql");
          if(oldSql != null && !oldSql.equals("")){
            List<Object> oldParams = new ArrayList<Object>();
            oldSql = configVarUtil.parseVar(oldSql, oldParams);
            List<JSONObject> oldData = dao.select(table, oldSql, apiData.getApi(), cacheType, apiData.getCallID(), oldParams.toArray());
            apiData.getData().put("$SYS_NEW_SQL", sql); 
            apiData.getData().put("$TABLE", sqlMap.get("table")); 
            apiData.getData().put("$SYS_OLD_DATA", oldData);
          }else{
            apiData.getData().put("$SYS_OLD_DATA", "");
            apiData.getData().put("$TABLE", sqlMap.get("table"));
            apiData.getData().put("$SYS_NEW_SQL", sql); 
          }
          
          
        }

        //执行操作
        if (TYPE.equalsIgnoreCase("SELECT")) {
          //返回分页配置信息到ReturnData

          String pageSize = sqlJSONObject.getString("PAGE_SIZE");
          String pn = sqlJSONObject.getString("PN");

          //优先使用apiData中的分页数据，存在即覆盖
          String requestPageSize = (String) configVarUtil.getData().get("PAGE_SIZE");
          String requestPn = (String) configVarUtil.getData().get("PN");

          boolean hasPageSize = requestPageSize != null && !requestPageSize.equals("");
          boolean hasPn = requestPn != null && !requestPn.equals("");

          if (hasPageSize && hasPn) {
            pageSize = requestPageSize;
            pn = requestPn;
          }

          boolean hasPageSize2 = pageSize != null && !pageSize.equals("");
          boolean hasPn2 = pn != null && !pn.equals("");

          //判断是否进行分页查询
          if (hasPageSize2 && hasPn2) {

            int pageIndex = Integer.parseInt(pn);
            int size = Integer.parseInt(pageSize);

            //获取查询记录总数
            int count = Integer.parseInt((String) dao.select(table, countSql, apiData.getApi(), cacheType, apiData.getCallID(), countParams.toArray()).get(0).get("_COUNT"));

            //获取返回数据
            returnData.setData(dao.select(table, sql + " limit " + ((pageIndex - 1) * size) + "," + size, apiData.getApi(), cacheType, apiData.getCallID(), params.toArray()));
            returnData.setPage(pageIndex, size, count);
          } else {
            returnData.setData(dao.select(table, sql, apiData.getApi(), cacheType, apiData.getCallID(), params.toArray()));
          }
          // A TYPE other than SELECT, INSERT, DELETE or UPDATE runs nothing and sets no
          // $SYS_SQL_TYPE.
          apiData.getData().put("$SYS_SQL_TYPE", "SELECT");
        } else if (TYPE.equalsIgnoreCase("INSERT")) { // 插入操作
          
          // The id returned by the DAO goes into extraData as {"id": ...}, and the state is "true"
          // whatever id comes back.
          int id = dao.insert(table, sql, apiData.getApi(), cacheType, apiData.getCallID(), params.toArray());
          HashMap map = new HashMap();
          map.put("id", id);
          //默认将返回成功的标致放入{state:true}
          returnData.setState("true");
          //将执行结果放入当前插入的id
          returnData.setExtraData(map);
          apiData.getData().put("$SYS_SQL_TYPE", "INSERT");
        } else if (TYPE.equalsIgnoreCase("DELETE")) {
          //默认将返回是否成功放入{state:true}
          returnData.setState(String.valueOf(dao.delete(table, sql, apiData.getApi(), cacheType, apiData.getCallID(), params.toArray())));
          apiData.getData().put("$SYS_SQL_TYPE", "DELETE");
        } else if (TYPE.equalsIgnoreCase("UPDATE")) {
          //更新成功
          returnData.setState(String.valueOf(dao.update(table, sql, apiData.getApi(), cacheType, apiData.getCallID(), params.toArray())));
          apiData.getData().put("$SYS_SQL_TYPE", "UPDATE");
        }
      }
    }
  }

  /**
   * Parses a sample isNull section and reads each entry's message; nothing is printed or returned.
   */
  public static void main(String[] args) {
    JSONObject validateJsonObject = JSONObject.parseObject("{\"isNull\":{\n" + "      \"$DATA.unit.name\":{\n" + "        \"value\":\"名称不能为空\",\n" + "        \"name\":\"\",\n" + "        \"intro\":\"\"\n" + "      },\n" + "      \"$DATA.unit.intro\":{\n" + "        \"value\":\"描述不能为空\",\n" + "        \"name\":\"\",\n" + "        \"intro\":\"\"\n" + "      }\n" + "    }}");
    //校验Null数据对象
    JSONObject isNullJsonObject = validateJsonObject.getJSONObject("isNull");
    Iterator isNullIt = isNullJsonObject.keySet().iterator();
    while (isNullIt.hasNext()) {
      String key = isNullIt.next().toString();

      JSONObject obj = isNullJsonObject.getJSONObject(key);

      String errorValue = obj.getString("value");

    }
  }

}

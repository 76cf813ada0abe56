/*
 * Evaluates filter JavaScript in one static Nashorn engine, exposing apiData, returnData and
 * validate as script globals.
 */
package com.allenor.fw.cmd;

import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.ValidateUtil;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * 执行过滤器的JavaScript代码,可使用apiData,returnData,validate. <BR />
 * 
 */
public class ExeJSCode {

	private static ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();

	/**
	 * 
	 * executeJsCode 执行代码,脚本出错时作为校验错误加入validate. <BR />
	 * 
	 */
	public static void executeJsCode(String code, APIData apiData, ReturnData returnData, ValidateUtil validate) {
		// New bindings per call keep one script's globals from reaching the next.
		Bindings bindings = engine.createBindings();
		bindings.put("apiData", apiData);
		bindings.put("returnData", returnData);
		bindings.put("validate", validate);
		try {
			engine.eval(code, bindings);
		} catch (ScriptException e) {
			// A script error becomes a validation message instead of propagating, so the run stops
			// only where validate is checked.
			validate.addError(e.getMessage());
		}
	}
}

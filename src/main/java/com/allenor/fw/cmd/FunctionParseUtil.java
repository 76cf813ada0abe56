/*
 * Finds each {#NAME(args)} with a regex and rebuilds the string through appendReplacement, leaving
 * calls with unknown names as written.
 */
package com.allenor.fw.cmd;

import com.allenor.common.util.IDUtil;
import com.allenor.common.util.SeqNumHelper;
import com.allenor.fw.exception.DataAccessException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 配置中的函数,替换成函数的结果(函数名不分大小写). <BR />
 * 
 * {#ID()} 新的唯一ID; {#SEQ(数据源,序列号类型)} 新的序列号. 其他内容不变. <BR />
 * 
 */
public class FunctionParseUtil {

	/**
	 * The args part is non-greedy and stops at the first ), so {#SEQ(db,A)} gives name SEQ and
	 * args db,A.
	 */
	private static final Pattern FUNCTION = Pattern.compile("\\{#(\\w+)\\((.*?)\\)\\}");

	public static String parse(String s) {
		if (s == null) {
			return null;
		}
		Matcher mat = FUNCTION.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (mat.find()) {
			String[] args = mat.group(2).split(",");
			String value = mat.group();
			if (mat.group(1).equalsIgnoreCase("ID")) {
				value = IDUtil.getID();
			} else if (mat.group(1).equalsIgnoreCase("SEQ")) {
				try {
					value = String.valueOf(SeqNumHelper.getNewSeqNum(args[0].trim(), args[1].trim()));
				} catch (DataAccessException e) {
					// A sequence failure is rethrown unchecked, with the whole call text as its
					// message.
					throw new RuntimeException(mat.group(), e);
				}
			}
			// quoteReplacement stops a $ or \ in a value from being read as a group reference.
			mat.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		mat.appendTail(sb);
		return sb.toString();
	}
}

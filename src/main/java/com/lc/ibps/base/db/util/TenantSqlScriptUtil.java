/*
 * Puts a schema in front of unqualified table names in SQL, with one regex for table DDL and one
 * for DML, so one script can target a tenant schema over the default connection. Both public
 * methods go through format, which rewrites every match in the script.
 */
package com.lc.ibps.base.db.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 租户SQL脚本工具类
 * <pre>
 * 将脚本中的表名改写为schema.表名，在默认连接上操作租户的schema
 * </pre>
 */
public class TenantSqlScriptUtil {

	// 建表、改表、删表
	private static final Pattern DDL_TABLE = Pattern.compile(
			"(?i)\\b((?:create|alter|drop)\\s+table\\s+(?:if\\s+(?:not\\s+)?exists\\s+)?)(?>(`?\\w+`?))(?!\\s*\\.)");
	// 查询、插入、更新、删除（on duplicate key update后为列名）
	private static final Pattern DML_TABLE = Pattern.compile(
			"(?i)\\b((?:from|join|into|(?<!key\\s{1,20})update)\\s+)(?>(`?\\w+`?))(?!\\s*\\.)");

	public static String formatSchemaForDDL(String script, String schema) {
		return format(DDL_TABLE, script, schema);
	}

	public static String formatSchemaForDML(String script, String schema) {
		return format(DML_TABLE, script, schema);
	}

	private static String format(Pattern pattern, String script, String schema) {
		Matcher matcher = pattern.matcher(script);
		// $1 keeps the keyword text and $2 keeps the name with any backticks. quoteReplacement
		// makes $ or \ in the schema literal. With schema ibps_a, "from t_user" becomes "from
		// ibps_a.t_user", while "from db.t" stays unchanged because of the lookahead for a dot.
		return matcher.replaceAll("$1" + Matcher.quoteReplacement(schema) + ".$2");
	}

}

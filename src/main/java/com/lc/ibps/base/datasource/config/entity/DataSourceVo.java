/*
 * Mutable bean that carries the settings needed to build a data source: alias, database type, JDBC
 * driver class and URL, credentials, a default flag and a map of further settings.
 * IDataSourceDefService.createDataSource takes one of these.
 */
package com.lc.ibps.base.datasource.config.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据源配置
 */
public class DataSourceVo {

	private String alias;
	private String dbType;
	private String driverName;
	private String driverUrl;
	private String userName;
	private String password;
	/**
	 * The accessors are getIsDefault and setIsDefault, so bean-property tools see a property named
	 * isDefault, not default.
	 */
	private boolean isDefault;
	// 其他配置，如validationQuery
	private Map<String, Object> variables = new HashMap<>();

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverUrl() {
		return driverUrl;
	}

	public void setDriverUrl(String driverUrl) {
		this.driverUrl = driverUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * Returns the live map, not a copy, so entries put through it change this object.
	 */
	public Map<String, Object> getVariables() {
		return variables;
	}

	/**
	 * Replaces the whole map; passing null leaves getVariables returning null instead of the empty
	 * map it starts with.
	 */
	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

}

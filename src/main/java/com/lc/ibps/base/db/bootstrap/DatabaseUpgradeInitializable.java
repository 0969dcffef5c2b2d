/*
 * Applies upgrade SQL scripts to a database that already has tables, when the db.upgrade property
 * is true. When tenant mode is on, it also applies them to every created tenant schema. execute()
 * first loads the tenant (data source alias, schema) pairs from the platform data source, then
 * passes each sorted DDL file and then each sorted DML file to execute(File, String, schemas).
 * Before a script runs, its SHA-256 hash is looked up with the unique.sql statement; after it
 * runs, the hash is written with record.sql, so a script already recorded for a given data source
 * and schema is skipped. A per-script failure is recorded with its stack trace and logged, and the
 * run moves on to the next script.
 */
package com.lc.ibps.base.db.bootstrap;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.TenantSqlScriptUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.resource.StringResource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * 数据库升级初始化
 */
@Lazy(false)
public class DatabaseUpgradeInitializable extends AbstractInitializable {

	private static final Logger logger = LoggerFactory.getLogger(DatabaseUpgradeInitializable.class);
	/**
	 * The platform data source XML is searched from most to least specific: with db.dbType mysql
	 * and profile prod, it tries conf/dataSource-platform-mysql-prod.xml, then
	 * conf/dataSource-platform-prod.xml, then this default.
	 */
	private static final String DEFAULT_XML_PATH = "conf/dataSource-platform.xml";

	private static final String XML_PATH = "conf/dataSource-platform-%s.xml";
	private static final String XML_TYPE_PATH = "conf/dataSource-platform-%s-%s.xml";
	
	// 表元数据接口
	@Resource
	private ITableMeta tableMeta;
	
	@Resource
	private JdbcTemplate jdbcTemplate;
	// 升级SQL文件
	private File recordSqlFile;
	/**
	 * getRecordFile and getUniqueFile fill these once from the classpath and reuse them
	 * afterwards. If unique.sql is absent, unique() returns false and no upgrade script runs at
	 * all.
	 */
	private File uniqueSqlFile;
	
	public DatabaseUpgradeInitializable() {
		logger.debug(getClass().getSimpleName() + " init...");
	}

	@Override
	public int getOrder() {
		return 1;
	}

	@Override
	public String getType() {
		return "database.upgrade";
	}

	@Override
	public long getDelay() {
		return -1L;
	}

	@Override
	public void initialize() {
		// The property defaults to false, so upgrades run only when they are switched on
		// explicitly.
		boolean upgrade = AppUtil.getProperty("db.upgrade", Boolean.class, false);
		if(upgrade){
			this.execute();
		}
	}

	/**
	 * 执行初始化SQL
	 */
	private void execute() {
		try {
			// 仅在表元数据不为空时升级
			if (tableMeta.isEmpty()) {
				// An empty database is skipped here; this is the reverse of the initial-setup
				// check.
				return;
			}
			logger.warn("Initialize database cannot work under IDE environment!!!");
			logger.debug("Starting to upgrade database------------------>");
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					return FileUtil.isFile(file);
				}
			};
			
			// When tenant mode is off, this stays null and the per-schema pass in execute(File,
			// String, schemas) is skipped.
			OperatorParamter[] schemas = null;
			if(TenantUtil.isTenantEnabled()){
				schemas = loadSchemas();
			}
			String dirCreate = DbConstant.getDirAutoUpgradeDDLSQL(DbUtil.getCurDBtype());
			URL url = URLUtil.getURL(dirCreate);
			// Unlike the initial setup, a missing DDL directory does not stop the DML scripts from
			// running.
			if (BeanUtils.isNotEmpty(url)) {
				logger.debug("Dir of create table sql {}.", url.getFile());
				// 添加表
				File dirCreateFile = new File(url.getFile());
				if (FileUtil.exist(dirCreateFile) && FileUtil.isDirectory(dirCreateFile)) {
					File[] createFiles = dirCreateFile.listFiles(filter);
					if (BeanUtils.isNotEmpty(createFiles)) {
						Arrays.sort(createFiles);
						for (File createFile : createFiles) {
							// 更新
							execute(createFile, "ddl", schemas);
						}
					}
				}
			}
			// 插入数据
			String dirInsert = DbConstant.getDirAutoUpgradeDMLSQL(DbUtil.getCurDBtype());
			logger.debug("Dir of insert data sql {}.", dirInsert);
			url = URLUtil.getURL(dirInsert);
			if (BeanUtils.isNotEmpty(url)) {
				File dirInsertFile = new File(url.getFile());
				if (FileUtil.exist(dirInsertFile) && FileUtil.isDirectory(dirInsertFile)) {
					File[] insertFiles = dirInsertFile.listFiles(filter);
					if (BeanUtils.isNotEmpty(insertFiles)) {
						Arrays.sort(insertFiles);
						for (File insertFile : insertFiles) {
							// 更新
							execute(insertFile, "dml", schemas);
						}
					}
				}
			}
			logger.debug("Ending of upgrade database------------------>");
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * Queries the tenant schema table on the platform data source for rows with status CREATED and
	 * a non-empty schema whose provider matches this application's name. Each row becomes a pair
	 * keyed by its data source alias, with the schema as the value. If no platform data source or
	 * no rows are found, the result is empty.
	 */
	private OperatorParamter[] loadSchemas(){
		DataSource ds = loadPlatformDataSourceVo();
		if(BeanUtils.isEmpty(ds)){
			return OperatorParamter.Builder.create().build();
		}
		JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select ");
		sqlBuilder.append("schema_,ds_alias_ ");
		sqlBuilder.append("from ibps_saas_tenant_schema ");
		sqlBuilder.append("where schema_status_='CREATED' and schema_ is not null and schema_ not in ('') and provider_id_ = '");
		sqlBuilder.append(AppUtil.getApplicationName());
		sqlBuilder.append("'");
		List<Map<String, Object>> datas = jdbcTemplate.queryForList(sqlBuilder.toString());
		if(BeanUtils.isNotEmpty(datas)){
			OperatorParamter.Builder builder = OperatorParamter.Builder.create();
			for(Map<String, Object> data : datas){
				String schema = Optional.ofNullable(data.get("schema_")).orElse("").toString();
				String dsAlias = Optional.ofNullable(data.get("ds_alias_")).orElse("").toString();
				// Rows whose schema is blank are dropped. A blank alias is kept, and
				// getSpecJdbcTemplate later maps it to the injected default template.
				if(StringUtil.isNotBlank(schema)){
					builder.add(dsAlias, schema);
				}
			}
			return builder.build();
		}
		return OperatorParamter.Builder.create().build();
	}
	
	private DataSource loadPlatformDataSourceVo(){
		String dbType = AppUtil.getProperty("db.dbType", "mysql");
		String active = AppUtil.getProperty("spring.profiles.active", "dev");

		String xml = null;

		// Each failed read falls through to the next, less specific path; if all three fail, xml
		// stays null and the method returns null.
		try {
			logger.debug("Loading datasource xml from {}.", String.format(XML_TYPE_PATH, dbType, active));
			xml =  com.lc.ibps.base.core.util.FileUtil.readByClassPath(String.format(XML_TYPE_PATH, dbType, active));
		} catch (Exception e) {
			logger.debug("Don't exist datasource xml of {}.", String.format(XML_TYPE_PATH, dbType, active));
			try {
				logger.debug("Loading datasource xml from {}.", String.format(XML_PATH, active));
				xml = com.lc.ibps.base.core.util.FileUtil.readByClassPath(String.format(XML_PATH, active));
			} catch (Exception e1) {
				// no opt
				logger.debug("Don't exist datasource xml of {}.", String.format(XML_PATH, active));
				try {
					logger.debug("Loading datasource xml from {}.", DEFAULT_XML_PATH);
					xml = com.lc.ibps.base.core.util.FileUtil.readByClassPath(DEFAULT_XML_PATH);
				} catch (Exception ignore) {
					// no opt
				}
			}
		}
		if (StringUtil.isBlank(xml)) {
			return null;
		}
		List<DataSourceVo> dataSourceVos = DataSourceXmlUtil.toVos(xml);
		DataSourceVo resultDataSourceVo = null;
		// Every entry gets a normalized validation query and a decrypted password, but only an
		// entry marked as default is returned. If several are marked default, the last one wins.
		for (Object vo : dataSourceVos) {
			DataSourceVo dataSourceVo = new DataSourceVo();
			BeanUtils.copyProperties(dataSourceVo, vo);
			logger.info("Loading datasource of {}", dataSourceVo.getDriverUrl());
			// The default query SELECT 'x' is passed through DbConstant so it can be adjusted to
			// the entry's database type.
			String validationQuery = (String)dataSourceVo.getVariables().getOrDefault("validationQuery", "SELECT 'x'");
			validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
			dataSourceVo.getVariables().put("validationQuery", validationQuery);
			// resultDataSourceVo points to this same object, so the password decryption below also
			// applies to the returned entry.
			if (dataSourceVo.getIsDefault()) {
				resultDataSourceVo = dataSourceVo;
			}
			String password = dataSourceVo.getPassword();
			boolean isEncrypt = isEncrypt();
			if (isEncrypt) {
				password = EncryptUtil.decrypt(password);
			}
			dataSourceVo.setPassword(password);
		}
		if(BeanUtils.isNotEmpty(resultDataSourceVo)){
			IDataSourceDefService dataSourceDefService = AppUtil.getBean(IDataSourceDefService.class);
			return dataSourceDefService.createDataSource(resultDataSourceVo);
		}
		return null;
	}
	
	private boolean isEncrypt(){
		// Lower-casing the value means forms such as TRUE also turn on decryption.
		String encrypt = AppUtil.getProperty("db.encrypt", "false").toLowerCase();
		return Boolean.valueOf(encrypt);
	}

	private File getRecordFile() {
		String recordSqlPath = "sql/upgrade/record.sql";
		URL url = URLUtil.getURL(recordSqlPath);
		// The URL is looked up on every call, but the File is created only once and then cached in
		// the field.
		if (BeanUtils.isNotEmpty(url) && BeanUtils.isEmpty(recordSqlFile)) {
			logger.debug("Upgrade record of sql {}.", url.getFile());
			recordSqlFile = new File(url.getFile());
			return recordSqlFile;
		}
		return recordSqlFile;
	}

	private File getUniqueFile() {
		String uniqueSqlPath = "sql/upgrade/unique.sql";
		URL url = URLUtil.getURL(uniqueSqlPath);
		if (BeanUtils.isNotEmpty(url) && BeanUtils.isEmpty(uniqueSqlFile)) {
			logger.debug("Upgrade record of sql {}.", url.getFile());
			uniqueSqlFile = new File(url.getFile());
			return uniqueSqlFile;
		}
		return uniqueSqlFile;
	}

	/**
	 * Returns true when the unique.sql query, run with the script's SHA-256 hash, finds no rows,
	 * meaning the script is not yet recorded. For a tenant, the schema is inserted into the
	 * statement first, so each schema has its own history.
	 */
	private boolean unique(String templateScript, String dsAlias, String schema) throws IOException {
		File uniqueFile = getUniqueFile();
		if(BeanUtils.isNotEmpty(uniqueFile)) {
			String sha256 = EncryptUtil.encryptSha256(templateScript);
			//查询数据是否已经执行脚本了
			String unique = FileUtils.readFileToString(uniqueFile, "UTF-8");
			if(StringUtil.isNotBlank(schema)){
				unique = TenantSqlScriptUtil.formatSchemaForDML(unique, schema);
			}
			List<Map<String,Object>> datas = getSpecJdbcTemplate(dsAlias).queryForList(unique, new Object[] { sha256 });
			return BeanUtils.isEmpty(datas);
		}
		return false;
	}

	/**
	 * Inserts the script's hash, the current time and a cause on the target data source. The cause
	 * is empty on success and holds the stack trace on failure. Nothing is written if record.sql
	 * is absent.
	 */
	private void record(String templateScript, String dsAlias, String schema, String cause) throws IOException {
		File recordFile = getRecordFile();
		if(BeanUtils.isNotEmpty(recordFile)) {
			String sha256 = EncryptUtil.encryptSha256(templateScript);
			//记录
			String record = FileUtils.readFileToString(recordFile, "UTF-8");
			if(StringUtil.isNotBlank(schema)){
				record = TenantSqlScriptUtil.formatSchemaForDML(record, schema);
			}
			getSpecJdbcTemplate(dsAlias).update(record, new Object[] { sha256, new Date(), cause});
		}
	}

	/**
	 * A blank alias selects the injected default template; any other alias is resolved through
	 * JdbcTemplateProvider.
	 */
	private JdbcTemplate getSpecJdbcTemplate( String dsAlias){
		JdbcTemplate jdbcTemplate = null;
		if(StringUtil.isBlank(dsAlias)){
			jdbcTemplate = this.jdbcTemplate;
		}else{
			JdbcTemplateProvider provider = AppUtil.getBean(JdbcTemplateProvider.class);
			jdbcTemplate = provider.getJdbcTemplate(dsAlias);
		}
		return jdbcTemplate;
	}
	
	/**
	 * 执行SQL文件
	 *
	 * @param sqlFile
	 * @throws SQLException
	 * @throws FileNotFoundException
	 */
	private void execute(File sqlFile, String type, OperatorParamter... schemas) throws SQLException, FileNotFoundException {
		Connection connection = null;
		String templateScript = null;
		try {
			templateScript = FileUtils.readFileToString(sqlFile, "UTF-8");
			// The default data source is handled first, with a blank alias and schema. The hash is
			// taken from the raw file text.
			if(unique(templateScript, "", "")){
				connection = this.jdbcTemplate.getDataSource().getConnection();
				org.springframework.core.io.Resource resource = new StringResource(templateScript);
				ScriptUtils.executeSqlScript(connection, resource);
				//记录
				record(templateScript, "", "", "");
				logger.debug("Execute sql file {} success.", sqlFile.getAbsolutePath());

			}
		} catch (Exception e) {
			// The failure is recorded only if no row exists for this hash yet. If recording fails
			// too, that error is only logged, and the tenant pass below still runs.
			try {
				if(unique(templateScript, "", "")){
					record(templateScript, "", "", ExceptionUtil.stacktraceToString(e));
				}
			} catch (IOException e1) {
				logger.warn("执行文件记录失败", e1);
			}
			//记录异常
			logger.warn("执行初始化SQL失败", e);
		} finally {
			DataSourceUtils.releaseConnection(connection, this.jdbcTemplate.getDataSource());
		}
		try {
			if(BeanUtils.isNotEmpty(schemas)){
				// The file is read again because templateScript is still null if the first read
				// failed.
				templateScript = FileUtils.readFileToString(sqlFile, "UTF-8");
				for(OperatorParamter schema : schemas){
					String schemaScript = null;
					try {
						connection = getSpecJdbcTemplate(schema.getKey()).getDataSource().getConnection();
						// The type decides how the schema name is put into the script. Any value
						// other than ddl or dml leaves schemaScript null.
						if ("ddl".equals(type)) {
							schemaScript = TenantSqlScriptUtil.formatSchemaForDDL(templateScript, schema.getValue());
						} else if ("dml".equals(type)) {
							schemaScript = TenantSqlScriptUtil.formatSchemaForDML(templateScript, schema.getValue());
						}
						// The hash is taken from the unrewritten template, so one file has the
						// same key in every schema, and it is checked per schema.
						if(unique(templateScript, schema.getKey(), schema.getValue())){
							org.springframework.core.io.Resource resource = new StringResource(schemaScript);
							ScriptUtils.executeSqlScript(connection, resource);
							//记录
							record(templateScript, schema.getKey(), schema.getValue(), "");
							logger.debug("Execute sql file {} of {} success.", sqlFile.getAbsolutePath(), schema.getValue());
						}
					} catch (Exception e) {
						try {
							if(unique(templateScript, schema.getKey(), schema.getValue())){
								record(templateScript, schema.getKey(), schema.getValue(), ExceptionUtil.stacktraceToString(e));
							}
						} catch (IOException e1) {
							logger.warn("执行文件记录失败", e1);
						}
						logger.warn("执行初始化SQL失败", e);
					} finally {
						// The connection is released against the same alias's data source it was
						// taken from.
						DataSourceUtils.releaseConnection(connection, getSpecJdbcTemplate(schema.getKey()).getDataSource());
					}
				}
			}
		} catch (Exception e) {
			// Only errors outside the per-schema handling reach this point, for example a failed
			// re-read of the file. The caller wraps them again and stops the remaining upgrade.
			throw new BaseException("执行初始化SQL失败", e);
		}
	}

}

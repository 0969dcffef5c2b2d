/*
 * Runs the bundled table-creation and seed-data SQL scripts against the default data source at
 * startup, but only when tenant mode is off and the table metadata reports an empty database.
 * initialize checks tenant mode, then execute() finds the DDL directory and then the DML directory
 * for the current database type on the classpath. It sorts the files in each directory by path and
 * passes each one to execute(File), so every table exists before any insert runs. The first
 * failure is wrapped in a BaseException, and the remaining files are not run.
 */
package com.lc.ibps.base.db.bootstrap;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.resource.StringResource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * 数据库初始化
 * 1、默认自动执行创建表、插入数据等SQL语句<br/>
 */
@Lazy(false)
public class DatabaseInitializable extends AbstractInitializable {

	private static final Logger logger = LoggerFactory.getLogger(DatabaseInitializable.class);

	// 表元数据接口
	@Resource
	private ITableMeta tableMeta;

	@Resource
	private JdbcTemplate jdbcTemplate;

	public DatabaseInitializable() {
		logger.debug(getClass().getSimpleName() + " init...");
	}

	@Override
	public int getOrder() {
		return 0;
	}

	@Override
	public String getType() {
		return "database";
	}

	@Override
	public long getDelay() {
		return -1L;
	}

	@Override
	public void initialize() {
		if(!TenantUtil.isTenantEnabled()){
			this.execute();
		}
	}

	/**
	 * 执行初始化SQL
	 */
	private void execute() {
		try {
			// 仅在表元数据为空时初始化
			if (!tableMeta.isEmpty()) {
				// A database that already has tables is left untouched, so these scripts only ever
				// run against a fresh database.
				return;
			}
			logger.warn("Initialize database cannot work under IDE environment!!!");
			logger.debug("Starting to initialize database------------------>");
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					return FileUtil.isFile(file);
				}
			};
			String dirCreate = DbConstant.getDirAutoDDLSQL(DbUtil.getCurDBtype());
			URL url = URLUtil.getURL(dirCreate);
			if (null == url) {
				// If the DDL directory is missing, the method returns here and the DML scripts are
				// skipped as well.
				return;
			}
			logger.debug("Dir of create table sql {}.", url.getFile());
			// 添加表
			File dirCreateFile = new File(url.getFile());
			if (!FileUtil.exist(dirCreateFile) || !FileUtil.isDirectory(dirCreateFile)) {
				return;
			}

			File[] createFiles = dirCreateFile.listFiles(filter);
			if (createFiles == null) {
				return;
			}
			// Sorting gives a fixed run order: for example, 01_user.sql runs before 02_role.sql,
			// so scripts can depend on earlier ones.
			Arrays.sort(createFiles);
			for (File createFile : createFiles) {
				// 更新
				execute(createFile);
				logger.debug("Execute sql file {} success.", createFile.getAbsolutePath());
			}
			// 插入数据
			String dirInsert = DbConstant.getDirAutoDMLSQL(DbUtil.getCurDBtype());
			logger.debug("Dir of insert data sql {}.", dirInsert);
			url = URLUtil.getURL(dirInsert);
			if (null == url) {
				// If only the DML directory is missing, the tables are still created and no data
				// is inserted.
				return;
			}
			File dirInsertFile = new File(url.getFile());
			if (FileUtil.exist(dirInsertFile) && FileUtil.isDirectory(dirInsertFile)) {
				File[] insertFiles = dirInsertFile.listFiles(filter);
				if (null == insertFiles) {
					return;
				}
				Arrays.sort(insertFiles);
				for (File insertFile : insertFiles) {
					// 更新
					execute(insertFile);
					logger.debug("Execute sql file {} success.", insertFile.getAbsolutePath());
				}
			}
			logger.debug("Ending of initialize database------------------>");
		} catch (Exception e) {
			// Scripts that already ran stay applied; the wrapped exception ends the run part way
			// through.
			throw new BaseException(e);
		}
	}

	/**
	 * 执行SQL文件
	 *
	 * @param sqlFile
	 * @throws SQLException
	 * @throws FileNotFoundException
	 */
	private void execute(File sqlFile) throws SQLException, FileNotFoundException {
		Connection connection = null;
		try {
			// Each file gets its own connection, and the finally block releases it even if reading
			// the file or running the script fails.
			connection = jdbcTemplate.getDataSource().getConnection();
			String templateScript = FileUtils.readFileToString(sqlFile, "UTF-8");
			org.springframework.core.io.Resource resource = new StringResource(templateScript);
			// ScriptUtils splits the text into statements on its default ';' separator and runs
			// them in order.
			ScriptUtils.executeSqlScript(connection, resource);
		} catch (Exception e) {
			throw new BaseException("执行初始化SQL失败", e);
		} finally {
			DataSourceUtils.releaseConnection(connection, this.jdbcTemplate.getDataSource());
		}
	}

}

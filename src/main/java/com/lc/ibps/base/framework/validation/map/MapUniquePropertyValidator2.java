/*
 * Checks that records given as maps carry unique values in the configured columns, and reports
 * problems as ObjectErrors in a MapValidationErrors. validate first drops records whose unique
 * columns still match the row stored under their primary key. It then groups the remaining records
 * by a composite key built from their unique values and flags duplicates inside the batch. Next it
 * claims each key in a shared map, so that callers running at the same time on the same entity
 * conflict with each other, and finally it queries the table for rows that already exist. Keys
 * claimed without error stay in a context set until processAfterInvoke releases them, and
 * clearContext also resets the per-call fields, so the validation, the JDBC template and the
 * update flag must be set again before the next validate.
 */
package com.lc.ibps.base.framework.validation.map;

import cn.hutool.core.date.SystemClock;
import cn.hutool.core.lang.Assert;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.table.colmap.MapRowMapper;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.ObjectError;

/**
 * 唯一性属性校验器
 */
public class MapUniquePropertyValidator2 implements IMapValidator<MapUniquePropertyValidation> {

	/**
	 *并发环境下需要解决唯一校验导致的问题
	 */
	private static final String UNIQUE_VALUE_MAP_KEY = "$" + MapUniquePropertyValidator2.class.getSimpleName() + "$VALUEMAP";
	private IConcurrentCollectionManager collectionManager;
	private JdbcTemplateProvider jdbcTemplateProvider;
	/**
	 * Shared map from composite unique key to the millisecond time the key was claimed; it is
	 * obtained from collectionManager under the key built by genValueMapKey.
	 */
	private Map<String, Long> uniqueValueMap;
	/**
	 * Keys this instance claimed successfully and still holds; clearContext removes them from
	 * uniqueValueMap.
	 */
	private Set<String> contextUniqueValueSet;
	private MapUniquePropertyValidation validation;
	/**
	 * Any non-blank value turns validation off; setSkipValidation stores a placeholder and
	 * removeSkipValidation clears it.
	 */
	private String isSkip;

	/**
	 * 获取集合辅助类
	 */
	public IConcurrentCollectionManager getCollectionManager() {
		return collectionManager;
	}

	/**
	 * 设置集合辅助类
	 */
	public MapUniquePropertyValidator2 setCollectionManager(IConcurrentCollectionManager collectionManager) {
		this.collectionManager = collectionManager;
		return this;
	}

	/**
	 * 获取jdbc执行者提供者
	 */
	public JdbcTemplateProvider getJdbcTemplateProvider() {
		return jdbcTemplateProvider;
	}

	/**
	 * 设置jdbc执行者提供者
	 */
	public MapUniquePropertyValidator2 setJdbcTemplateProvider(JdbcTemplateProvider jdbcTemplateProvider) {
		this.jdbcTemplateProvider = jdbcTemplateProvider;
		return this;
	}

	/**
	 * 获取唯一性校验的值Map
	 */
	public Map<String, Long> getUniqueValueMap() {
		// Fails when validate has not yet created the map or clearContext has nulled it; the
		// message names the entity.
		Assert.notNull(uniqueValueMap, "'{}' uniqueValueMap is null!", getFullEntityName());
		return uniqueValueMap;
	}

	private void createUniqueValueMap() {
		this.uniqueValueMap = collectionManager.getMap(genValueMapKey());
	}

	/**
	 * 获取当前上下文产生的唯一值Set
	 */
	public Set<String> getContextUniqueValueSet() {
		return contextUniqueValueSet;
	}

	@Override
	public MapUniquePropertyValidation getValidation(){
		return validation;
	}

	@Override
	public void setValidation(MapUniquePropertyValidation validation) {
		this.validation = validation;
	}

	public boolean isSkipValidation() {
		return StringUtil.isNotBlank(isSkip);
	}

	public void setSkipValidation() {
		this.isSkip = "0";
	}

	public void removeSkipValidation() {
		this.isSkip = null;
	}


	/**
	 * When true, each unique column is validated on its own, and its values are prefixed with the
	 * column's attrCode so that equal values in different columns give different keys.
	 */
	private Boolean singleUniqueValue=false;
	/**
	 * 返回是否是单个唯一
	 * @return
	 */
	public Boolean getSingleUniqueValue(){
		return Optional.ofNullable(singleUniqueValue).orElse(false);
	}

	/**
	 * 设置是否是单个唯一
	 * @param singleUniqueValue
	 */
	public void setSingleUniqueValue(Boolean singleUniqueValue) {
		this.singleUniqueValue = singleUniqueValue;
	}

	/**
	 * Boxed so that clearContext can null it; isUpdate reads null as false.
	 */
	private Boolean isUpdate=false;
	private String fullEntityName;
	private JdbcTemplate jdbcTemplate;
	/**
	 * Optional hooks that, when set, decide existence for a single record in validateForCount in
	 * place of the default query.
	 */
	private Function<Object,Boolean> existInDBExecutionForInsert;
	private Function<Object,Boolean> existInDBExecutionForUpdate;

	public boolean isUpdate(){
		return Optional.ofNullable(isUpdate).orElse(false);
	}

	/**
	 * 设置是否是更新
	 * @param value
	 */
	public void setUpdate(Boolean value){
		this.isUpdate=value;
	}

	public void setFullEntityName(String fullEntityName) {
		this.fullEntityName = fullEntityName;
	}

	public String getFullEntityName() {
		return fullEntityName;
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public Function<Object,Boolean> getExistInDBExecutionForInsert() {
		return existInDBExecutionForInsert;
	}

	/**
	 * 设置插入的时候查询数据执行者
	 * <pre>
	 * 如为null，则使用默认
	 * 注意：每一个参与运算的对象都会被传递，因此建议用try catch来包裹这段逻辑
	 * </pre>
	 * @param existInDBExecutionForInsert
	 */
	public void setExistInDBExecutionForInsert(Function<Object,Boolean> existInDBExecutionForInsert) {
		this.existInDBExecutionForInsert = existInDBExecutionForInsert;
	}
	public Function<Object,Boolean> getExistInDBExecutionForUpdate() {
		return existInDBExecutionForUpdate;
	}
	/**
	 * 设置更新的时候查询数据执行者
	 * <pre>
	 * 如为null，则使用默认
	 * 注意：每一个参与运算的对象都会被传递，因此建议用try catch来包裹这段逻辑
	 * </pre>
	 * @param existInDBExecutionForUpdate
	 */
	public void setExistInDBExecutionForUpdate(Function<Object,Boolean> existInDBExecutionForUpdate) {
		this.existInDBExecutionForUpdate = existInDBExecutionForUpdate;
	}

	public MapUniquePropertyValidator2() {

	}

	public MapUniquePropertyValidator2(IConcurrentCollectionManager collectionManager) {
		this.collectionManager = collectionManager;
	}

	/**
	 * Inside a transaction, claimed keys are released only after it completes, so concurrent
	 * callers keep conflicting until then; outside a transaction they are released at once.
	 */
	public void processAfterInvoke() {
		MapUniquePropertyValidation validation = getValidation();
		if (null == validation) {
			return;
		}
		if (TransactionHelper.inTransactionScope()) {
			TransactionHelper.doAfterCompletion(status -> {
				clearContext();
			});
		}else{
			clearContext();
		}
	}

	public MapValidationErrors validate(List<Map> dataMaps) {
		if (isSkipValidation()) {
			return null;
		}
		// Must run before createUniqueValueMap, because genValueMapKey embeds the full entity
		// name.
		createFullEntityName();
		MapUniquePropertyValidation validation = getValidation();
		if (null == validation) {
			return null;
		}
		List<Column> uniqueProperties = validation.getUniqueProperties();
		if (CollectionUtils.isEmpty(uniqueProperties)) {
			return null;
		}
		List<QueryField> filterProperties = validation.getFilterProperties();

		// 获取所有的对象
		if (BeanUtils.isEmpty(dataMaps)) {
			return null;
		}
		//过滤空对象
		dataMaps = dataMaps
				.stream()
				.filter(data -> data != null)
				.collect(Collectors.toList());
		if(BeanUtils.isEmpty(dataMaps)){
			return null;
		}
		// Created only once there is something to validate, so the early returns above never touch
		// the shared map.
		createUniqueValueMap();

		MapValidationErrors errors = new MapValidationErrors();
		//去除数据完全未变的数据
		Map[] resolvedDataObjects = new Map[dataMaps.size()];
		dataMaps.toArray(resolvedDataObjects);
		// Keeps records that have no stored row or whose unique values differ from the stored row;
		// a record that leaves every unique column as stored needs no further check.
		resolvedDataObjects = getResolvedDataObjects(uniqueProperties, filterProperties, resolvedDataObjects, errors);
		// An empty result means no record changed a unique value; a null result means the JDBC
		// template was missing and that error is already recorded.
		if (resolvedDataObjects!= null && resolvedDataObjects.length == 0) {
			return errors;
		}
		//判断是否逐个唯一
		if(getSingleUniqueValue()) {
			List<Column> singleUniqueProperties = null;
			for (Column uniqueProperty : uniqueProperties) {
				singleUniqueProperties = new ArrayList<>();
				singleUniqueProperties.add(uniqueProperty);
				validationUniques(singleUniqueProperties, filterProperties, errors, resolvedDataObjects);
			}
		}else{
			validationUniques(uniqueProperties, filterProperties, errors, resolvedDataObjects);
		}
		return errors;
	}

	private MapValidationErrors validationUniques(List<Column> uniqueProperties, List<QueryField> filterProperties, MapValidationErrors errors, Map[] resolvedDataObjects) {
		if(BeanUtils.isEmpty(resolvedDataObjects)){
			return null;
		}
		// Duplicate keys within this batch are flagged here, before any shared-map or database
		// check.
		MapUniqueValueGroup uniqueValueGroup = buildUniqueValueGroup(uniqueProperties, resolvedDataObjects, errors);
		if (CollectionUtils.isEmpty(uniqueValueGroup)) {
			return errors;
		}

		//过滤有错误的对象
		List<Object> maps = Arrays.asList(resolvedDataObjects);
		// Only records not yet flagged move on, but the group still holds every key, so the
		// concurrent step claims the keys of all grouped records.
		resolvedDataObjects = errors.filterValidObjects(maps).toArray(new Map[0]);
		if (resolvedDataObjects.length > 0) {
			validateConcurrent(uniqueProperties, resolvedDataObjects, uniqueValueGroup, errors);
			//继续过滤有错误的对象
			maps=Arrays.asList(resolvedDataObjects);
			resolvedDataObjects = errors.filterValidObjects(maps).toArray(new Map[0]);
		}
		// The database check runs only for records that survived both the batch check and the
		// concurrent check.
		if (resolvedDataObjects.length > 0) {// 数据库唯一性校验
			validateExist(uniqueProperties, filterProperties, resolvedDataObjects, uniqueValueGroup, errors);
		}
		return errors;
	}

	/**
	 * 去除无需更新的数据
	 * <pre>
	 *     更新时不更改唯一值，查询数据库是否存在唯一值出现
	 * </pre>
	 * @param uniqueProperties
	 * @param filterProperties
	 * @param dataObjects
	 * @param errors
	 * @return
	 */
	private Map[] getResolvedDataObjects(List<Column> uniqueProperties, List<QueryField> filterProperties, Map[] dataObjects, MapValidationErrors errors) {
		//如果是更新，查询数据库判断是否唯一字段未变化
		MapUniquePropertyValidation validation = getValidation();
		// Without a JDBC template nothing can be compared, so an error is recorded and null is
		// returned.
		if (getJdbcTemplate() == null) {
			//未获取到jdbc执行者时关联错误
			ObjectError error = validation.createJdbcTemplateNullError();
			errors.addError(error);
			return null;
		}
		return Stream.of(dataObjects).filter(o -> {
			//获取主键Id
			Object id = o.get(validation.getPkProperty().getAttrCode());
			id = id == null ? UniqueIdUtil.getId() : (StringUtil.isBlank(id.toString()) ? UniqueIdUtil.getId() : id);
			//组装查询sql 表名，主键
			String tableName = validation.getTable().getName();
			String pkName = validation.getPkProperty().getName();
			//查询语句带上所有唯一字段
			StringBuilder selectFieldSql = new StringBuilder(validation.getPkProperty().getName()).append(",");
			for (Column uniqueProperty : uniqueProperties) {
				selectFieldSql.append(uniqueProperty.getName()).append(",");
			}
			selectFieldSql.setLength(selectFieldSql.length() - 1);
			//拼接sql
			StringBuilder sql = new StringBuilder("select ");
			sql.append(selectFieldSql.toString()).append(" from ").append(tableName).append(" where ").append(pkName).append("=? ");

			Object[] params = new Object[]{id};
			//查询添加过滤属性
			if (BeanUtils.isNotEmpty(filterProperties)) {
				for (QueryField queryField : filterProperties) {
					sql.append(FieldRelation.AND.value()).append(" ");
					sql.append(queryField.getJdbcSql());
					// Grows the parameter array by one per filter, so values stay in the same
					// order as their placeholders.
					params = Arrays.copyOf(params, params.length + 1);
					params[params.length - 1] = queryField.getValue();
				}
			}

			//查询数据，若数据库中不存在，则保留该数据。若数据库现存，则比较更新前后唯一字段
			List<Map> oldObjs = getJdbcTemplate().query(sql.toString(), params, new MapRowMapper());
			// With no stored row under this id, the record is kept for full checking.
			if (BeanUtils.isEmpty(oldObjs)) {
				return true;
			}
			//比较更新前后数据变动，若更新前后无区别，则返回false。有变动则返回true,继续数据库唯一判断
			boolean uniqueValueChanged = uniqueProperties.stream().anyMatch(u -> {
				Object oldValue = oldObjs.get(0).get(u.getName());
				Object newValue = o.get(u.getAttrCode());
				return !Objects.equals(oldValue, newValue);
			});
			return uniqueValueChanged;
		}).toArray(s -> new Map[s]);
	}

	/**
	 * 并发校验：将唯一值放入共享Map，已存在则视为并发冲突
	 */
	private void validateConcurrent(List<Column> uniqueProperties, Map[] dataObjects, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors) {
		String[] uniqueValues = uniqueValueGroup.getUniqueValues();
		int len = uniqueValues.length;
		// Parallel claiming needs more than ten keys and the property unique.validation.parallel
		// set to true; the same two conditions choose the set type below.
		boolean parallel = len > 10;

		// 根据属性，来决定是否启动并行流程
		boolean isParallel = AppUtil.getProperty("unique.validation.parallel", Boolean.class, false);

		// Parallel threads add to this set, so that case needs a concurrent set; the plain set is
		// sized to the key count with a load factor of 1.
		Set<String> tempSet = (parallel && isParallel) ? ConcurrentHashMap.newKeySet(len) : new HashSet<>(len, 1);
		AtomicBoolean hasError = new AtomicBoolean(false);
		try {
			if (isParallel && parallel) {
				Stream.of(uniqueValues).parallel().forEach(uniqueValue ->
					validateConcurrent0(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel)
				);
			} else {
				//不为并行校验
				Stream.of(uniqueValues)
						.forEach(uniqueValue ->
								validateConcurrent0(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel));
			}
		} finally {
			// On any conflict, every key this call claimed is taken back out of the shared map;
			// only members of tempSet are removed, so claims held by other callers stay.
			if (hasError.get()) {
				//删除当前关联缓存值
				if (!tempSet.isEmpty()) {
					Iterator<Map.Entry<String, Long>> ite = getUniqueValueMap().entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry<String, Long> entry = ite.next();
						if (tempSet.contains(entry.getKey())) {
							ite.remove();
						}
					}
					tempSet.clear();
				}
			} else if (!CollectionUtils.isEmpty(tempSet)) {
				// Successful claims are kept across calls, for example one set per column in
				// single mode, until clearContext releases them.
				if (BeanUtils.isNotEmpty(getContextUniqueValueSet())) {//如果上下文已有唯一值，则进行合并
					getContextUniqueValueSet().addAll(tempSet);
				} else {
					// The first successful call adopts tempSet itself as the context set.
					this.contextUniqueValueSet = tempSet;
				}
			}
		}
	}

	private void validateConcurrent0(List<Column> uniqueProperties, String uniqueValue, Set<String> tempSet, AtomicBoolean hasError, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors, boolean parallel) {
		if (StringUtils.isEmpty(uniqueValue)) {
			return;
		}
		// After a conflict, later keys are not claimed; in parallel mode, threads already past
		// this check may still claim, and those keys are undone in the finally block.
		if (hasError.get()) {// 上次已经出现错误就不进行了
			return;
		}
		Long currentTimeMillis = SystemClock.now();
		// put returns the previous timestamp: null means this call now holds the key, and a
		// non-null value means another claim is still present.
		Long succ = getUniqueValueMap().put(uniqueValue, currentTimeMillis);
		LoggerFactory.getLogger(this.getClass()).debug("Validation '{}' put uniqueValue '{}' currentTimeMillis is '{}', value of map is '{}'.", getFullEntityName(), uniqueValue, currentTimeMillis, succ);
		if (succ == null) {
			tempSet.add(uniqueValue);
		} else {
			hasError.set(true);
			MapUniquePropertyValidation validation = getValidation();
			// Every record sharing the conflicting key gets a concurrent error.
			List<Map> objects = uniqueValueGroup.get(uniqueValue);
			List<ObjectError> objectErrors = objects.stream()
					.map(dataObject -> validation.createUniquePropertyConcurrentError(dataObject, uniqueProperties))
					.collect(Collectors.toList());
			// errors is shared across parallel threads, so adds are synchronized on it.
			if (parallel) {
				synchronized (errors) {//使用集合的对象锁
					errors.addErrors(objectErrors);
				}
			} else {
				errors.addErrors(objectErrors);
			}
		}
	}

	private void validateExist(List<Column> uniqueProperties, List<QueryField> filterProperties, Map[] dataObjects, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors) {
		MapUniquePropertyValidation validation = getValidation();
		if (getJdbcTemplate() == null) {
			ObjectError error = validation.createJdbcTemplateNullError();
			errors.addError(error);
			return;
		}
		//当数据量少的时候进行单独校验
		if(dataObjects.length<=10){
			for (Map dataObject : dataObjects) {
				validateForCount(uniqueProperties, filterProperties, errors, dataObject, false);
			}
		}else{
			//多个唯一校验项 且数据较大 则多线程处理判断
			if(uniqueProperties.size()>1){
				Stream.of(dataObjects).parallel().forEach(dataObject -> {
					validateForCount(uniqueProperties, filterProperties, errors, dataObject, true);
				});
			}else{//只有一个唯一校验项
				// A single unique column allows IN queries with at most 1000 values each; larger
				// inputs are split into pages by PageUtils.
				int batchSize = 1000;
				if (dataObjects.length <= batchSize) {
					validateForBatch(uniqueProperties.get(0), filterProperties, dataObjects, uniqueValueGroup, errors);
				} else {
					List<Map[]> pages = PageUtils.getAllPageDatas(batchSize, dataObjects);
					for (Map[] pageDataObjects : pages) {
						validateForBatch(uniqueProperties.get(0), filterProperties, pageDataObjects, uniqueValueGroup, errors);
					}
				}
			}
		}
	}

	/**
	 * 批量验证：有唯一值未有错误，但需要验证是否库中已存在
	 * @param uniqueProperty
	 * @param filterProperties
	 * @param dataObjects
	 * @param uniqueValueGroup
	 * @param errors
	 */
	private void validateForBatch(Column uniqueProperty, List<QueryField> filterProperties,
								  Map[] dataObjects, MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors) {
		MapUniquePropertyValidation validation = getValidation();
		if (null == getJdbcTemplate()) {
			ObjectError error = validation.createJdbcTemplateNullError();
			errors.addError(error);
			return;
		}
		List<Object> params = new ArrayList<>();
		// params stays empty when no record has a value for the column, and in that case no query
		// runs.
		String sql = buildSqlForBatch(uniqueProperty, filterProperties, dataObjects, params);
		if (params.isEmpty()) {
			return;
		}

		//查询获取唯一值
		List<Map> rows = jdbcTemplateProvider.query(getJdbcTemplate(), new MapRowMapper(), sql, params.toArray());
		Set<String> uniqueValuesFromDB = new HashSet<>(16);
		for (Map row : rows) {
			Object value = row.get(uniqueProperty.getName());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			//单唯一值时，与分组一样在值前加上字段名
			uniqueValuesFromDB.add(getSingleUniqueValue() ? uniqueProperty.getAttrCode() + value : value.toString());
		}

		if (CollectionUtils.isEmpty(uniqueValuesFromDB)) {
			return;
		}

		//构建错误对象关联
		for (String uniqueValue : uniqueValueGroup.getUniqueValues()) {
			if (uniqueValuesFromDB.contains(uniqueValue)) {
				List<Map> objects = uniqueValueGroup.get(uniqueValue);
				for (Map dataObject : objects) {
					errors.addError(validation.createUniquePropertyExistError(dataObject, Collections.singletonList(uniqueProperty)));
				}
			}
		}
	}

	private String buildSqlForBatch(Column uniqueProperty, List<QueryField> filterProperties, Map[] dataObjects, List<Object> params) {
		StringBuilder sql = new StringBuilder("select * from ");
		sql.append(getValidation().getTable().getName());

		List<Object> uniqueValues = new ArrayList<>(dataObjects.length);
		for (Map dataObject : dataObjects) {
			Object value = dataObject.get(uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			uniqueValues.add(value);
		}
		// The IN clause gets one placeholder per non-empty value, and the trailing comma is
		// trimmed before the clause is closed.
		if (!CollectionUtils.isEmpty(uniqueValues)) {
			sql.append(" where ").append(uniqueProperty.getName()).append(" in (");
			for (int i = 0; i < uniqueValues.size(); i++) {
				sql.append("?,");
			}
			sql.setLength(sql.length() - 1);
			sql.append(")");
			params.addAll(uniqueValues);
		}
		// 过滤条件只能接在唯一值条件之后
		if (!CollectionUtils.isEmpty(uniqueValues) && BeanUtils.isNotEmpty(filterProperties)) {
			sql.append(FieldRelation.AND.value()).append(" (");
			int r = 0;
			for (QueryField queryField : filterProperties) {
				if (r > 0) {
					sql.append(FieldRelation.AND.value()).append(" ");
				}
				sql.append(queryField.getJdbcSql());
				params.add(queryField.getValue());
				r++;
			}
			sql.append(")");
		}
		return sql.toString();
	}



	/**
	 * 单个自定义判断方式：验证或插入
	 * @param uniqueProperties
	 * @param filterProperties
	 * @param errors
	 * @param dataObject
	 * @param parallel
	 * @return
	 */
	private boolean validateForCount(List<Column> uniqueProperties, List<QueryField> filterProperties, MapValidationErrors errors, Map dataObject, boolean parallel) {
		boolean exist=false;
		List<Map> datas=null;
		// The default query runs only when no hook is set for the current mode; when a hook is
		// set, datas stays null and the hook alone decides.
		if((isUpdate()&&getExistInDBExecutionForUpdate()==null)
				|| (!isUpdate()&&getExistInDBExecutionForInsert()==null)) {
			List<Object> params = new ArrayList<>();
			//构造验证sql语句
			String sql = buildSql(uniqueProperties, filterProperties, dataObject, params);
			//唯一字段全为空，不做唯一性验证
			if (params.isEmpty()) {
				return false;
			}
			//查询数据库
			datas = getJdbcTemplate().query(sql, params.toArray(new Object[0]), new MapRowMapper());
			//判断是否数据存在
			if (BeanUtils.isEmpty(datas)) {
				return false;
			}
		}
		//判断执行方式
		if(isUpdate()){
			if(getExistInDBExecutionForUpdate()==null) {
				// For an update, a single matching row is a conflict only if its primary key
				// differs from the record's own id; two or more matching rows are a conflict.
				if (datas.size() == 1) {
					Map oldObject = datas.get(0);
					Object newId = dataObject.get(getValidation().getPkProperty().getAttrCode());
					Object oldId = oldObject.get(getValidation().getPkProperty().getName());
					exist = !oldId.equals(newId);
				} else {
					exist = true;
				}
			}else{
				exist=getExistInDBExecutionForUpdate().apply(dataObject);
			}
			if(exist) {
				ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
				if(parallel) {
					synchronized (errors) {//使用集合的对象锁
						errors.addError(error);
					}
				}else{
					errors.addError(error);
				}
			}
		}else{
			// For an insert, any row found by the default query is a conflict.
			if(getExistInDBExecutionForInsert()==null){
				exist=true;
			}else{
				exist=getExistInDBExecutionForInsert().apply(dataObject);
			}
			if(exist) {
				ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
				if(parallel) {
					synchronized (errors) {//使用集合的对象锁
						errors.addError(error);
					}
				}else{
					errors.addError(error);
				}
			}
		}
		return false;
	}

	/**
	 * 构造获取数据的验证sql语句
	 * @param uniqueProperties
	 * @param filterProperties
	 * @param dataObject
	 * @param params
	 * @return
	 */
	private String buildSql(List<Column> uniqueProperties, List<QueryField> filterProperties, Map dataObject, List<Object> params) {
		StringBuilder sql = new StringBuilder("select * from ");
		sql.append(getValidation().getTable().getName())
				.append(" where ");

		FieldRelation relation = FieldRelation.AND;
		// In single mode the columns are joined with OR; otherwise they are joined with AND, so
		// all columns must match together.
		if(getSingleUniqueValue()) {
			relation=FieldRelation.OR;
		}
		StringBuilder whereSql = new StringBuilder();
		for (Column uniqueProperty : uniqueProperties) {
			Object value = dataObject.get(uniqueProperty.getAttrCode());
			// Empty values are left out of the condition, so a record with only some unique
			// columns set is matched on those columns alone.
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			whereSql.append(uniqueProperty.getName()).append("=? ").append(relation.value()).append(" ");
			params.add(value);
		}
		// With no values the statement ends at where, but params is then empty and
		// validateForCount returns before running it.
		if(whereSql.length()>0){
			sql.append("(");
			// Drops the final relation keyword and its trailing space before the parenthesis is
			// closed.
			whereSql.setLength(whereSql.length()-(relation.value().length()+1));
			whereSql.append(") ");
			sql.append(whereSql);

			if (BeanUtils.isNotEmpty(filterProperties)) {
				sql.append(FieldRelation.AND.value()).append(" (");
				int r = 0;
				for (QueryField queryField : filterProperties) {
					if (r > 0) {
						sql.append(FieldRelation.AND.value()).append(" ");
					}
					sql.append(queryField.getJdbcSql());
					params.add(queryField.getValue());
					r++;
				}
				sql.append(")");
			}
		}
		return sql.toString();
	}

	private void clearContext() {
		Set<String> contextUniqueValueSetValue = getContextUniqueValueSet();
		if (contextUniqueValueSetValue != null) {
			Iterator<String> ite = contextUniqueValueSetValue.iterator();
			while (ite.hasNext()) {
				String key = ite.next();
				// Releases each key this instance claimed, so that other callers can claim it.
				Long succ = getUniqueValueMap().remove(key);
				LoggerFactory.getLogger(this.getClass()).debug("Validation '{}' remove uniqueValue '{}' value of map is '{}'.", getFullEntityName(), key, succ);
			}
		}
		// Resets the per-call state, so validate returns null until a new validation is set; the
		// skip flag, single mode and the injected helpers are kept.
		this.uniqueValueMap = null;
		this.contextUniqueValueSet = null;

		this.validation = null;
		this.jdbcTemplate=null;
		this.isUpdate=null;
		this.fullEntityName=null;
		this.existInDBExecutionForInsert=null;
		this.existInDBExecutionForUpdate=null;
	}

	private void createFullEntityName() {
		MapUniquePropertyValidation mapUniquePropertyValidation = this.getValidation();
		if(BeanUtils.isNotEmpty(mapUniquePropertyValidation)) {
			setFullEntityName(mapUniquePropertyValidation.getFullName());
		}
	}

	/**
	 * 构建唯一值的分组
	 * 
	 * Group by uniqueValue
	 * @param uniqueProperties
	 * @param dataObjects
	 * @param errors
	 * @return
	 */
	private MapUniqueValueGroup buildUniqueValueGroup(List<Column> uniqueProperties, Map[] dataObjects, MapValidationErrors errors) {
		MapUniqueValueGroup uniqueValueGroup = new MapUniqueValueGroup();
		Stream.of(dataObjects).forEach( o -> {
			String value = getDataObjectUniqueValue(uniqueProperties, o);
			// Records without any unique value get no key and are left out of every later check.
			if(StringUtil.isNotBlank(value)) {
				List<Map> list = uniqueValueGroup.get(value);
				if (list == null) {
					list = new ArrayList<>();
					uniqueValueGroup.put(value, list);
				}
				list.add(o);
			}
		});

		for (Map.Entry<String, List<Map>> entry : uniqueValueGroup.entrySet()) {
			List<Map> group = entry.getValue();
			// Each member of a group with more than one record gets a multiple error, the first
			// member included.
			if (group.size() > 1) {// 有对象唯一性值存在多个
				MapUniquePropertyValidation validation = this.getValidation();
				for (Map dataObject : group) {
					ObjectError createError = validation.createUniquePropertyMultipleError(dataObject);
					errors.addError(createError);
				}
			}
		}
		return uniqueValueGroup;
	}

	/*
	 * 构建多个属性组合的唯一值
	 * @param uniqueProperties
	 * @param dataObject
	 * @return
	 */
	private String getDataObjectUniqueValue(List<Column> uniqueProperties, Map dataObject) {
		List<String> valueList = new ArrayList<>(uniqueProperties.size());
		boolean hasValue = false;
		for (Column uniqueProperty : uniqueProperties) {
			Object value = dataObject.get(uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			//单唯一值时，在值前加上字段名
			if(getSingleUniqueValue()) {
				valueList.add(uniqueProperty.getAttrCode() + String.valueOf(value));
			}else{
				valueList.add(String.valueOf(value));
			}
			hasValue = true;
		}
		// A record whose unique columns are all empty returns null and is not grouped.
		if (!hasValue) {
			return null;
		}
		// Non-empty values are joined with commas in column order; for example, code A1 with name
		// Bob gives A1,Bob, and code A1 with an empty name gives A1.
		return String.join(",", valueList.toArray(new String[valueList.size()]));
	}

	private String genValueMapKey() {
		// Keys the shared map by the entity's full name and the validation name, so validators for
		// different entities or rules do not share claims.
		return UNIQUE_VALUE_MAP_KEY + ":" + getFullEntityName() + ":" + getValidation().getName();
	}

	/**
	 * 内部使用
	 * @see IConcurrentCollectionManager
	 */
	static private class MapUniqueValueGroup extends HashMap<String, List<Map>> {
		private static final long serialVersionUID = 1L;

		/**
		 * Returns the keys in ascending order, so claims and database matches proceed in a fixed
		 * order.
		 */
		String[] getUniqueValues() {
			return this.keySet().stream()
					.filter(value -> value != null)
					.sorted()// 按升序排列
					.toArray(s -> new String[s]);
		}
	}


}

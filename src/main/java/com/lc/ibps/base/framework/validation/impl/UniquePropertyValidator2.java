/*
 * Checks a list of entity objects for uniqueness of configured properties, in three stages. First
 * it finds duplicates within the list itself. Then it finds values already claimed by concurrent
 * callers in a map obtained from the collection manager. Last it finds rows already stored,
 * reached through the injected repository or through custom existence functions. validate first
 * drops objects whose stored copy has unchanged unique values, then groups the rest by a joined
 * unique-value key before running the later stages on objects still free of errors. Claimed values
 * are kept in a per-instance set and released by processAfterInvoke, which also clears the
 * repository, validation and other per-call fields, so the instance must be configured again
 * before reuse.
 */
package com.lc.ibps.base.framework.validation.impl;

import cn.hutool.core.date.SystemClock;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ReflectUtil;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.IValidator;
import com.lc.ibps.base.framework.validation.ValidationErrors;
import com.lc.ibps.base.framework.validation.utils.ReflectionUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.ObjectError;

/**
 * 唯一性属性验证器
 * <pre>
 * 说明：调用validate(...)方法，完成唯一性验证；使用前需先手动执行@see{setRepository}；
 * </pre>
 */
public class UniquePropertyValidator2 implements IValidator<UniquePropertyValidation> {

	/**
	 * 唯一值的map中的key值
	 */
	private static final String UNIQUE_VALUE_MAP_KEY = "$" + UniquePropertyValidator2.class.getSimpleName() + "$VALUEMAP";

	// 并发集合管理器
	private IConcurrentCollectionManager collectionManager;
	// 唯一值的map
	private Map<String, Long> uniqueValueMap; // Concurrent
	// 本地set，记录本地添加的唯一值，用于调用结束后清除
	private Set<String> contextUniqueValueSet; // 非并发

	/**
	 * Supplies the unique properties, primary key, name and error factory methods used at every
	 * stage; clearContext sets it back to null.
	 */
	private UniquePropertyValidation validation;
	/**
	 * Any non-blank value makes validate return null at once; setSkipValidation sets it and
	 * removeSkipValidation clears it.
	 */
	private String isSkip;

	public IConcurrentCollectionManager getCollectionManager() {
		return collectionManager;
	}

	public UniquePropertyValidator2 setCollectionManager(IConcurrentCollectionManager collectionManager) {
		this.collectionManager = collectionManager;
		return this;
	}

	public Map<String, Long> getUniqueValueMap() {
        // The map exists only between createUniqueValueMap in validate and clearContext, so a call
        // outside that window fails the assertion.
        Assert.notNull(uniqueValueMap, "'{}' uniqueValueMap is null!", getFullEntityName());
		return uniqueValueMap;
	}

	private void createUniqueValueMap() {
	    // Looks the map up under a key built from the entity full name and validation name, so
	    // fullEntityName must be set first, which validate does; the concurrent check relies on
	    // callers with the same key seeing each other's entries.
	    uniqueValueMap = collectionManager.getMap(genValueMapKey());
	}

	public Set<String> getContextUniqueValueSet() {
		return contextUniqueValueSet;
	}

	@Override
	public UniquePropertyValidation getValidation() {
		return validation;
	}

	@Override
	public UniquePropertyValidator2 setValidation(UniquePropertyValidation validation) {
		this.validation = validation;
		return this;
	}

	public boolean isSkipValidation() {
		return StringUtil.isNotBlank(this.isSkip);
	}

	@Override
	public UniquePropertyValidator2 setSkipValidation() {
		this.isSkip = "0"; //任意字符串
		return this;
	}

	public void removeSkipValidation() {
		this.isSkip = null;
	}
	
	/**
	 * 是否按单个属性分别校验唯一性, 默认是false
	 */
	private Boolean singleUniqueValue = false;

	public Boolean getSingleUniqueValue() {
		// A null passed to setSingleUniqueValue reads as false.
		return Optional.ofNullable(singleUniqueValue).orElse(false);
	}

	public void setSingleUniqueValue(Boolean singleUniqueValue) {
		this.singleUniqueValue = singleUniqueValue;
	}
	
	/**
	 * 是否是更新, 默认是false
	 */
	private Boolean isUpdate = false;

	public boolean isUpdate() {
		// clearContext sets the field to null, so after cleanup this reports insert mode until
		// setUpdate is called again.
		return Optional.ofNullable(isUpdate).orElse(false);
	}

	public void setUpdate(Boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	/**
	 * 是否租户下唯一
	 */
	private Boolean isTenantUnique = false;

	public boolean isTenantUnique() {
		return Optional.ofNullable(this.isTenantUnique).orElse(false);
	}

	public void setTenantUnique(Boolean isTenantUnique) {
		this.isTenantUnique = isTenantUnique;
	}

	/**
	 * 实体全名
	 */
	private String fullEntityName;

	public void setFullEntityName(String fullEntityName) {
		this.fullEntityName = fullEntityName;
	}

	public String getFullEntityName() {
		return this.fullEntityName;
	}

	/**
	 * 对应领域的repository
	 * 注意: 使用本Validator前需要提前设定好repository
	 */
	private IRepository repository;

	public IRepository getRepository() {
		return repository;
	}

	public void setRepository(IRepository repository) {
		this.repository = repository;
	}

	/**
	 * 指定唯一的判定查询 <br>
	 * 主要用于定义insert属性唯一性的规则，并将其接入此处
	 */
	private Function<Object, Boolean> existInDBExecutionForInsert;

	public Function<Object, Boolean> getExistInDBExecutionForInsert() {
		return existInDBExecutionForInsert;
	}

	/**
	 * In insert mode a non-null function replaces the built query in validateForCount: it receives
	 * one data object and its result alone decides the exist error. It is used only when there are
	 * at most 10 objects or several unique properties; the single-property batch path does not
	 * consult it.
	 */
	public void setExistInDBExecutionForInsert(Function<Object, Boolean> existInDBExecutionForInsert) {
		this.existInDBExecutionForInsert = existInDBExecutionForInsert;
	}

	/**
	 * 指定唯一的判定查询  <br>
	 * 主要用于定义update属性唯一性的规则，并将其接入此处
	 */
	private Function<Object, Boolean> existInDBExecutionForUpdate;

	public Function<Object, Boolean> getExistInDBExecutionForUpdate() {
		return existInDBExecutionForUpdate;
	}

	/**
	 * Same role as the insert function, but consulted only when isUpdate is true; the primary-key
	 * comparison is then skipped entirely.
	 */
	public void setExistInDBExecutionForUpdate(Function<Object, Boolean> existInDBExecutionForUpdate) {
		this.existInDBExecutionForUpdate = existInDBExecutionForUpdate;
	}

	/**
	 * Default constructor.
	 */
	public UniquePropertyValidator2() {
	}

	/**
	 * With the no-argument constructor, setCollectionManager must be called before validate,
	 * because createUniqueValueMap dereferences the manager.
	 */
	public UniquePropertyValidator2(IConcurrentCollectionManager collectionManager) {
		this.collectionManager = collectionManager;
	}

	/**
	 * 调用此方法，清除上下文数据
	 * 处于事务中时，在事务完成后再清理
	 */
	public void processAfterInvoke() {
		UniquePropertyValidation validation = this.getValidation();

		// Returns early when no validation is set; because clearContext nulls validation, a second
		// call after cleanup is a no-op.
		if (null == validation) {
			return;
		}
		
		// Claimed values stay in the shared map until the surrounding transaction completes,
		// whatever its status, so other callers cannot claim them while this data is uncommitted.
		if (TransactionHelper.inTransactionScope()) {
			TransactionHelper.doAfterCompletion(status -> clearContext());
		} else {
			clearContext();
		}
	}

	/**
	 * 唯一验证。
	 * 
	 * @param dataObjects
	 * 
	 * @return 为了性能，这里返回的是ValidationErrors，可以直接添加到所属实体里。
	 * 
	 */
	public ValidationErrors validate(List<Object> dataObjects) {
		// Returns null rather than an empty error set when skipped, or when there is no
		// validation, no unique property or no non-null object; callers must handle both.
		if (isSkipValidation()) {
			return null;
		}

		// 设置实体全名
		this.createFullEntityName();
		
		final UniquePropertyValidation validation = this.getValidation();
		if (null == validation) {
			return null;
		}

		final List<Column> uniqueProperties = validation.getUniqueProperties();
		if (CollectionUtils.isEmpty(uniqueProperties)) {
			return null;
		}

		if (BeanUtils.isEmpty(dataObjects)) {
			return null;
		}

		// 过滤掉空的对象
		dataObjects = dataObjects.stream().filter(data -> data != null).collect(Collectors.toList());
		if (BeanUtils.isEmpty(dataObjects)) {
			return null;
		}

		// 创建唯一性值的map
		this.createUniqueValueMap();

		final ValidationErrors errors = new ValidationErrors();
		Object[] resolvedDataObjects = dataObjects.toArray();

		try {
			// For tenant-wide uniqueness the tenant context is set to ignore and the default data
			// source is selected. The finally block always restores the tenant data source and
			// clears the ignore flag, even when tenant uniqueness is off.
			if (this.isTenantUnique()) {
				TenantContext.ignore();
				DbContextHolder.setDefaultDataSource();
			}

			// 基于提供的资源仓储，去除确定的不需要作唯一验证的数据对象
			resolvedDataObjects = getResolvedDataObjects(uniqueProperties, dataObjects.toArray(), errors);
		} catch (Exception e) {
			// Failures from the repository are wrapped in BaseException, so the caller receives no
			// partial errors.
			throw new BaseException(e);
		} finally {
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			TenantContext.clearIgnore();
		}

		// 没有需要验证的数据或仓储缺失，返回错误列表
		if (resolvedDataObjects == null || resolvedDataObjects.length == 0) {
			return errors;
		}

		// In single mode each property gets its own pass, so properties code and name give two
		// passes, and a clash on either raises an error. Otherwise one pass treats them as a
		// combined key. Errors accumulate across passes: an object flagged on code is still
		// grouped on name, but it is dropped before that pass's concurrent and database checks.
		if (this.getSingleUniqueValue()) {
			List<Column> singleUniqueProperties = null;
			for (Column uniqueProperty : uniqueProperties) {
				singleUniqueProperties = new ArrayList<>();
				singleUniqueProperties.add(uniqueProperty);

				try {
					if (this.isTenantUnique()) {
						TenantContext.ignore();
						DbContextHolder.setDefaultDataSource();
					}

					validationUniques(singleUniqueProperties, errors, resolvedDataObjects);
				} catch (Exception e) {
					throw new BaseException(e);
				} finally {
					DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
					TenantContext.clearIgnore();
				}
			}
		} else {
			try {
				if (this.isTenantUnique()) {
					TenantContext.ignore();
					DbContextHolder.setDefaultDataSource();
				}

				validationUniques(uniqueProperties, errors, resolvedDataObjects);
			} catch (Exception e) {
				throw new BaseException(e);
			} finally {
				DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
				TenantContext.clearIgnore();
			}
		}

		return errors;
	}

	/**
     * 根据提供的验证属性，对数据对象进行验证
	 */
	private ValidationErrors validationUniques(List<Column> uniqueProperties, ValidationErrors errors, Object[] resolvedDataObjects) {
		// 构建唯一性值的组
		final UniqueValueGroup uniqueValueGroup = buildUniqueValueGroup(uniqueProperties, resolvedDataObjects, errors);
		// The group is empty when every object has only empty unique values; such objects skip
		// every check.
		if (CollectionUtils.isEmpty(uniqueValueGroup)) {
			return errors;
		}

		// Objects already carrying any error, including the in-list duplicates just added, are
		// removed so they claim no shared value and cost no query.
		resolvedDataObjects = errors.filterValidObjects(Arrays.asList(resolvedDataObjects)).toArray();
		// 验证并发编辑的唯一性
		if (resolvedDataObjects.length > 0) {
			validateConcurrent(uniqueProperties, resolvedDataObjects, uniqueValueGroup, errors);
			// Filtered again so that objects rejected for a concurrent claim are not queried
			// against the database.
			resolvedDataObjects = errors.filterValidObjects(Arrays.asList(resolvedDataObjects)).toArray();
		}

		// 验证数据库现有的唯一性
		if (resolvedDataObjects.length > 0) {// 后面都是数据库请求。
			validateExist(uniqueProperties, resolvedDataObjects, uniqueValueGroup, errors);
		}
		
		return errors;
	}

	/**
	 * 去除不用再进行校验的数据对象
	 * <p>
	 * 注意：调用此方法前，需要对repository进行手动注入，方便扩展使用。
	 * </p>
	 */
	private Object[] getResolvedDataObjects(List<Column> uniqueProperties, Object[] dataObjects, ValidationErrors errors) {
		UniquePropertyValidation validation = this.getValidation();
		// A missing repository yields a single repository error; validate sees the null result and
		// returns errors.
		if (this.getRepository() == null) {
			ObjectError error = validation.createRepositoryNullError();
			errors.addError(error);
			// fast return;
			return null;
		}

		return Stream.of(dataObjects).filter(o -> {
			// uniqueProperties的变化会引起唯一性问题
			Object id = ReflectUtil.getFieldValue(o, validation.getPkProperty().getAttrCode());
			// The cache is skipped so the comparison uses the stored row; a null id is passed as
			// an empty string.
			this.getRepository().setSkipCache();
			Object oldObj = this.getRepository().get(id == null ? "" : id.toString());
			this.getRepository().removeSkipCache();
			// Objects with no stored row are always kept for checking.
			if (BeanUtils.isEmpty(oldObj)) {
				// 不存在
				return true;
			} else {
				// 存在则需要判断唯一属性的值是否有更改，未改变则不再校验
				boolean uniqueValueChanged = uniqueProperties.stream().anyMatch(u -> {
					// An object is kept as soon as any unique property differs from the stored
					// one. Example: stored code A and name X, new code A and name Y, so it is
					// kept; with both unchanged it is dropped without further checks.
					Object oldValue = ReflectionUtil.getFieldValueIfNullReturnDefault(oldObj, u.getAttrCode());
					Object newValue = ReflectionUtil.getFieldValueIfNullReturnDefault(o, u.getAttrCode());
					return !oldValue.equals(newValue);
				});
				return uniqueValueChanged;
			}
		}).toArray(Object[]::new);
	}

	/**
	 * validateConcurrent：并发情况下的唯一验证。
	 * 
	 * @param uniqueProperties 需要作唯一性验证的属性
	 * @param dataObjects      实体列表
	 * @param uniqueValueGroup 唯一值的分组
	 * @param errors           错误
	 */
	private void validateConcurrent(List<Column> uniqueProperties, Object[] dataObjects, UniqueValueGroup uniqueValueGroup, ValidationErrors errors) {
	    // Sorted keys from the group, so values are claimed in a fixed order.
	    String[] uniqueValues = uniqueValueGroup.getUniqueValues();
		int len = uniqueValues.length;
		// A parallel stream is used only with more than 10 values and the
		// unique.validation.parallel property true; the claim set must then be a concurrent set
		// because several threads add to it.
		boolean parallel = len > 10;
		boolean isParallel = AppUtil.getProperty("unique.validation.parallel", Boolean.class, false);
		// With capacity len and load factor 1 the plain HashSet holds all len claims without
		// resizing.
		final Set<String> tempSet = (parallel && isParallel) ? ConcurrentHashMap.newKeySet(len) : new HashSet<>(len, 1F);
		// Shared across workers so that, once one value clashes, the others stop claiming.
		AtomicBoolean hasError = new AtomicBoolean(false);

		try {
			if (isParallel && parallel) {
				Stream.of(uniqueValues).parallel().forEach(uniqueValue ->validateConcurrent0(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel));
			} else {
				Stream.of(uniqueValues).forEach(uniqueValue ->validateConcurrent0(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel));
			}
		} finally {
			// On any clash, every value this call newly claimed is removed from the shared map, so
			// a failed list holds no claims; entries whose keys are not in tempSet stay.
			if (hasError.get()) {
				if (!tempSet.isEmpty()) {
					Iterator<Map.Entry<String, Long>> ite = this.getUniqueValueMap().entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry<String, Long> entry = ite.next();
						if (tempSet.contains(entry.getKey())) {
							ite.remove();
						}
					}
					tempSet.clear();
				}
			} else {
				// On success the claims are kept and merged into the context set, or become that
				// set on the first call, so clearContext can release them later; successive
				// single-mode passes accumulate here.
				if (!CollectionUtils.isEmpty(tempSet)) {
					if (BeanUtils.isNotEmpty(this.getContextUniqueValueSet())) {
						this.getContextUniqueValueSet().addAll(tempSet);
					} else {
						contextUniqueValueSet = tempSet;
					}
				}
			}
		}
	}
	
	private void validateConcurrent0(List<Column> uniqueProperties, String uniqueValue, Set<String> tempSet,AtomicBoolean hasError, UniqueValueGroup uniqueValueGroup, ValidationErrors errors, boolean parallel) {
		// Empty keys are skipped; keys built by buildUniqueValueGroup are never blank.
		if (StringUtils.isEmpty(uniqueValue)) {
			return;
		}

		// Once any worker reports a clash, the remaining values are neither claimed nor reported,
		// so errors lists only clashes found up to that point.
		if(hasError.get()) {//其它线程已经验证失败。
			return;
		}

		/*
		 * 将唯一值放入共享map，若map中已有该值，说明有并发操作正在使用该值。
		 */
		Long currentTimeMillis = SystemClock.now();
		// put returns the previous timestamp, so a non-null result means the value was already
		// claimed; the stored timestamp is still overwritten with this one.
		Long succ = getUniqueValueMap().put(uniqueValue, currentTimeMillis);
		LoggerFactory.getLogger(this.getClass()).debug("Validation '{}' put uniqueValue '{}' currentTimeMillis is '{}', value of map is '{}'.",
		        getFullEntityName(), uniqueValue, currentTimeMillis, succ);

		// Only first-time claims enter tempSet, so the release in validateConcurrent never removes
		// a value that was already present.
		if (succ == null) {
			tempSet.add(uniqueValue);
		} else {
			hasError.set(true);//表明有验证性失败。
			UniquePropertyValidation validation = this.getValidation();
			// Every object grouped under the clashing value gets a concurrent error.
			List<Object> objects = uniqueValueGroup.get(uniqueValue);
			List<ObjectError> objectErrors = objects.stream().map(dataObject -> {
				return validation.createUniquePropertyConcurrentError(dataObject, uniqueProperties);
			}).collect(Collectors.toList());

			// 这里线程是并发的，所以需要同步
			if (parallel) {
				synchronized (errors) {
					errors.addErrors(objectErrors);
				}
			} else {
				errors.addErrors(objectErrors);
			}
		}
	}

	/**
	 * 验证数据列表在数据库中是否存在；
	 * 为了性能，尽量批量在请求是否存在唯一属性。
	 * 
	 * @param uniqueProperties
	 * @param dataObjects
	 * @param uniqueValueGroup
	 * @param errors
	 */
	private void validateExist(List<Column> uniqueProperties, Object[] dataObjects, UniqueValueGroup uniqueValueGroup, ValidationErrors errors) {
		UniquePropertyValidation validation = this.getValidation();
		if (this.getRepository() == null) {
			ObjectError error = validation.createRepositoryNullError();
			errors.addError(error);
			// fast return;
			return;
		}

		// 当数据量小于多少时，执行单个验证。否则批量遍历数据表来验证
		if (dataObjects.length <= 10) {
			// Up to 10 objects get one query each. Above that, several unique properties are
			// checked object by object in a parallel stream, and a single property uses IN queries
			// over pages of at most 1000 objects. The batch path ignores isUpdate and the custom
			// functions, so any stored row holding the value produces an error.
			for (Object dataObject : dataObjects) {
				validateForCount(uniqueProperties, errors, dataObject, false);
			}
		} else {
			// 多个唯一属性时并行逐个验证
			if (uniqueProperties.size() > 1) {
				// Parallel workers pass true so that validateForCount synchronizes its additions
				// on errors.
				Stream.of(dataObjects).parallel().forEach(dataObject ->validateForCount(uniqueProperties, errors, dataObject, true));
			} else {
			    int batchSize = 1000;
			    // 单个唯一属性时分批查询
				if (dataObjects.length <= batchSize) {
					validateForBatch(uniqueProperties.get(0), dataObjects, uniqueValueGroup, errors);
				} else {
					// Over 1000 objects, PageUtils splits the array into pages of batchSize, and
					// each page gets its own IN query.
					List<Object[]> pages = PageUtils.getAllPageDatas(batchSize, dataObjects);
					for (Object[] pageDataObjects : pages) {
						validateForBatch(uniqueProperties.get(0), pageDataObjects, uniqueValueGroup, errors);
					}
				}
			}
		}
	}

	/**
	 * 批量查询出数据对象，并进行判断是否唯一。
	 * <p>
	 * 该方式为通用方法,由于uniqueProperty的唯一性问题，执行体必须为一个单一的表/视图,否则会出现跨表唯一性验证问题.
	 * </p>
	 * 
	 * @param uniqueProperty 唯一性属性
	 * @param dataObjects    数据对象
	 * @param uniqueValueGroup 唯一值组
	 * @param errors         验证错误
	 */
	private void validateForBatch(Column uniqueProperty, Object[] dataObjects, UniqueValueGroup uniqueValueGroup, ValidationErrors errors) {
		UniquePropertyValidation validation = this.getValidation();
		if (null == this.getRepository()) {
			ObjectError error = validation.createRepositoryNullError();
			errors.addError(error);
			return;
		}

		// 构建查询条件
		QueryFilter queryFilter = this.buildQueryFilterForBatch(uniqueProperty, dataObjects);
		// With every value empty the filter has no condition; returning here avoids an unfiltered
		// query over the whole table.
		if (!queryFilter.hasFilter()) {
			// 按理不会发生，但如果发生了，则直接返回
			return;
		}

		// 注意这里的Query调用，需要绕过缓存，
		this.getRepository().setSkipCache();
		// The cache is skipped so the rows reflect stored data.
		List rows = this.getRepository().query(queryFilter);
		this.getRepository().removeSkipCache();

		// 基于数据库存在的值的集合
		Set<String> uniqueValuesFromDB = new HashSet<>(16);
		for (Object row : rows) {
			// Stored values become keys of the same form as group keys. In single mode the
			// attribute code is prefixed, so code with value ABC gives codeABC, matching
			// getDataObjectUniqueValue for one property.
			Object value = ReflectUtil.getFieldValue(row, uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				// 空值不参与唯一性判断
				continue;
			}
			// 存入数据库值的集合中，单唯一值时与分组一样在值前加上属性名
			uniqueValuesFromDB.add(this.getSingleUniqueValue() ? uniqueProperty.getAttrCode() + value : value.toString());
		}

		if (CollectionUtils.isEmpty(uniqueValuesFromDB)) {
			// 如果数据库不存在对应的值，直接返回
			return;
		}

		// 从数据对象的唯一值组中判断是否在数据库存在对应的值
		for (String uniqueValue : uniqueValueGroup.getUniqueValues()) {
			// Every object grouped under a matching value gets an exist error naming only this
			// property.
			if (uniqueValuesFromDB.contains(uniqueValue)) {
				// 存在的话，则生成"唯一值已存在"的错误
				List<Object> objects = uniqueValueGroup.get(uniqueValue);
				for (Object dataObject : objects) {
					errors.addError(validation.createUniquePropertyExistError(dataObject, Collections.singletonList(uniqueProperty)));
				}
			}
		}
	}

	/**
	 * 构建批量查询对象
	 * 
	 * @param uniqueProperty
	 * @param dataObjects
	 * @return
	 */
	private QueryFilter buildQueryFilterForBatch(Column uniqueProperty, Object[] dataObjects) {
		DefaultQueryFilter queryFilter = new DefaultQueryFilter();
		// 不需要分页
		queryFilter.setPage(null);
		// OR relation, joining only the single IN condition added below.
		DefaultFieldLogic fieldLogic = new DefaultFieldLogic(FieldRelation.OR);
		queryFilter.setFieldLogic(fieldLogic);
		List<Object> uniqueValues = new ArrayList<>(dataObjects.length);
		for (Object dataObject : dataObjects) {
			// Values are read by attribute code, but the filter uses the column name from getName.
			Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			uniqueValues.add(value);
		}

		// 如果全是空的话，则返回无条件的查询对象
		if (CollectionUtils.isEmpty(uniqueValues)) {
			return queryFilter;
		}

		// 添加批量使用条件
		queryFilter.addFilter(uniqueProperty.getName(), uniqueValues, QueryOP.INSTEAD_IN);
		return queryFilter;
	}

	/**
	 * 验证单个实例在数据库中的唯一性
	 * 
	 * @param uniqueProperties
	 * @param errors
	 * @param dataObject
	 * @param parallel
	 * @return
	 */
	private boolean validateForCount(List<Column> uniqueProperties, ValidationErrors errors, Object dataObject, boolean parallel) {
		boolean exist = false;
		List datas = null;
		
		// The repository query runs only when the current mode has no custom function. With a
		// function set, datas stays null and the function decides alone.
		if ((isUpdate() && getExistInDBExecutionForUpdate() == null) || (!isUpdate() && getExistInDBExecutionForInsert() == null)) {
			QueryFilter queryFilter = buildQueryFilter(uniqueProperties, dataObject);
			// All unique values are empty, so there is no uniqueness to check.
			if (!queryFilter.hasFilter()) {
				// 唯一属性全为空，不做唯一性验证
				return false;
			}
			// 注意这里的Query调用，需要绕过缓存，
			this.getRepository().setSkipCache();
			datas = this.getRepository().query(queryFilter);
			this.getRepository().removeSkipCache();

			// No matching row means the object is unique. Past this point a null datas occurs only
			// when a function is set.
			if (BeanUtils.isEmpty(datas)) {
				return false;
			}
		}

		if (isUpdate()) {
			if (this.getExistInDBExecutionForUpdate() == null) {
				// In update mode, one matching row is allowed when its primary key equals the
				// object's. Example: updating id 7 to code A finds only row 7, so no error;
				// finding row 9 gives an error. Two or more rows are always an error.
				if(datas.size() == 1) {
					// 有相同的记录且主键与自身不一致，则判断是否存在
					Object oldObject = datas.get(0);
					Object newId = ReflectUtil.getFieldValue(dataObject, getValidation().getPkProperty().getAttrCode());
					Object oldId = ReflectUtil.getFieldValue(oldObject, getValidation().getPkProperty().getAttrCode());
					exist = !oldId.equals(newId);
				}else {
					// 有多条重复数据
					exist = true;
				}
			} else {
				// The custom function runs with the cache skipped, like the built query.
				this.getRepository().setSkipCache();
				exist = this.getExistInDBExecutionForUpdate().apply(dataObject);
				this.getRepository().removeSkipCache();
			}
			if (exist) {
				ObjectError error = this.getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
				if (parallel) {
					synchronized (errors) {
						errors.addError(error);
					}
				} else {
					errors.addError(error);
				}
			}
		} else {
			// Without a function the query already found matching rows, so any row is a conflict
			// for an insert.
			if (this.getExistInDBExecutionForInsert() == null) {
				exist = true;
			} else {
				this.getRepository().setSkipCache();
				exist = this.getExistInDBExecutionForInsert().apply(dataObject);
				this.getRepository().removeSkipCache();
			}
			if (exist) {
				ObjectError error = this.getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
				if (parallel) {
					synchronized (errors) {
						errors.addError(error);
					}
				} else {
					errors.addError(error);
				}
			}
		}
		
		// Always false; validateExist reads only errors.
		return false;
	}

	/**
	 * 构建查询对象
	 * @param uniqueProperties
	 * @param dataObject
	 * @return
	 */
	private QueryFilter buildQueryFilter(List<Column> uniqueProperties, Object dataObject) {
		DefaultQueryFilter queryFilter = new DefaultQueryFilter();
		// 不需要分页
		queryFilter.setPage(null);

		// 关联关系，单独唯一值模式使用或关系，否则使用且关系
		FieldRelation relation = FieldRelation.AND;
		// Single mode uses OR, so a row matching any one value counts; validate passes one
		// property per pass there. AND matches the combined key: code A and name X conflict only
		// with a row holding both.
		if (this.getSingleUniqueValue()) {
			relation = FieldRelation.OR;
		}
		
		// 添加关联关系
		DefaultFieldLogic fieldLogic = new DefaultFieldLogic(relation);
		queryFilter.setFieldLogic(fieldLogic);

		for (Column uniqueProperty : uniqueProperties) {
			Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
			// Empty values add no condition; when all are empty, hasFilter is false and the caller
			// skips the query.
			if (BeanUtils.isEmpty(value)) {
				continue;
			}

			queryFilter.addFilter(uniqueProperty.getName(), value, QueryOP.EQUAL);
		}
		
		return queryFilter;
	}

	/**
	 * 清除上下文
	 * <p>
	 * 清除本地上下文数据以及对象
	 * </p>
	 */
	private void clearContext() {
		// Releases each value this instance claimed, then drops per-call state. singleUniqueValue,
		// isTenantUnique, isSkip and collectionManager are kept.
		Set<String> contextUniqueValueSetValue = this.getContextUniqueValueSet();
		if (contextUniqueValueSetValue != null) {
			Iterator<String> ite = contextUniqueValueSetValue.iterator();
			while (ite.hasNext()) {
				String key = ite.next();
				// A non-null context set means validate created the map, so the assertion in
				// getUniqueValueMap holds here.
				Long succ = getUniqueValueMap().remove(key);
				LoggerFactory.getLogger(this.getClass()).debug("Validation '{}' remove uniqueValue '{}' value of map is '{}'.", getFullEntityName(), key, succ);
			}
		}

		this.uniqueValueMap = null;
		this.contextUniqueValueSet = null;
		this.validation = null;
		this.repository = null;
		this.isUpdate = null;

		this.fullEntityName = null;

		// 去除insert & update唯一的判定
		this.existInDBExecutionForInsert = null;
		this.existInDBExecutionForUpdate = null;
	}
	
	/**
	 * 创建实体名称
	 */
	private void createFullEntityName() {
		UniquePropertyValidation uniquePropertyValidation = this.getValidation();
		// Without a validation the name keeps its previous value, which may be null after
		// clearContext.
		if (BeanUtils.isNotEmpty(uniquePropertyValidation)) {
			this.setFullEntityName(uniquePropertyValidation.getFullName());
		}
	}

	/**
	 * 构建唯一值分组
	 * 
	 * @param uniqueProperties
	 * @param dataObjects
	 * @param errors
	 * @return
	 */
	private UniqueValueGroup buildUniqueValueGroup(List<Column> uniqueProperties, Object[] dataObjects, ValidationErrors errors) {
		final UniqueValueGroup uniqueValueGroup = new UniqueValueGroup();
		// Objects whose unique values are all empty get no key and stay out of the group, so no
		// later stage checks them.
		Stream.of(dataObjects).forEach(o -> {
			String value = getDataObjectUniqueValue(uniqueProperties, o);
			if (StringUtil.isNotBlank(value)) {
				List<Object> list = uniqueValueGroup.get(value);
				if (list == null) {
					list = new ArrayList<>();
					uniqueValueGroup.put(value, list);
				}
				list.add(o);
			}
		});

		// 重复数据的错误处理
		for (Map.Entry<String, List<Object>> entry : uniqueValueGroup.entrySet()) {
			List<Object> group = entry.getValue();
			// Every member of a duplicate group is flagged: three objects with code A give three
			// errors, none exempted as the first.
			if (group.size() > 1) {// 只有在数据量在2个及以上时算错误.
				UniquePropertyValidation validation = this.getValidation();
				for (Object dataObject : group) {
					ObjectError createError = validation.createUniquePropertyMultipleError(dataObject);
					errors.addError(createError);
				}
			}
		}

		return uniqueValueGroup;
	}

	/**
	 * 获取单个对象的唯一值
	 * 
	 */
	private String getDataObjectUniqueValue(List<Column> uniqueProperties, Object dataObject) {
		final List<String> valueList = new ArrayList<>(uniqueProperties.size());
		boolean hasValue = false;
		for (Column uniqueProperty : uniqueProperties) {
			Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				// 为空的话，则不做唯一性验证。
				continue;
			}
			// The attribute-code prefix keeps keys from different single-mode passes apart in the
			// shared map.
			if (this.getSingleUniqueValue()) {
				valueList.add(uniqueProperty.getAttrCode() + String.valueOf(value));
			} else {
				valueList.add(String.valueOf(value));				
			}
			hasValue = true;
		}
		if (!hasValue) {
			// 为空的话，则不做唯一性验证。
			return null;
		}
		// Example: code A and name X give A,X; in single mode, property code with value A gives
		// codeA. Empty values leave no placeholder.
		return String.join(",", valueList.toArray(new String[valueList.size()]));
	}

	/**
	 * 生成唯一值的map的key值。
	 * 
	 * <pre>
	 * 说明：
	 * 为避免不同实体之间唯一值的误判断，key中包含实体全名与验证名称。
	 * </pre>
	 * 
	 * @return
	 */
	private String genValueMapKey() {
		// Example: entity full name E and validation name V give the key
		// $UniquePropertyValidator2$VALUEMAP:E:V.
		return UniquePropertyValidator2.UNIQUE_VALUE_MAP_KEY + ":" + this.getFullEntityName() + ":" + this.getValidation().getName();
	}

	/**
	 * 唯一值到数据对象列表的分组
	 */
	private static class UniqueValueGroup extends HashMap<String, List<Object>> {
		private static final long serialVersionUID = 1L;

		String[] getUniqueValues() {
			// Returns the non-null keys sorted, fixing the order used for claiming and reporting.
			return this.keySet().stream().filter(value -> value != null).sorted().toArray(String[]::new);
		}
	}

}

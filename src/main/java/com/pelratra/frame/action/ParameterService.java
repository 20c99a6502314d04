/*
 * Checks request objects against the Parameter annotations on their fields, and can warm field
 * lookups up front when the service starts or reloads. checking(T) gets the field map of the
 * object's class and walks every field. A field whose annotation names another field with a
 * prerequisite first has that pairing checked for conflicts, and the named field is checked before
 * it. Each non-nullable field must be non-null, must fully match its regex, and must not exceed
 * its length. Any failure is thrown as a BizException whose error code identifies the field.
 */
package com.pelratra.frame.action;

import com.pelratra.frame.Service;
import com.pelratra.gray.api.annotation.Parameter;
import com.pelratra.gray.api.code.ErrorCode;
import com.pelratra.gray.api.enumi.enums.Prerequisite;
import com.pelratra.gray.api.exception.BizException;
import com.pelratra.gray.api.modal.KField;
import com.pelratra.gray.api.options.Options;
import com.pelratra.gray.api.util.BeanUtils;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * DTO类检查服务
 * </p>
 */
public class ParameterService<T> extends Service {

	private static final Logger log = LoggerFactory.getLogger(ParameterService.class);
	@Resource
	private ActionService as;

	@Override
	public String getName() {
		return "参数检查服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		reload(options);
	}

	@Override
	public void reload(Options options) throws Exception {

		// Preloading is off unless the params.check.preloading option is true; when on, getFields
		// is called for each registered action's trans class and the result is discarded.
		boolean preloading = options.get("params.check.preloading", false);
		if (preloading) {
			Map<String, ActionExecutor> actions = as.getActions();

			// 1.预加载所有DTO
			for (ActionExecutor action : actions.values()) {
				if (null != action.getTransClass()) {
					getFields(action.getTransClass());
				}
			}
		}
	}

	/**
	 * Both preloading and checking resolve fields through this method, so they share the same
	 * BeanUtils.getFields3 lookup, keyed by field name.
	 */
	private Map<String, KField> getFields(Class<?> clazz) {
		return BeanUtils.getFields3(clazz);
	}

	/**
	 * Fields are visited in the map's value order; the first failing field stops the whole check
	 * with its exception.
	 */
	public void checking(T t) throws IllegalArgumentException, IllegalAccessException, BizException {

		Map<String, KField> map = getFields(t.getClass());
		for (KField f : map.values()) {
			checking(map, f, t);
		}
	}

	/**
	 * A dependency is honoured only when pre is neither null nor DEFAULT and name is non-blank.
	 */
	private void checking(Map<String, KField> map, KField f, T t)
			throws IllegalArgumentException, IllegalAccessException, BizException {

		Parameter annotation = f.annotation;
		if (annotation == null) {
			return;
		}
		final String fname = f.field.getName();
		final Prerequisite pre = annotation.pre();
		final String name = annotation.name();
		// 设置了参数依赖
		if (pre != Prerequisite.DEFAULT && pre != null && name != null && !name.trim().isEmpty()) {

			KField _field = map.get(name);
			// NOTNULL on a dependency that is itself nullable, or NULLABLE on one that is not,
			// counts as a configuration conflict and fails with PE9900.
			boolean nullable = _field.annotation.nullable();
			if ((pre == Prerequisite.NOTNULL) && nullable) {
				log.warn("参数检查条件冲突：{}.{}-->{}:{}::{}", t.getClass().getSimpleName(), fname, annotation.name(), pre,
						"NULLABLE");
				throw new BizException(ErrorCode.PE9900_系统异常);
			} else if ((pre == Prerequisite.NULLABLE) && !nullable) {
				log.warn("参数检查条件冲突：{}.{}-->{}:{}::{}", t.getClass().getSimpleName(), fname, annotation.name(), pre,
						"NOTNULL");
				throw new BizException(ErrorCode.PE9900_系统异常);
			}
			// The named field is validated before the current one, so its error surfaces first; it
			// is checked again when the outer loop reaches it.
			checking(map, _field, t);

		}
		// 当前参数检查
		Object obj = f.field.get(t);
		// Nullable fields skip every check, even when set. The regex must match the whole toString
		// value, and it is tested before length: with length 4, "12345" passes a digits regex and
		// then fails with CK1008.
		if (!annotation.nullable()) {
			// 一.必填性
			if (obj == null) {
				throw new BizException(ErrorCode.CK1003_请求参数缺失, fname);
			}
			// 二.格式
			String str = obj.toString();
			if (!str.matches(annotation.regex())) {
				throw new BizException(ErrorCode.CK1004_请求参数错误, fname);
			}
			// 三.长度
			if (str.length() > annotation.length()) {
				throw new BizException(ErrorCode.CK1008_参数字段超长, fname);
			}
		}
	}

}

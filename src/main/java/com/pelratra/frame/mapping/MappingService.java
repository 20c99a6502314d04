/*
 * Maps a value to a configured target value for each channel. load reads every row from MappingDao
 * and keeps only ACTIVE rows. It keys them as channel.origClazz.origValue and then swaps the whole
 * table with one volatile write, so a lookup sees either the old table or the new one. The lookup
 * methods build the same key from the argument's simple class name and toString. initialize and
 * reload both rebuild the table.
 */
package com.pelratra.frame.mapping;

import com.pelratra.frame.Service;
import com.pelratra.frame.mapping.dao.MappingDao;
import com.pelratra.frame.mapping.modal.Mapping;
import com.pelratra.gray.api.enumi.enums.ActiveStateEnum;
import com.pelratra.gray.api.options.Options;

import javax.annotation.Resource;

/**
 * 参数映射转换服务<br>
 * 转换格式：渠道号.当前类型名.原始值=目标类型名.目标值.<br>
 * 对照如下(参考简洁版json格式)：<br>
 * <code>{<br>
 *  &nbsp;&nbsp;	"id":"保留字段，忽略此字段",<br>
 *  &nbsp;&nbsp;	"channel":"渠道号，参数映射渠道标识，ALL为不区分",<br>
 *  &nbsp;&nbsp;	"origClazz":"原始类型名称，主要用于校验，请保证与配置中心代码一致",<br>
 *  &nbsp;&nbsp;	"origValue":"原始值",<br>
 *  &nbsp;&nbsp;	"clazz":"目标类型名称，请保证与配置中心代码一致",<br>
 *  &nbsp;&nbsp;	"value":"目标值",<br>
 *  &nbsp;&nbsp;	"remark":"保留字段，忽略此字段",<br>
 *  &nbsp;&nbsp;	"active":"状态，激活状态ACTIVE，非激活状态DEACTIVE",<br>
 *  &nbsp;&nbsp;	"createTime":"保留字段，忽略此字段",<br>
 *  &nbsp;&nbsp;	"updateTime":"保留字段，忽略此字段"<br>
 * }</code>
 * 
 */
public class MappingService extends Service {

	private volatile Options mapping = new Options();
	@Resource
	private MappingDao dao;

	@Override
	public String getName() {
		return "参数映射转换服务";
	}

	@Override
	public void initialize(Options options) throws Exception {
		load();
	}

	@Override
	public void reload(Options options) throws Exception {
		load();
	}

	private void load() throws Exception {
		Options mapping = new Options();
		for (Mapping bean : this.dao.listAllMapping()) {
			if (ActiveStateEnum.ACTIVE == bean.getActive()) {
				String key = String.format("%s.%s.%s", bean.getChannel(),
						bean.getOrigClazz(), bean.getOrigValue());
				mapping.add(key, bean.getClazz(), bean.getValue());
			}
		}
		// The table is assigned only after it is fully built, so a DAO failure keeps the previous
		// table.
		this.mapping = mapping;
	}

	private String getKey(Object obj, String channel) {
		// A missing channel becomes ALL. A specific channel does not fall back to ALL: channel C1
		// with Integer 5 looks up only "C1.Integer.5".
		if (channel == null || channel.isEmpty()) {
			channel = "ALL";
		}
		return String.format("%s.%s.%s", channel, obj.getClass()
				.getSimpleName(), obj.toString());
	}

	/**
	 * 获取目标值，如果参数映射不存在使用defaultValue
	 * 
	 * @param obj
	 */
	public <T> T mapping(Object obj, String channel, T defaultValue) {
		// The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
		// assignment, not here.
		Object value = this.mapping.get(this.getKey(obj, channel));
		if (value != null) {
			@SuppressWarnings("unchecked")
			T myvalue = (T) value;
			return myvalue;
		}
		return defaultValue;
	}

	/**
	 * 获取目标值，如果参数映射不存在抛出异常RuntimeException
	 * 
	 * @param obj
	 */
	@SuppressWarnings("unchecked")
	public <T> T mapping(Object obj, String channel) {
		String key = this.getKey(obj, channel);
		Object value = this.mapping.get(key);
		if (value != null) {
			return (T) value;
		}
		// The message includes the exact key that was looked up, to help add the missing row.
		throw new RuntimeException("请在数据库中配置转换关系: " + key);
	}

}

/*
 * Reads one named field of a bean by reflection, so a parameter's value can be fetched from the
 * parameter object. The constructor searches the given class and then each superclass for a
 * declared field of that name, logs and rethrows if none is found, and makes the field accessible.
 * get returns null if reading fails.
 */
package com.pelratra.frame.xsql.parameter;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldGetterBean extends FieldGetter {
	private static Logger LOG = LoggerFactory.getLogger(FieldGetterBean.class);
	
	/**
	 * Stays null when no field was found; the constructor then throws.
	 */
	private Field f = null;
	
	public FieldGetterBean(Class<?> cls, String name) throws Exception {
		try{
			Class<?> cs = cls;
			// Walking superclasses lets inherited private fields match; getDeclaredField alone
			// only sees the one class.
			while(cs != null){
				try{
					f = cs.getDeclaredField(name);
					break;
				}catch(NoSuchFieldException e){
					cs = cs.getSuperclass();
				}
			}
			if(f == null){
				throw new Exception("字段不存在: " + cls.getName() + "." + name);
			}
			if(!f.isAccessible()){
				f.setAccessible(true);
			}
		}catch(Exception e){
			LOG.warn("不能访问Bean的字段: " + cls.getName() + ": " + name, e);
			throw e;
		}
	}

	public Object get(Object param) {
		if(f == null){
			return null;
		}
		try {
			return f.get(param);
		} catch (Exception e) {
			return null;
		}
	}
}

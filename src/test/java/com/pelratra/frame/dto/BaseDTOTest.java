/*
 * Builds a ConfigModel with a short key and a 20500-character value, then checks its toString.
 * Fields left null are left out, and the long value is kept only in part, ending in a marker.
 */
package com.pelratra.frame.dto;

import static org.junit.Assert.*;

import com.pelratra.frame.config.ConfigModel;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class BaseDTOTest {
	@Test
	public void toStringSkipsNullsAndCutsLongText() {
		ConfigModel model = new ConfigModel();
		model.setConfKey("k");
		model.setConfValue(StringUtils.repeat("x", 20500));
		String s = model.toString();
		assertTrue(s, s.startsWith("ConfigModel[confKey=k,confValue=xxx"));
		// confDesc and createTime were never set, so neither name may appear in the text.
		assertFalse(s, s.contains("confDesc") || s.contains("createTime"));
		assertTrue(s, s.endsWith(StringUtils.repeat("x", 10) + "(IGNOR20)]"));
	}
}

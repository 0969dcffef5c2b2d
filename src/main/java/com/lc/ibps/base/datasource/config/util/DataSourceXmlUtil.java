/*
 * Turns data-source XML into DataSourceVo objects, one per dataSource element anywhere in the
 * document, in document order, or an empty list when there are none. Attributes that match
 * DataSourceVo properties bind onto the bean, and the rest go into its variables map, where
 * DataSourceDefService reads validationQuery.
 */
package com.lc.ibps.base.datasource.config.util;

import cn.hutool.core.bean.BeanUtil;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * 数据源XML解析
 * <pre>
 * 每个dataSource元素为一个数据源，属性为DataSourceVo的字段，其余属性放入variables
 * </pre>
 */
public class DataSourceXmlUtil {

	public static List<DataSourceVo> toVos(String xml) {
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// Empty or malformed text fails here and is rethrown as BaseException.
			throw new BaseException("解析数据源XML失败", e);
		}
		List<DataSourceVo> vos = new ArrayList<>();
		NodeList nodes = document.getElementsByTagName("dataSource");
		for (int i = 0; i < nodes.getLength(); i++) {
			Map<String, Object> attributes = new HashMap<>();
			NamedNodeMap nodeMap = nodes.item(i).getAttributes();
			for (int j = 0; j < nodeMap.getLength(); j++) {
				attributes.put(nodeMap.item(j).getNodeName(), nodeMap.item(j).getNodeValue());
			}
			DataSourceVo vo = BeanUtil.toBean(attributes, DataSourceVo.class);
			// Removal is by exact property name, so alias binds onto the bean but does not also
			// stay in variables.
			attributes.keySet().removeAll(BeanUtil.getBeanDesc(DataSourceVo.class).getPropMap(false).keySet());
			vo.getVariables().putAll(attributes);
			vos.add(vo);
		}
		return vos;
	}

}

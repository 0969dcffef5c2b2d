/*
 * Spring Resource whose content is a string, held as its UTF-8 bytes.
 */
package com.lc.ibps.base.resource;

import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ByteArrayResource;

/**
 * 字符串资源
 */
public class StringResource extends ByteArrayResource {

	public StringResource(String content) {
		super(content.getBytes(StandardCharsets.UTF_8));
	}

}

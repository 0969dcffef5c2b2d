/*
 * Provides SHA-256 hashing to lowercase hex and AES decryption with the fixed key KEY, both
 * delegated to Hutool SecureUtil.
 */
package com.lc.ibps.base.core.encrypt;

import cn.hutool.crypto.SecureUtil;

import java.nio.charset.StandardCharsets;

/**
 * 加解密工具类
 */
public class EncryptUtil {

	// AES/ECB/PKCS5Padding 密钥
	private static final byte[] KEY = "ibps-base-db-key".getBytes(StandardCharsets.UTF_8);

	/**
	 * sha256摘要（十六进制）
	 */
	public static String encryptSha256(String str) {
		return SecureUtil.sha256(str);
	}

	/**
	 * AES解密（Base64或十六进制密文）
	 */
	public static String decrypt(String str) {
		return SecureUtil.aes(KEY).decryptStr(str);
	}

}

/*
 * Encrypts and decrypts with Triple DES (DESede, ECB mode, PKCS5 padding). The byte-array methods
 * take an explicit key and build a new Cipher on each call. The String methods load one shared key
 * from RequestManager.getEncryptKey("1", null), Base64-decode it into the static key field, and
 * Base64-wrap the ciphertext. initKey creates random keys, and main runs a round trip as a
 * self-check.
 */
package com.symetor.wlpt.encrypt;

import com.symetor.wlpt.util.RequestManager;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 
 * Filename:    DESedeCoder.java 
 * Description: DESede对称加密算法实现
 *
 */
public class DESedeCoder {
	/**
	 * 缓存的DESede密钥
	 */
	public static byte[] key = null;
	/**
	 * 密钥算法
	 */
	public static final String KEY_ALGORITHM = "DESede";

	/**
	 * 加密/解密算法/工作模式/填充方式
	 */
	public static final String CIPHER_ALGORITHM = "DESede/ECB/PKCS5Padding";

	/**
	 * 转换密钥
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private static Key toKey(byte[] key) throws Exception {
		// 生成密钥
		DESedeKeySpec dks = new DESedeKeySpec(key);
		// DESedeKeySpec needs at least 24 bytes and uses only the first 24. A shorter array throws
		// InvalidKeyException before this line is reached.
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
	
		return keyFactory.generateSecret(dks);
	}
	
	
	/**
	 * 加密数据
	 * 
	 * @param data
	 *          待加密数据
	 * @param key
	 *          密钥
	 * @return byte[] 加密后的数据
	 */
	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
			Key k = toKey(key);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, k);
	
		return cipher.doFinal(data);
	}

	/**
	 * 解密数据
	 * 
	 * @param data
	 *          待解密数据
	 * @param key
	 *          密钥
	 * @return byte[] 解密后的数据
	 */
	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
			Key k = toKey(key);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, k);
	
		return cipher.doFinal(data);
	}

	/**
	 * 用DESede算法解密Base64编码的数据
	 *
	 * @param sResponse	加密数据
	 * @return 
	 * @throws Exception
	 */
	public static String decrypt(String sResponse) throws Exception {
		// The key is fetched once and then reused by every later call to either String method
		// through the shared static field. Setting key back to null forces a reload.
		if(key == null) {
			key = Base64.decodeBase64(RequestManager.getEncryptKey("1", null));
			// A missing key is an exception here, whereas encrypt(String) returns null in the same
			// case.
			if(key == null) throw new Exception("获取秘钥失败");
		}
		byte base64DecoderData[] = Base64.decodeBase64(sResponse);
		byte plainData[] = decrypt(base64DecoderData, key);
		// The input must be Base64 text. The plaintext bytes become a String in the platform
		// default charset, which must match the charset encrypt(String) used for getBytes.
		return new String(plainData);
	}

	/**
	 * 加密数据
	 * 
	 * @param sRequest
	 *          待加密数据
	 * @return
	 * @throws Exception
	 */
	public static String  encrypt(String sRequest) throws Exception {
		if(key == null) {
			key = Base64.decodeBase64(RequestManager.getEncryptKey("1", null));
			if(key == null) return null;
		}
		byte cihperData[] = encrypt(sRequest.getBytes(), key);
		byte base64EncodeData[] = Base64.encodeBase64(cihperData);
		return new String(base64EncodeData);
	}

	/**
	 * 生成密钥
	 * 
	 * @return byte[] 二进制密钥
	 */
	public static byte[] initKey() throws NoSuchAlgorithmException {
		// 生成密钥
		KeyGenerator kg = KeyGenerator.getInstance(KEY_ALGORITHM);
		// 168 bits is three 56-bit DES keys. getEncoded returns them as 24 bytes with parity bits,
		// which is the length toKey expects.
		kg.init(168);
		SecretKey sk = kg.generateKey();
		return sk.getEncoded();
	}
	
	public static void main(String[] args) throws Exception {
		// main names GB18030 explicitly, whereas the String methods use the platform default
		// charset.
		String sEncoding = "GB18030";
				
		String sTest = "示例单位:Sample Company";
		System.out.println("原文："+sTest);
		
		byte[] key = DESedeCoder.initKey();
		System.out.println("秘钥："+Base64.encodeBase64String(key));
		
		byte[] sEncryptData = DESedeCoder.encrypt(sTest.getBytes(sEncoding), key);
		System.out.println("密文："+Base64.encodeBase64String(sEncryptData));
		
		byte[] sDecryptData = DESedeCoder.decrypt(sEncryptData, key);
		String sPlainText = new String(sDecryptData,sEncoding);
		System.out.println("明文："+sPlainText);
		if(sPlainText.equals(sTest)) System.out.println("OK");
		else System.out.println("Error");
	}
}

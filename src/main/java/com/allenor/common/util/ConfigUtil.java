/*
 * Reads a config file as UTF-8 text, returning null when the path is not a regular file and
 * turning read failures into a RuntimeException.
 */
package com.allenor.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 配置文件读取. <BR />
 * 
 */
public class ConfigUtil {

	/**
	 * 
	 * loadJsonFile 读取dir下path文件的内容,文件不存在时返回null. <BR />
	 * 
	 */
	public static String loadJsonFile(String dir, String path) {
		// add joins with one slash whether or not path starts with one.
		Path file = Paths.get(PathUtil.add(dir, path));
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("读取不到配置文件" + file, e);
		}
	}
}

/*
 * Static helpers that write a string to a UTF-8 file, read one back as text, and delete a file
 * tree. The write and read report failure through their return value instead of throwing.
 */
package com.obrarel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * @ClassName: FileUtil
 * @Description: 文件读写
 */
public class FileUtil {

	/**
	 * 把字符串写入文件(覆盖), 自动创建父目录
	 */
	public static boolean cacheStringToFile(String content, String path) {
		if (path == null) {
			return false;
		}
		Writer writer = null;
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			// The missing parent is created first; if mkdirs fails, opening the stream throws and
			// the method returns false.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write(content == null ? "" : content);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 按行读取整个文件; 文件不存在时返回 null
	 */
	public static String readFileByLines(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			// Lines are rejoined with a single '\n' and no trailing one, so content "a\r\nb\n"
			// reads back as "a\nb". An existing empty file yields an empty string, not null.
			while ((line = reader.readLine()) != null) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 递归删除目录(或文件)
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir == null || !dir.exists()) {
			return false;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children go first because File.delete fails on a non-empty directory. Their
				// results are ignored, so any child left behind makes the final delete return
				// false.
				deleteDirectory(f);
			}
		}
		return dir.delete();
	}

}

package com.lanteza.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	public static String toValidFilename(String name)
	{
		// Each of \ / : * ? " < > | becomes an underscore. Null passes through as null.
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public static void versionFile(File file)
	{
		if (!file.exists())
			return;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Only a dot after the first character starts the extension, so ".cfg" stays whole.
		// "a.flv" moves to "a_0.flv", or "a_1.flv" if that exists.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int version = 0; ; version++)
		{
			File versioned = new File(file.getParentFile(), base + "_" + version + ext);
			if (!versioned.exists())
			{
				file.renameTo(versioned);
				return;
			}
		}
	}

	public static void copyFile2(File src, File dst) throws IOException
	{
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static boolean deleteDirectory(File dir)
	{
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// Contents go first because a directory must be empty to be removed. The result
				// reports only the top directory.
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		return dir.delete();
	}

	public static void traverseDirectory(File dir, IFileProcess processor)
	{
		// listFiles gives null for a non-directory or an unreadable one.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isDirectory())
				traverseDirectory(file, processor);
			else
				processor.onFile(file);
		}
	}
}

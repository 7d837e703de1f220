/*
 * Static helpers that read and write whole files, logging problems through slf4j and reporting
 * them as a false or null return rather than an exception. Every text write, including the
 * generated-output helpers, goes through writeToFile(String,String), which calls the
 * three-argument version with throwExceptions false. In that version, null contents mean the file
 * is deleted instead of written. The generated-output methods create any missing parent
 * directories before writing.
 */
package com.bratefen.commonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextFileUtils
{

	/**
	 * Platform line separator. loadTextFile appends it after every line, including the last, so
	 * "a\nb" on disk loads as "a"+ls+"b"+ls.
	 */
	public static final String ls = System.getProperty("line.separator");
	
	private static Logger logger = LoggerFactory.getLogger(TextFileUtils.class);

	public static boolean writeBinaryToFile(byte[] content, String pathfilename)
	{
		boolean success = false;

		File file = new File(pathfilename);
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			fos.write(content);
			success = true;
		}
		catch (FileNotFoundException e)
		{
			logger.warn("File: " + pathfilename + " not found:", e);
			success = false;
		}
		catch (IOException e)
		{
			logger.warn("Problem writing binary file: " + pathfilename + ":", e);
			success = false;
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					logger.warn("Problem closing binary file: " + pathfilename + ":" + e);
				}
			}
		}

		return success;
	}

	public static byte[] loadBinaryFile(String pathfilename)
	{
		File file = new File(pathfilename);
		// The buffer is sized from the file length at the time of this call, cast to int.
		int size = (int) file.length();
		byte contents[] = new byte[size];
		
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(file);
		
			int nread = 0;
			// A single read may return fewer bytes than requested, so reading repeats until the
			// buffer is full.
			while (nread < size) 
			{
			    int nbytes = in.read(contents, nread, size - nread);
			    nread += nbytes;
			}
		}
		catch (FileNotFoundException e)
		{
			logger.warn("File: " + pathfilename + " not found:", e);
			return null;
		}
		catch (IOException e)
		{
			logger.warn("Problem loading file: " + pathfilename + ":", e);
			try
			{
				in.close();
			}
			catch (IOException ce)
			{
				logger.warn("Problem closing binary file: " + pathfilename + ":" + ce);
			}
			return null;
		}

		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				logger.warn("Problem closing binary file: " + pathfilename + ":" + e);
			}
		}

		return contents;
	}
	
	public static String loadTextFile(String pathfilename)
	{
		return loadTextFile(pathfilename, false);
	}
	
	/**
	 * ignoreFailure suppresses only the warning for a failed read. The method still returns null,
	 * and close failures are still logged.
	 */
	public static String loadTextFile(String pathfilename, boolean ignoreFailure)
	{
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(pathfilename));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				stringBuilder.append(line);
				stringBuilder.append(ls);
			}

		}
		catch (IOException e)
		{
			if (!ignoreFailure)
			{
				logger.warn("Problem loading text file: " + pathfilename + ":", e);
			}
			return null;
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					logger.warn("Problem closing text file: " + pathfilename + ":", e);
				}
			}
		}

		return stringBuilder.toString();
	}

	public static void writeGeneratedOutputFile(String contents, String filename)
	{
		File filePath = new File(filename).getParentFile();
		// getParentFile returns null for a bare file name, so no directories are created in that
		// case.
		if (filePath != null)
		{
			filePath.mkdirs();
		}

		writeToFile(filename, contents);
	}
	
	public static boolean writeGeneratedOutputTextFileDetails(ArrayList<TextFileDetails> textFiles, String path)
	{
		File filePath = new File(path);
		filePath.mkdirs();

		Iterator<TextFileDetails> tfIt = textFiles.iterator();
		TextFileDetails textFile = null;
		String fullFilename = null;
		while (tfIt.hasNext())
		{
			textFile = tfIt.next();
			// The path is joined by plain concatenation, so it must end with a separator: "out/" +
			// "a/b.txt" gives "out/a/b.txt".
			fullFilename = path + textFile.getFilename();
			if (textFile.getFilename().contains("/") )
			{
				File subfolder = new File(fullFilename).getParentFile();
				subfolder.mkdirs();
			}
			// Stops at the first failed write. Files already written stay on disk.
			if (!writeToFile(fullFilename, textFile.getContent()))
			{
				return false;
			}
		}

		return true;
	}

	public static boolean writeToFile(String filename, String contents)
	{
		boolean success = false;
		
		try
		{
			// With throwExceptions false, the inner call reports failure by returning false. The
			// catch is reached only if it throws anyway, and then the process exits with status 9.
			success = writeToFile(filename, contents, false);
		}
		
		catch (FileNotFoundException e)
		{
			// this should never happen.
			logger.error("This may not happen. This is surely the end of the world. Exiting...");
			System.exit(9);
		}
		
		return success;
	}

	public static boolean writeToFile(String filename, String contents, boolean throwExceptions) throws FileNotFoundException
	{
		boolean success = true;
		
		// if contents are null, that means we wish to delete the file.
		if (contents == null)
		{
			logger.info("Deleting file: {}", filename);
			File file = new File(filename);
			// A missing file counts as already deleted and returns true. Otherwise the result of
			// File.delete is returned.
			if (file.exists())
			{
				return file.delete();
			}
			else
			{
				return true;
			}
		}
		
		PrintWriter out = null;
		try
		{
			// Opening creates the file or truncates an existing one. PrintWriter records later
			// write errors internally without throwing, so success reflects only whether the file
			// could be opened.
			out = new PrintWriter(filename);
			if (contents != null)
			{
				out.print(contents);
			}
		}

		catch (FileNotFoundException e)
		{
			// When throwExceptions is true, the caller handles the error, and no warning is
			// logged.
			if (throwExceptions)
			{
				throw e;
			}
			
			success = false;
			logger.warn("Problem writing file: {} to disk: ", filename, e);
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
		}

		return success;
	}	
}

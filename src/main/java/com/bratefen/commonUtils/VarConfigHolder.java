package com.bratefen.commonUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps name=value lines as parallel arrays in file order, comments included, so regenContents can
 * rewrite them.
 */
public class VarConfigHolder
{
	private String originalFilePath;
	public String[] configVariableNames;
	public String[] configVariableValues;
	private static Logger logger = LoggerFactory.getLogger(VarConfigHolder.class);
	
	public VarConfigHolder()
	{
		originalFilePath = null;
		
		configVariableNames = new String[0];
		configVariableValues = new String[0];
	}
	
	public VarConfigHolder(String filePath, String fileContents)
	{
		originalFilePath = filePath;

		populateConfigVariables(fileContents);
	}
	
	public VarConfigHolder(String filePath) throws FileNotFoundException
	{
		this(filePath, false);
	}
	
	/**
	 * With surviveMissingFile a missing file yields empty arrays. Other read errors are logged,
	 * and whatever was read is still parsed.
	 */
	public VarConfigHolder(String filePath, boolean surviveMissingFile) throws FileNotFoundException
	{
		originalFilePath = filePath;

		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader reader = null;
		
		try
		{
			reader = new BufferedReader(new FileReader(filePath));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				stringBuilder.append(line).append(TextFileUtils.ls);
			}
		}
		catch (FileNotFoundException fex)
		{		
			if (!surviveMissingFile)
			{
				/*
				 * Since we could not read a file that has the config we cannot continue.
				 * Rethrow the exception to upper levels and allow it to be handled.
				 * 
				 * Exit before populateConfigVariables is called
				 */
				throw fex;
			}
			
			logger.info("Failed to load " + filePath + ". File not found.");
		}		
		catch (IOException e)
		{
			logger.error("Exception thrown while loading {}. Details: ", filePath, e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					// If the file was missing, reader is null and nothing is closed.
					reader.close();
				}
				catch (IOException e)
				{
					logger.debug("Exception thrown while closing {}. Details: ", filePath, e);
				}
			}
		}
		populateConfigVariables(stringBuilder.toString());
	}
	
	private void populateConfigVariables(String fileContents)
	{
		// Splits on "\n" only; any "\r" stays at the end of the line's last part.
		String[] allLines = fileContents.split("\n");

		int goodLineCount = allLines.length;

		// first pass determines number of variables in the file
		for (int i = 0; i < allLines.length; i++)
		{
			// Only spaces count as blank. Both passes must use the same test, or the index
			// overruns the arrays.
			if (allLines[i].replaceAll(" ", "").length() == 0)
			{
				goodLineCount--;
			}
		}

		configVariableNames = new String[goodLineCount];
		configVariableValues = new String[goodLineCount];
		
		int goodLineIndex = -1;
		// second pass populates variables of file
		for (int i = 0; i < allLines.length; i++)
		{
			if (allLines[i].replaceAll(" ", "").length() == 0)
			{
				continue;
			}

			goodLineIndex++;
			// Trailing empty parts are dropped, so "a=" yields one part and value "". "a=b=c"
			// keeps name "a" with value "", and "a" alone gets null.
			String[] parts = allLines[i].split("=");
			if (parts[0].startsWith("#"))
			{
				// The whole comment line is stored as a name with a null value, so it keeps its
				// place.
				configVariableNames[goodLineIndex] = new String(allLines[i]);
				configVariableValues[goodLineIndex] = null;
			}
			else if (parts.length != 2)
			{
				// length is weird. different handling depending on why we have
				// != 2
				configVariableNames[goodLineIndex] = new String(parts[0]);

				if (allLines[i].contains("="))
				{
					configVariableValues[goodLineIndex] = "";
				}
				else
				{
					configVariableValues[goodLineIndex] = null;
				}
			}
			else
			{

				configVariableNames[goodLineIndex] = new String(parts[0]);
				configVariableValues[goodLineIndex] = new String(parts[1]);
			}
		}
	}
	
	/**
	 * 
	 * @param name Value to lookup in local name store
	 * @return local copy of value that is associated with the name if known. 
	 * null if name was not in store and/or value for name was not specified externally
	 */
	public String getValueByName(String name)
	{
		// First match wins; a comment matches only by its full text.
		for (int i = 0; i < configVariableNames.length; i++)
		{
			if (configVariableNames[i].equals(name))
			{
				return configVariableValues[i];
			}
		}
		
		return null;
	}
	
	public Hashtable<String,String> getValuesByNamePrefix(String varNamePrefix)
	{
	
		Hashtable<String,String> result = new Hashtable<String,String>();
		
		for (int i = 0; i < configVariableNames.length; i++)
		{
			// Hashtable rejects null values, so comments and bare names are left out; a later
			// duplicate name overwrites an earlier one.
			if (configVariableNames[i].startsWith(varNamePrefix) && configVariableValues[i] != null)
			{
				result.put(configVariableNames[i], configVariableValues[i]);
			}
		}
		
		return result;
	}	
	
	public String regenContents()
	{
		StringBuffer contentSB = new StringBuffer();
		
		for (int i = 0; i < configVariableNames.length; i++)
		{
			if (configVariableNames[i].length() > 0)
			{
				// Empty names are skipped. A null value is written as a bare "=", so comments and
				// names without "=" gain one.
				contentSB.append(configVariableNames[i] + (configVariableValues[i] == null ? "=" : "=" + configVariableValues[i])).append(TextFileUtils.ls);
			}
		}

		return contentSB.toString();		
	}

	public String getOriginalFilePath()
	{
		return originalFilePath;
	}
	
}

package galrovio.installer.panels;

import galrovio.helpers.config.CommentParser;
import galrovio.helpers.config.ConfigFileReader;
import galrovio.helpers.config.ConfigModifier;
import galrovio.helpers.config.IncludeParser;
import galrovio.helpers.config.LinkedListValueParser;
import galrovio.helpers.config.StringValueParser;
import galrovio.helpers.config.SystemPropertyConfigFileSeeker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PushbackInputStream;
import java.util.HashMap;

import javax.swing.JPanel;

/**
 * BaseConfigPanel is the base class of many of our configuration
 * panels.  It provides common support for parsing and modifying
 * our configuration files.
 */
public abstract class BaseConfigPanel
	extends JPanel
	implements IncludeParser.IncludeParserMaster
{

	/**
	 * Often, when we're saving info, what we're really doing is modifying
	 * config files via a common method call.  This is often based on prior
	 * parsing, which keeps track of various config options seen in
	 * the user's configuration file, including line positions.  However,
	 * it's possible that a key wasn't found atleast once, and we need
	 * to add it to the main user config file.  This method
	 * creates that position for us.  The objects created are temporary,
	 * so it isn't inefficient to recreate this each time.
	 * 
	 * @return A position in the user's config file for adding a new line.
	 */
	public static SystemPropertyConfigFileSeeker.Position createPrependPosition()
	{
		return new SystemPropertyConfigFileSeeker.Position(
			System.getProperty("user.home") +
			System.getProperty("file.separator") +
			"galrovio.conf",
			-3L,
			-1L,
			null);
	}

	/**
	 * Save one config option to disk, modifying the value.  This
	 * call is primarily a nice wrapper of the same static call, using
	 * a known set of positions.  You pass in the key of the position,
	 * and the new VALUE for that position... the rest gets handled for
	 * you.
	 * 
	 * @param key The key to save
	 * @param value The saved data
	 * @throws Exception Indicates a failure to write the config
	 */
	public void modifyConfig(String key, String value) throws Exception
	{
		modifyConfig(
			(SystemPropertyConfigFileSeeker.Position)positions.get(key),
			"config " + key + "=" + value);
	}

	/**
	 * Save one config option to disk, modifying the value.  This
	 * call is primarily a nice wrapper of the same static call, using
	 * a known set of positions.  You pass in the key of the position,
	 * and the new VALUE for that position... the rest gets handled for
	 * you.
	 * 
	 * @param key The key to save
	 * @param value The saved data
	 * @throws Exception Indicates a failure to write the config
	 */
	public void modifyConfig(String key, StringBuffer value)
		throws Exception
	{
		modifyConfig(
			(SystemPropertyConfigFileSeeker.Position)positions.get(key),
			"config " + key + "=" + value.toString());
	}

	/**
	 * Save one config option to disk, modifying the value.  For appends,
	 * pass in null for pos.  Otherwise, pass in a known position for
	 * an existing list or variable, and it will be replaced.  It is VERY
	 * important that modval is a totally complete line of data, including
	 * not only the variable value, but also "config" at the beginning, and
	 * any other variable sets.
	 *    
	 * @param pos Position indicating where to modify, or null if appending.
	 * @param modval Full text for the variable to append
	 * @throws Exception Indicates a failure to modify
	 */
	public static void modifyConfig(
		SystemPropertyConfigFileSeeker.Position pos,
		String modval)
		throws Exception
	{
		// Choose the appropriate position
		if (pos == null)
		{
			pos = createPrependPosition();
		}

		// Call the resolver
		ConfigModifier.modifyConfig(pos, modval);
	}

	/**
	 * Save one config option to disk, modifying the value.  For appends,
	 * pass in null for pos.  Otherwise, pass in a known position for
	 * an existing list or variable, and it will be replaced.  It is VERY
	 * important that modval is a totally complete line of data, including
	 * not only the variable value, but also "config" at the beginning, and
	 * any other variable sets.
	 *    
	 * @param pos Position indicating where to modify, or null if appending.
	 * @param modval Full text for the variable to append
	 * @throws Exception Indicates a failure to modify
	 */
	public static void modifyConfig(
		SystemPropertyConfigFileSeeker.Position pos,
		StringBuffer modval)
		throws Exception
	{
		// Choose the appropriate position
		if (pos == null)
		{
			pos = createPrependPosition();
		}

		// Call the resolver
		ConfigModifier.modifyConfig(pos, modval.toString());
	}

	/**
	 * Get the value for a property.  If property positions do not exist, the
	 * passed in default will be returned instead.
	 * 
	 * @param key Property to decode
	 * @param defaultValue Value returned if property was not found
	 * @param positions Locations where property values can be found.
	 * @return Value of the property
	 */
	public static Object getProperty(
		String key,
		Object defaultValue,
		HashMap positions)
	{
		// Get the property, if we can
		if (positions.get(key) != null)
		{
			// Return the found value
			return ((SystemPropertyConfigFileSeeker.Position)positions.get(key)).getValue();
		}
		else
		{
			// Return the default if we can't find the item
			return defaultValue;
		}
	}

	/**
	 * Get the value for a property.  If property positions do not exist, the
	 * passed in default will be returned instead.
	 * 
	 * @param key Property to decode
	 * @param defaultValue Value returned if property was not found
	 * @return Value of the property
	 */
	public Object getProperty(String key, Object defaultValue)
	{
		// Get the property, if we can
		if (positions.get(key) != null)
		{
			// Return the found value
			return ((SystemPropertyConfigFileSeeker.Position)positions.get(key)).getValue();
		}
		else
		{
			// Return the default if we can't find the item
			return defaultValue;
		}
	}

	/**
	 * Ask the panel to save it's associated properties.  Generally, the
	 * implementation of this method should call saveConfig only.  Other
	 * behavior should be placed in saveConfig, where any exceptions
	 * will be dealt with gracefully here.
	 * 
	 * @return True if the save succeeded, false otherwise
	 */
	public boolean save()
	{
		try
		{
			// Make save call
			saveConfig();
		}
		catch (Exception e)
		{
			// Write some debug output
			e.printStackTrace();

			// Reparse the config
			try
			{
				parseConfig();

			}
			catch (Exception e2)
			{
				// Write some debug output
				e2.printStackTrace();
			}

			// Indicate failure
			return false;
		}

		// Reparse the config
		try
		{
			parseConfig();

		}
		catch (Exception e2)
		{
			// Write some debug output
			e2.printStackTrace();

			// Indicate failure
			return false;
		}

		// Success
		return true;
	}

	/**
	 * This is where the actual save code should be placed.  Do not catch
	 * any exceptions here, because the parent code will automatically
	 * handle them.  However, if you wind up altering a config file, you
	 * should reparse the config file on your own within this method,
	 * and update the state for your panel prior to a possible exception
	 * being thrown.
	 * 
	 * @throws Exception If we have trouble reading or writing config
	 */
	protected abstract void saveConfig()
		throws Exception;

	/**
	 * Read in the given config file and store any parsed values
	 * into the positions table.
	 * 
	 * @param filename File to parse
	 */
	public void parseConfig(String filename)
	{
		parseConfig(filename, positions, this);
	}

	/**
	 * Read in the given config file and store any parsed values
	 * into the input table.
	 * 
	 * @param filename File to parse
	 * @param myPositions Create configuration in this table
	 * @param conffileMaster A master that will handle includes
	 */
	public static void parseConfig(
		String filename,
		HashMap myPositions,
		IncludeParser.IncludeParserMaster conffileMaster)
	{
		try
		{
			// Open the configuration file
			File cf = new File(filename);

			// Create file stream
			FileInputStream fis = new FileInputStream(cf);

			// Wrap file stream with pushback stream
			PushbackInputStream in = new PushbackInputStream(fis);

			// Create ConffileReader
			ConfigFileReader r = new ConfigFileReader();

			// Create listvalue parser
			LinkedListValueParser llvp = new LinkedListValueParser();

			// Create config file seeker
			SystemPropertyConfigFileSeeker scfs =
				new SystemPropertyConfigFileSeeker(myPositions);

			// Set up valuesetters for these parsers
			llvp.addValueParser(new StringValueParser());
			llvp.addValueParser(llvp);

			// Set up the valuesetters for the ConffileSeeker
			scfs.addValueParser(new StringValueParser());
			scfs.addValueParser(llvp);

			// Add our position finder
			r.addConfigFileParser(scfs, "config");

			// Load the IncludeParser
			r.addConfigFileParser(new IncludeParser(conffileMaster), "include");

			// Set up Comment parser in ConfigFileReaders
			r.addConfigFileParser(new CommentParser(), "#");
			r.addConfigFileParser(new CommentParser(), "//");
			r.addConfigFileParser(new CommentParser(), "startup:bean");

			// Parse the File
			try
			{
				r.parse(in, filename);
			}
			finally
			{
				// Close the file
				in.close();
				fis.close();
			}
		}
		catch (java.io.FileNotFoundException fnfe)
		{
			// If we already knew the file was from the user directory,
			// the user may have intentially deleted it.  So, let's not
			// notify in that case
			if (filename.equalsIgnoreCase(
				System.getProperty("user.home") +
				System.getProperty("file.separator") +
				"galrovio.conf"))
				return;

			System.err.println("filename=" + filename);
			fnfe.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println("filename=" + filename);
			e.printStackTrace();
		}
	}

	/** Positions of the config options parsed so far, by key */
	protected HashMap positions;

	/**
	 * Reset the positions table and parse the galrovio.conf file
	 * in the jaugment2dir directory.
	 */
	public void parseConfig()
	{
		// Create new instance of positions.
		positions = new HashMap();

		// Parse all the positions
		parseConfig(
			System.getProperty("jaugment2dir")
				+ System.getProperty("file.separator")
				+ "galrovio.conf");
	}

}

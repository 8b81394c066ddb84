package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.StringTokenizer;

/**
 * Installer step for one configuration file: an existing writable file is merged by process, a
 * missing one is replaced by the tmp copy. run logs errors instead of throwing them.
 */
public abstract class ProcessConfigFileHelper extends ProcessHelper {
    protected String installMode = "install";

    protected abstract String getConfigFilename();

    protected abstract String getConfigDir();

    protected abstract String getConfigSubDir();

    protected abstract void process(File configFile, File configTmpFile) throws Exception;

    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
        // If any prerequisite fails, we process nothing
        try {
            idata = AutomatedInstallData.getInstance();
            this.handler = handler;
            ok = true;

            // Get the install mode
            if (idata.getVariable("installMode") != null) {
                // installMode keeps "install" unless the variable is set.
                installMode = idata.getVariable("installMode");
            }

            String configFilename = null;
            String configTmpFilename = null;
            String configSubDir = null;
            boolean silent = false;
            boolean test = false;

            // Read the parameter from command line
            int argsLength = args.length;
            // "-f" and "-d" take the next argument and are ignored in last position; a repeated
            // flag overrides the earlier one.
            for (int i = 0; i < argsLength; i++) {
                // New filename
                if (args[i].equals("-f") && (i + 1 < argsLength)) {
                    configFilename = args[i + 1];
                }

                // Subdirectory of config folder
                if (args[i].equals("-d") && (i + 1 < argsLength)) {
                    configSubDir = args[i + 1];
                }

                // Silent installation
                if (args[i].equals("-s")) {
                    silent = true;
                }

                // Test mode
                if (args[i].equals("-t")) {
                    test = true;
                }
            }
            verbose = !silent;

            // Default filename
            if (configFilename == null) {
                configFilename = getConfigFilename();
            }

            // Subdirectory given?
            if (configSubDir == null) {
                configSubDir = getConfigSubDir();
            }

            // Both parameter are needed
            if (configFilename == null || configSubDir == null) {
                throw new IllegalArgumentException("The filename parameter is missing.");
            }

            // No tmp filename given
            if (configTmpFilename == null) {
                // Example: config file x.ini gets the tmp file tmp_x.ini in the same folder.
                configTmpFilename = getConfigTmpFilename(configFilename);
            }

            // Create the filenames
            File configDir = new File(getConfigDir(), configSubDir);
            File configFile = new File(configDir, configFilename);
            File configTmpFile = new File(configDir, configTmpFilename);

            // No need to create the files
            boolean withTmpFile = configTmpFile.exists();
            boolean keepTmpFile = false;

            // Let us begin with a blank line
            log("");

            // Start configuration?
            log(60, "+" + repeat('-', 120), new Object[0]);
            log("|   Configuration of ./%2$s/%1$s", new Object[] { configFilename, configSubDir.replace('\\', '/') });
            log(60, "+" + repeat('-', 120), new Object[0]);

            // Only if the config file exists and we can write to it, the setup will process
            if (configFile.exists() && configFile.canWrite()) {
                // Three cases follow: a writable config file is merged by process, a read-only one
                // is only reported, a missing one is replaced by the tmp file. Exceptions from
                // process are logged and the run goes on to the tmp cleanup.
                try {
                    if (withTmpFile) {
                        log("... %1$s of a previous installation found", new Object[] { configFilename });
                    }
                    process(configFile, configTmpFile);
                    log("... done");
                } catch (Exception e) {
                    log("... error occurred:");
                    log(e);
                    log("... configuration failed");
                    if (withTmpFile) {
                        keepTmpFile = true;
                        log("... please look at %1$s for new configuration entries", new Object[] { configTmpFile.getAbsolutePath() });
                    }
                }

            } else if (configFile.exists()) {
                // Following can occur, if the file exists but is write protected
                if (withTmpFile) {
                    log("... %1$s of a previous installation found", new Object[] { configFilename });
                } else {
                    log("... %1$s found", new Object[] { configFilename });
                }
                log("... but it has no write permissions");
                log("... configuration failed");
                if (withTmpFile) {
                    keepTmpFile = true;
                    log("... please look at %1$s for new configuration entries", new Object[] { configTmpFile.getAbsolutePath() });
                }

            } else if (configTmpFile.canWrite()) {
                // If the config file doesn't exist AND we can write the tmp file
                // Look, if we have to use the tmp file as new config file.
                if (installMode.equals("update")) {
                    // Update mode, so there was no previous installation
                    log("... %1$s of a previous installation not found", new Object[] { configFilename });
                    log("... a default %1$s will be used", new Object[] { configFilename });
                }

                // Use the tmp file as new configuration file
                if (!rename(configTmpFile, configFile)) {
                    log("... configuration failed");
                    // This exception lands in the outer catch, so the tmp file is then not
                    // deleted.
                    throw new Exception(String.format("%1$s couldn't renamed to %2$s", configTmpFile.getAbsolutePath(), configFile.getAbsolutePath()));
                }
                log("... done");
            }

            // Remove the tmp file
            if (!test && !keepTmpFile && configTmpFile.canWrite()) {
                // canWrite is false for a file that no longer exists, so after rename moved or
                // deleted the tmp file nothing happens here. Test mode (-t) keeps the tmp file;
                // the result of delete is ignored.
                configTmpFile.delete();
            }

        } catch (Exception e) {
            // Any exception is logged instead of thrown, and run still returns ok.
            log(e);
        }

        return ok;
    }

    protected String getConfigTmpFilename(String configFilename) {
        return "tmp_" + configFilename;
    }

    /**
     * Files ending in .sh or .cmd, in any case, are moved as a whole. All others are rewritten
     * line by line, which turns every line ending into newline and terminates the last line; then
     * the source is deleted.
     */
    private boolean rename(File src, File dest) {
        String srcName = src.getName().toLowerCase();
        boolean ret = true;
        try {
            if (srcName.endsWith(".sh") || srcName.endsWith(".cmd")) {
                // Scripts are renamed directly
                ret = src.renameTo(dest);
            } else {
                // Other files are copied: read the file and write it to the destination.
                BufferedReader in = new BufferedReader(new FileReader(src));
                StringWriter writer = new StringWriter();
                String line = "";
                try {
                while ((line = in.readLine()) != null) {
                    writer.append(line + newline);
                }
                } finally {
                    in.close();
                }

                // Write the content to the destination file
                BufferedWriter out = new BufferedWriter(new FileWriter(dest));
                out.write(writer.toString());
                out.close();

                // Remove the tmp file
                src.delete();

                // Whether deleting the source succeeded is not checked.
                ret = true;
            }
        } catch (Exception e) {
            log(e);
            // Any I/O failure reports false, and the caller then throws.
            ret = false;
        }
        return ret;
    }

    /**
     * Swaps quotes (") and apostrophes (') in the trimmed string.
     * 
     * @param value The string to convert.
     * @return The converted string.
     */

    protected String normalizeValue(String value) {
        // With the delimiter flag set, each apostrophe comes back as a token of its own.
        StringTokenizer tokenizer = new StringTokenizer(value.trim(), "'", true);
        String result = "";
        String token = "";

        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            // Example: the value 'a "b"' becomes "a 'b'"; leading and trailing blanks are dropped
            // first.
            result += (token.equals("'")) ? "\"" : token.replace('"', '\'');
        }
        return result;
    }

    /**
     * Changes the value parameter, if the key contains password or the val contains
     * a -password option. The method returnes the (probably changed) val for logging.
     * 
     * @param key The key for processing
     * @param val The value for processing
     * @return val changed, if the key contains password or the val contains a -password option
     */
    protected String maskPasswordForLog(String key, String val) {
        // The key test is case-sensitive and masks the whole value; otherwise only the first
        // -password= option inside the value is masked.
        if (key.indexOf("password") > -1) {
            val = "***";
        } else if (val.indexOf("-password") > -1) {
            // Example: -user=a -password=secret -x becomes -user=a -password=*** -x, keeping the
            // blanks after the value.
            val = val.replaceFirst("-password=[^\\p{Blank}]*([\\p{Blank}]*|')", "-password=***$1");
        }
        return val;
    }

    /**
     * Removes comments from the content of a reader and preserves the quotes inside this
     * content.
     * 
     * @param in The input reader
     * @param lineCommentChars optional given characters, that starts a comment to the end of the line.
     * @return The string without comments.
     * @throws IOException A I/O-Error occurred
     */
    protected String removeComments(BufferedReader in, char... lineCommentChars) throws IOException {
        // Read the content of the reader into a string
        StringWriter writer = new StringWriter();
        StringWriter cleanWriter = new StringWriter();
        String line = "";

        while ((line = in.readLine()) != null) {
            // Backslashes not followed by a quote are doubled because StreamTokenizer resolves
            // escapes inside quoted strings; a backslash before a quote stays an escape for that
            // quote.
            writer.append(line.replaceAll("\\\\(?!['\"])", "\\\\\\\\") + newline);
        }
        in.close();

        // Use a tokenizer to parse the contents
        StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(writer.toString()));
        tokenizer.resetSyntax();
        // The parser recognizes C and C++ style comments
        tokenizer.slashStarComments(true);
        tokenizer.slashSlashComments(true);
        tokenizer.eolIsSignificant(false);
        tokenizer.whitespaceChars(0, 8);
        tokenizer.whitespaceChars(10, 31);
        // Tab and every character from space upward are word characters, so a line's text, spaces
        // included, arrives as one word token and its layout is kept.
        tokenizer.wordChars(9, 9);
        tokenizer.wordChars(32, 255);
        // With the slash comment options on, a single '/' outside quotes is returned as an
        // ordinary character and kept.
        tokenizer.ordinaryChar('/');

        // Recognize line comment (/*...*/ and //...$ is shown above)
        if (lineCommentChars != null) {
            for (char c : lineCommentChars) {
                tokenizer.commentChar(c);
            }
        }

        // Parse strings "..." and '...'
        tokenizer.quoteChar('"');
        tokenizer.quoteChar('\'');
        int ttype = 0;
        int lastline = -1;
        String current = "";

        // Tokens are grouped by line number and concatenated; a line is written only when a token
        // from a later line arrives. Every line read above ends with newline, so the EOF token
        // carries a higher line number and flushes the last line. Lines holding only comments or
        // nothing yield no token and are dropped.
        while (ttype != StreamTokenizer.TT_EOF) {
            ttype = tokenizer.nextToken();
            String sval = "";
            switch (ttype) {
                // Words and numbers
                case StreamTokenizer.TT_WORD:
                    // Word tokens keep backslashes as read, so the doubling done while reading is
                    // undone here: C:\\dir becomes C:\dir again.
                    sval = tokenizer.sval.replaceAll("\\\\\\\\", "\\\\");
                    break;

                case StreamTokenizer.TT_NUMBER:
                    sval = tokenizer.nval + "";
                    break;

                case '/':
                    sval = "/";
                    break;

                case '"':
                    // sval holds the string without its quotes and with escapes resolved, so the
                    // quotes are put back and an embedded quote of the same kind is escaped again.
                    sval = "\"" + tokenizer.sval.replaceAll("\"", "\\\\\"") + "\"";
                    break;

                case '\'':
                    sval = "'" + tokenizer.sval.replaceAll("'", "\\\\'") + "'";
                    break;

                default:
                    break;
            }

            int lineno = tokenizer.lineno();
            if (lineno == lastline) {
                current += sval;
            } else {
                if (lastline != -1)
                    cleanWriter.append(current + newline);
                current = sval;
            }
            lastline = lineno;

        }

        return cleanWriter.toString();
    }
}

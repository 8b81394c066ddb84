package com.jalsavex.izpack.process;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.jalsavex.izpack.util.XmlInfo;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public abstract class ProcessHelper {
    public AutomatedInstallData idata = null;
    protected AbstractUIProcessHandler handler = null;
    protected String newline = System.getProperty("line.separator"); 
    protected boolean verbose = true;
    protected long timeout = 30; //30s
    protected long cntProgress = 0;
    protected boolean ok = true;

    /**
     * The process panel log of the jobs. IzPack 4.3.5 keeps its worker's log private, so the jobs
     * open their own in the log folder when the install result is created.
     */
    protected static PrintWriter logfile = null;
    protected static File processPanelLogFile = null;

    private static final Map<String, Integer> C3P0WITHPOOL;
    static {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        aMap.put("minPoolSize", 5);
        aMap.put("maxPoolSize", 10);
        aMap.put("acquireIncrement", 1);
        aMap.put("maxIdleTime", 60 * 60 * 4);          // 4 h
                                                       // maxConnectionAge   must be greater than or equal to maxIdleTime
        aMap.put("maxConnectionAge", 60 * 60 * 4);     // 4 h
        aMap.put("initialPoolSize", 5);
        aMap.put("idleConnectionTestPeriod", 60 * 30); // idleConnectionTestPeriod
        aMap.put("maxStatements", 0);
        aMap.put("maxStatementsPerConnection", 0);
        aMap.put("statementCacheNumDeferredCloseThreads", 1);
        aMap.put("numHelperThreads", 3);
        aMap.put("acquireRetryAttempts", 1);
        aMap.put("checkoutTimeout", 0);                // 0 = never time out
        C3P0WITHPOOL = aMap;
    }

    private static final Map<String, Integer> C3P0WITHOUTPOOL = new HashMap<String, Integer>();
    static {
        C3P0WITHOUTPOOL.put("minPoolSize", 1);
        C3P0WITHOUTPOOL.put("maxPoolSize", 1);
        C3P0WITHOUTPOOL.put("initialPoolSize", 1);
        C3P0WITHOUTPOOL.put("acquireIncrement", 1);
        C3P0WITHOUTPOOL.put("maxIdleTime", 60 * 60 * 4);       // 4 h
        C3P0WITHOUTPOOL.put("maxConnectionAge", 60 * 60 * 4);  // 4 h
        C3P0WITHOUTPOOL.put("idleConnectionTestPeriod", 60 * 270);  
        C3P0WITHOUTPOOL.put("acquireRetryAttempts", 1);
        C3P0WITHOUTPOOL.put("checkoutTimeout", 0);
     }

    private static final Map<String, Integer> C3P0WITHSMALLPOOL;
    static {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
         aMap.put("minPoolSize", 1);
        aMap.put("maxPoolSize", 3);
        aMap.put("initialPoolSize", 1);
        aMap.put("acquireIncrement", 1);
        
        aMap.put("maxIdleTime", 60 * 60 * 4);   // 4 h

                                                // maxConnectionAge   must be greater than or equal to maxIdleTime
        aMap.put("maxConnectionAge", 60 * 60 * 4);     // 4 h
        aMap.put("idleConnectionTestPeriod", 60 * 270);  
         aMap.put("acquireRetryAttempts", 1);
        aMap.put("checkoutTimeout", 0);
        
        C3P0WITHSMALLPOOL = aMap;
    }

    abstract public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception;

    protected class ProcessResult {
        public String stdout = "";
        public String stderr = "";
        public int exitValue = 0;
        
        public ProcessResult() {
            super();
        }
        
        public ProcessResult(String stdout, String stderr, int exitValue) {
            this.stdout = stdout == null ? "" : stdout;
            this.stderr = stderr == null ? "" : stderr;
            this.exitValue = exitValue;
        }
        
        @Override 
        public String toString() {
            return String.format("exit:[%d]%nstdout:%s%nstderr:%s", exitValue, stdout, stderr);
        }
    }
    
    protected boolean isSelectedPack(String packId) {
        for (Pack pack : this.idata.selectedPacks) {
            if (pack.id.equals(packId)) {
                return true;
            }
        }
        return false;
    }
    
    protected String repeat(char c, int i) {
        String str = "";
        for(int j = 0; j < i; j++) {
            str += c;
        }
        return str;
    }
    
    protected void log(String msg, Object... args) { 
        log(-1, msg, args);
    }
    
    protected void log(int maxConsoleLength, String msg, Object... args) {
        String message = msg;
        if (verbose) {
            if (msg != null) {
                try {
                    msg = String.format(msg, args);
                } catch (Exception e) {
                    msg = message;
                }
                if (logfile != null) {
                    logfile.println(msg);
                }
                if (handler != null) {
                    handler.logOutput(msg, false);
                }
                if (maxConsoleLength > -1) {
                    msg = msg.substring(0, Math.min(maxConsoleLength, msg.length()));
                }
                System.out.println(msg);
            }
        } else {
            logOnlyToLogFile(msg, args);
        }
    }

    protected void logOnlyToLogFile(String msg, Object... args) {
        String message = msg;
        if (msg != null) {
            try {
                msg = String.format(msg, args);
            } catch (Exception e) {
                msg = message;
            }
            if (logfile != null) {
                logfile.println(msg);
            }
        }
    }
    
    protected void log(Exception e) {
        updateInstallResult();
        String err = e.getMessage() != null ? e.toString() : "unknown error";
        this.idata.setVariable("installError", err);
        if (logfile != null) {
            StringWriter sw = null;
            PrintWriter pw = null;
            try {
                sw = new StringWriter();
                pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                logfile.println(sw.toString());
            } catch (Exception e1) {
                logfile.println(err);
            } finally {
                try {
                    if (pw != null) {
                        pw.close();  
                    }
                    if (sw != null) {
                        sw.close();
                    }
                } catch (IOException e1) {} 
            }
        }
        if (handler != null) {
            handler.logOutput(err, true);
        }
        System.out.println(e.getMessage());
    }
    
    protected void logProgress() {
        cntProgress++;
        if (cntProgress % 60 == 0) {
            if (handler != null) {
                handler.logOutput("*", false);
            }
            System.out.println('*');
        } else {
            if (handler != null) {
                handler.logOutput("*", false);
            }
            System.out.print('*');
        }
    }
    
    protected int[] copyDir(File srcDir, File targetDir, boolean force, boolean verbose, int progressGap) throws Exception {
        return copyDir(srcDir, targetDir, force, verbose, 1, progressGap);
    }
    
    protected int[] copyDir(File srcDir, File targetDir, boolean force, boolean verbose, int cnt, int progressGap) throws Exception {
        int[] cntFiles = {0,0};
        //[files overwritten, files checked]
        mkdir(targetDir);
        for(File srcFile : srcDir.listFiles()) {
            if (!verbose) {
                if (cnt % progressGap == 0) {
                    logProgress();
                }
            }
            File targetFile = new File(targetDir, srcFile.getName());
            if (srcFile.isDirectory()) {
                int[] newCntFiles = copyDir(srcFile, targetFile, force, verbose, cnt, progressGap);
                cntFiles[0] += newCntFiles[0];
                cntFiles[1] += newCntFiles[1];
            } else {
                if (!force && targetFile.exists()) {
                    if(targetFile.lastModified() < srcFile.lastModified()) {
                        SOSFile.copyFile(srcFile, targetFile);
                        cntFiles[0]++;
                        cntFiles[1]++;
                        cnt++;
                        if (verbose) {
                            log("%1$s copied to %2$s", srcFile.getAbsolutePath(), targetFile.getAbsolutePath());
                        }
                    } else {
                        cntFiles[1]++;
                    }
                } else {
                    SOSFile.copyFile(srcFile, targetFile);
                    cntFiles[0]++;
                    cntFiles[1]++;
                    cnt++;
                    if (verbose) {
                        log("%1$s copied to %2$s", srcFile.getAbsolutePath(), targetFile.getAbsolutePath());
                    }
                }
            }
        }
        return cntFiles;
    }

    protected void mkdir(File dir) throws IOException, SecurityException {
        if (dir.exists() && dir.isFile()) {
            throw new IOException(String.format("The target directory %1$s is already a file", dir.getAbsolutePath()));
        } else if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new SecurityException(String.format("Permission denied to create the directory %1$s", dir.getAbsolutePath()));
            }
        }
        if (!dir.canWrite()) {
            if (!dir.setWritable(true)) {
                throw new SecurityException(String.format("Permission denied to set the directory %1$s writable", dir.getAbsolutePath()));
            } 
        }
    }
    
    protected ProcessResult exec(String... command) throws InterruptedException, IOException, RuntimeException {
        return exec(timeout, null, command);
    }
    
    protected ProcessResult exec(Map<String,String> environment, String... command) throws InterruptedException, IOException, RuntimeException {
        return exec(timeout, environment, command);
    }
    
    protected ProcessResult exec(long timeout, String... command) throws InterruptedException, IOException, RuntimeException {
        return exec(timeout, null, command);
    }
    
    protected ProcessResult exec(long timeout, Map<String,String> environment, String... command) throws InterruptedException, IOException, RuntimeException {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        boolean finished = false;
        int exitValue = 0;
        ProcessBuilder pb = new ProcessBuilder();
        Process p = null;
        pb.command(command);
        if(environment != null) {
            pb.environment().putAll(environment);
        }
        String strCommand = "";
        for (String c : command) {
            strCommand += c + " ";
        }
        
        try {
           
            p = pb.start();
            
            InputStream out = p.getInputStream();
            InputStream err = p.getErrorStream();
            Thread.sleep(100);
            long tstamp = System.currentTimeMillis();
            while(!finished) {
                if (timeout > 0 && (timeout * 1000) < (System.currentTimeMillis() - tstamp)){
                    throw new RuntimeException("Timeout reached ("+timeout+"s) for process: "+strCommand);
                }
                try {
                    while(out.available() > 0) {
                        stdout.write(out.read());
                    }
                    while(err.available() > 0) {
                        stderr.write(err.read());
                    }
                    exitValue = p.exitValue();
                    while(out.available() > 0) {
                        stdout.write(out.read());
                    }
                    while(err.available() > 0) {
                        stderr.write(err.read());
                    }
                    finished = true;
                } catch(IllegalThreadStateException se) {
                    Thread.sleep(300);
                }
            }
        } catch(IllegalArgumentException ae) {
            throw new IllegalArgumentException(String.format("Illegal command: %1$s", strCommand));
        } catch (RuntimeException re) {
            throw re;
        } catch (InterruptedException ie) {
            throw ie;
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        
        return new ProcessResult(stdout.toString(), stderr.toString(), exitValue);
    }
    
    protected enum Quoting {
        NOQUOTES, WINDOWS, UNIX
    }
    
    protected String encodeInstallPath(String def) {
        String encodedInstallPath = def;
        String installPath = this.idata.getInstallPath();
        // change the windows path seperator to linux seperator
        installPath = installPath.replace('\\','/');
        try {
            String encoded = URLEncoder.encode(installPath, "UTF-8");
            encoded = encoded.replaceAll("%2F", "/");
            encoded = encoded.replaceAll("\\+", " ");
            // fix windows path C%3A -> C:
            encoded = encoded.replaceFirst("^([a-zA-Z])%3A", "$1:");
            if(!encoded.equals(installPath)) {
                encodedInstallPath = encoded;
            }
        } catch (UnsupportedEncodingException e) {}
        return encodedInstallPath;
    }
    
    protected String encodeInstallPath() {
        return encodeInstallPath("${SCHEDULER_HOME}");
    }
    
    protected LinkedHashMap<String, String> parseOptions(String str) throws IOException {
        if (str == null) {
            str = "";
        }
        // expect everything backsplash delimited, but windows can handle backsplahes as a folder delimiter: 
        str = str.trim().replaceAll("\\\\(?![\"])", "\\\\\\\\");
        // replace blanks, but expect no blank in the option value
        str = str.replaceAll("\\p{Blank}", " ");
        StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(str));
        tokenizer.resetSyntax();
        tokenizer.wordChars('!', '\u00ff');
        tokenizer.whitespaceChars('\u0000', '\u0020');
        tokenizer.quoteChar('"');
        tokenizer.slashStarComments(false);
        tokenizer.slashSlashComments(false);
        int ttype = 0;
        String key = "";
        String val = "";
        String sval = "";
        LinkedHashMap<String, String> args = new LinkedHashMap<String, String>();
        Pattern p = Pattern.compile("^(-[^=]+)(.*)$");
        Matcher m = null;
        while(ttype != StreamTokenizer.TT_EOF) {
            ttype = tokenizer.nextToken();
            switch (ttype) {
                case StreamTokenizer.TT_NUMBER:
                    sval = tokenizer.nval + "";
                    m = p.matcher(sval);
                    if(m.find()) {
                        key = m.group(1);
                        val = m.group(2);
                        if (key.equals("-env") && val.matches("^=[^=]+=.*$")) { 
                            key = key + val.replaceFirst("^=([^=]+)=.*$", "$1");
                        }
                        args.put(key, val);
                        // keep the key if only "=" follows, the value comes as a quoted token
                        if (val.length() != 1) {
                            key = "";
                        }
                    }
                    break;
                case StreamTokenizer.TT_WORD:
                    sval = tokenizer.sval.replaceAll("\\\\\\\\", "\\\\");
                    m = p.matcher(sval);
                    if(m.find()) {
                        key = m.group(1);
                        val = m.group(2);
                        if (key.equals("-env") && val.matches("^=[^=]+=.*$")) {
                            key = key + val.replaceFirst("^=([^=]+)=.*$", "$1");
                        }
                        args.put(key, val);
                        if (val.length() != 1) {
                            key = "";
                        }
                    }
                    break;
                case '"':
                    sval = tokenizer.sval.replaceAll("\"", "\\\\\"");
                    if(key.length() > 0) {
                        if (! key.equals("-exe")) {
                            sval = "=" + sval;
                        }
                        if (key.equals("-env") && sval.matches("^=[^=]+=.*$")) {
                            args.remove(key); 
                            key = key + sval.replaceFirst("^=([^=]+)=.*$", "$1");
                        }
                        args.put(key, sval);
                    } else {
                        m = p.matcher(sval);
                        if(m.find()) {
                            key = m.group(1);
                            val = m.group(2);
                            if (key.equals("-env") && val.matches("^=[^=]+=.*$")) {
                                key = key + val.replaceFirst("^=([^=]+)=.*$", "$1");
                            }
                            args.put(key, val);
                        }
                    }
                    key = "";
                    break;
            }
        }
        return args;
    }
    
    protected String writeOptions(Map<String, String> options) {
        return writeOptions(options, Quoting.NOQUOTES);
    }
    protected String writeOptions(Map<String, String> options, Quoting quot) {
        StringBuilder sb = new StringBuilder();
        String val = "";
        boolean optionHasValue = true;
        for (String key : options.keySet()) {
            if (key == null) {
                continue;
            }
            val = options.get(key);
            if (val == null) {
                val = "";
            }
            optionHasValue = val.length() > 0 && val.startsWith("=");
            if (key.startsWith("-env")) {
                key = "-env";
            }
            if (optionHasValue && quot == Quoting.UNIX) {
                sb.append("\\\"" + key + "=" + val.substring(1) + "\\\" ");
            } else if (optionHasValue && ((val.indexOf(' ') > -1) || quot == Quoting.WINDOWS)) {
                sb.append(key + "=\"" + val.substring(1) + "\" ");
            } else {
                sb.append(key + val + " ");
            }
        }
        return sb.toString();
    }
    /**
     * get the relative path of a target to a base which are both provided as absolut path.
     * <pre>
     *          c:/path1/path2 (base) -> c:/path1/path3/filename.ext (target)
     *          create => ../path3/filename.ext 
     * </pre>                 
     * @param base - denotes the directory location from which to create the relative path.
     * @param target - the location to which the relative path should be created.
     * @param separatorChar - the expected separator character
     * @return the generated relative path.
     */
    public String getRelativePath(String base, String target, char separatorChar) {
        return getRelativePath(base, target).replace(File.separatorChar, separatorChar);
    }

    /**
     * get the relative path of a target to a base which are both provided as absolut path.
     * <pre>
     *          c:/path1/path2 -> c:/path1/path3 
     *          create => ../path3 
     *          c:/path1/path3 -> c:/path1/path3/filename.ext 
     *          create => filename.ext 
     * </pre>
     *                  
     * @param base
     *            -denotes the directory location from which to create the relative path.
     * @param target
     *            -the location to which the relative path should be created.
     * @return the generated relative path.
     */
    public String getRelativePath(String base, String target) {
        String normalizeBase = base.replace('\\', '/').replaceFirst("/$", "");
        String normalizeTarget = target.replace('\\', '/').replaceFirst("/$", "");
        String relative = normalizeTarget;
        String[] sBase = normalizeBase.split("/");
        String[] sTarget = normalizeTarget.split("/");
        StringBuffer common = new StringBuffer();
        int commonIndex = 0;
        while (commonIndex < sTarget.length && commonIndex < sBase.length && sTarget[commonIndex].equals(sBase[commonIndex])) {
            common.append(sTarget[commonIndex] + "/");
            commonIndex++;
        }
        if (commonIndex != 0) {
            StringBuffer sbRelative = new StringBuffer();
            boolean baseIsFile = true;
            File baseResource = new File(normalizeBase);
            if (baseResource.exists()) {
                baseIsFile = baseResource.isFile();
            } else if (base.replace('\\', '/').endsWith("/")) {
                baseIsFile = false;
            }
            if (sBase.length != commonIndex) {
                int numDirsUp = baseIsFile ? sBase.length - commonIndex - 1 : sBase.length - commonIndex;
                for (int i = 0; i < numDirsUp; i++) {
                    sbRelative.append("../");
                }
            }
            sbRelative.append(relative.substring(Math.min(common.length(), relative.length())));
            relative = sbRelative.toString();
        }
        relative = relative.replace('/', File.separatorChar);
        return relative;
    }

    // Deletes a folder including its subdirectories, optionally keeping the root folder itself
    public static void deleteFolder(File folder, boolean retainRootFolder) throws IOException {
        deleteFolder(folder.toPath(), retainRootFolder);
    }

    public static void deleteFolder(File folder) throws IOException {
        deleteFolder(folder, false);
    }
    
    public static void deleteFolder(Path folder, boolean retainRootFolder) throws IOException {
        if (Files.exists(folder)) {
            Files.walk(folder).sorted(Comparator.reverseOrder()).forEach(entry -> {
                try {
                    if (!retainRootFolder || !folder.equals(entry)) {
                        Files.delete(entry);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(String.format("%1$s could not be removed: %2$s", entry.toString(), e.toString()), e);
                }
            });
        }
    }
    
    public static void deleteFolder(Path folder) throws IOException {
        deleteFolder(folder, false);
    }
    
    public static UserPrincipal getWindowsAccount(String account) throws IOException {
        try {
            if (account == null) {
                account = "";
            }
            account = account.trim();
            if (account.length() == 0 || account.endsWith("\\")) {
                return null;
            }
            UserPrincipalLookupService upls = FileSystems.getDefault().getUserPrincipalLookupService();
            UserPrincipal principal = null;
            if (account.startsWith(".\\") || account.startsWith("\\")) {
                account = account.replaceFirst("^\\.?\\\\(.*)$", "$1");
                principal = upls.lookupPrincipalByName(account);
                if (principal.getName().endsWith("\\")) {
                    String principalDomain = principal.getName().replaceFirst("^([^\\\\]*)\\\\.*$", "$1");
                    principal = upls.lookupPrincipalByName(principalDomain + "\\" + account);
                }
            } else {
                principal = upls.lookupPrincipalByName(account);
            }
            return principal;
        } catch (IOException e) {
            throw new IOException(String.format("Invalid account '%1$s'", account));
        }
    }
    
    public boolean addC3p0(XmlInfo hibernateDom, String prefix, boolean isJocInstall) throws XPathExpressionException {
        if ("reporting.".equals(prefix)) {
            if (isJocInstall) {
                return addC3p0(hibernateDom, C3P0WITHPOOL);
            } else {
                return addC3p0(hibernateDom, C3P0WITHSMALLPOOL);
            }
        } else {
            return addC3p0(hibernateDom, C3P0WITHOUTPOOL);
        }
    }

    private boolean addC3p0(XmlInfo hibernateDom, Map<String, Integer> c3p0Settings) throws XPathExpressionException {
        boolean nothingToDo = true;
        boolean withTextNode = true;
        for (Map.Entry<String, Integer> entry : c3p0Settings.entrySet()) {
            Boolean b = hibernateDom.addC3p0Element(entry.getKey(), entry.getValue(), withTextNode);
            if (b != null) {
                nothingToDo = false;
                if (b) {
                    withTextNode = false;
                    log("property hibernate.c3p0.%1$s = %2$s added", entry.getKey(), entry.getValue());
                } else {
                    log("property hibernate.c3p0.%1$s = %2$s changed", entry.getKey(), entry.getValue());
                }
            }
        }
        return nothingToDo;
    }
    
    public void writeXML(File target, Document domDocument) throws Exception {
        try {
            Source source = new DOMSource(domDocument);
            StringWriter writer = new StringWriter();
            Result result = new StreamResult(writer);
            Transformer tformer = TransformerFactory.newInstance().newTransformer();
            tformer.setOutputProperty(OutputKeys.INDENT, "yes");
            tformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "1");
            tformer.setOutputProperty(OutputKeys.METHOD, "xml");
            tformer.setOutputProperty(OutputKeys.ENCODING, domDocument.getXmlEncoding());
            tformer.transform(source, result);
            writer.close();
            String xml = writer.toString();
            xml = xml.replaceAll("\r?\n", newline);
            String encoding = domDocument.getXmlEncoding() == null ? "UTF-8" : domDocument.getXmlEncoding();
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), encoding))) {
                out.write(xml);
            }
        } catch (Exception e) {
            throw e;
        }
    }
    
    protected void createInstallResult() {
        if (logfile == null) {
            try {
                String version = this.idata.getVariable("APP_VER") == null ? "undef" : "V" + this.idata.getVariable("APP_VER");
                String stamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
                Path logDir = Files.createDirectories(Paths.get(this.idata.getVariable("LOGDIR_PATH")));
                processPanelLogFile = File.createTempFile("Install_" + version.replace(' ', '_') + "_" + stamp + "_", ".log", logDir.toFile());
                logfile = new PrintWriter(new java.io.FileOutputStream(processPanelLogFile), true);
            } catch (IOException e) {
                System.out.println(e.toString());
            }
        }
        if (processPanelLogFile != null) {
            this.idata.setVariable("logFile", processPanelLogFile.getName());
            updateInstallResult(0, true);
        }
    }
    
    protected void updateInstallResult() {
        updateInstallResult(1);
    }
    
    protected void updateInstallResult(int returnCode) {
        updateInstallResult(returnCode, false);
    }
    
    protected void updateInstallResult(int returnCode, boolean force) {
        try {
            Path installResultFile = Paths.get(this.idata.getVariable("LOGDIR_PATH"), "install_result.log");
            if (!force) {
                force = Files.exists(installResultFile) && returnCode > 0;
            }
            if (!force) {
                force = !Files.exists(installResultFile);
            }
            if (force) {
                List<String> installLogLines = new ArrayList<String>();
                installLogLines.add("return_code = " + returnCode);
                installLogLines.add("install_log = " + processPanelLogFile.getName());
                Files.write(Paths.get(this.idata.getVariable("LOGDIR_PATH"), "install_result.log"), installLogLines);
            }
        } catch (IOException e) {}
    }
}

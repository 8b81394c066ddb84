/*
 * Stand-in for the private hash library com.briviza.ops.hashpack (not to be had): loads a folder's
 * hash list (<base>.lst), checks each listed file and saves the report as <base>-report.xml.
 */
package com.briviza.ops.hashpack.api.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import com.briviza.ops.hashpack.hashcodes.IHashCodes;
import com.briviza.ops.hashpack.report.IReport;

public class VerifyImpl
{
    public IHashCodes loadHashCodes(File directory, String baseName) throws IOException
    {
        Map<String, String> codes = new TreeMap<>();
        for (String line : Files.readAllLines(new File(directory, baseName + ".lst").toPath(), StandardCharsets.UTF_8))
        {
            int split = line.indexOf("  ");
            if (split > 0)
            {
                codes.put(line.substring(split + 2), line.substring(0, split));
            }
        }
        return () -> codes;
    }

    public IReport verify(IHashCodes hashCodes, File directory) throws IOException
    {
        Map<String, String> results = new TreeMap<>();
        for (Map.Entry<String, String> entry : hashCodes.getHashCodes().entrySet())
        {
            File file = new File(directory, entry.getKey());
            results.put(entry.getKey(), !file.isFile() ? "missing" : HashImpl.hash(file).equals(entry.getValue()) ? "ok" : "modified");
        }
        return new IReport()
        {
            public boolean isSuccessfull()
            {
                return !results.containsValue("missing") && !results.containsValue("modified");
            }

            public Map<String, String> getResults()
            {
                return results;
            }
        };
    }

    public void saveReport(IReport report, File directory, String baseName) throws IOException
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report successful=\"" + report.isSuccessfull() + "\">\n");
        report.getResults().forEach((path, status) -> xml.append("  <file path=\"").append(path.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
                .append("\" status=\"").append(status).append("\"/>\n"));
        Files.write(new File(directory, baseName + "-report.xml").toPath(), xml.append("</report>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Stand-in for the private hash library com.briviza.ops.hashpack (not to be had): the result of
 * verifying a folder against its hash list, path -> "ok", "modified" or "missing".
 */
package com.briviza.ops.hashpack.report;

import java.util.Map;

public interface IReport
{
    boolean isSuccessfull();

    Map<String, String> getResults();
}

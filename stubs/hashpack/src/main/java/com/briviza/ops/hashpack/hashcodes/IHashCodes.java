/*
 * Stand-in for the private hash library com.briviza.ops.hashpack (not to be had): the hash list
 * of a folder's files, path relative to the folder -> SHA-256 (hex).
 */
package com.briviza.ops.hashpack.hashcodes;

import java.util.Map;

public interface IHashCodes
{
    Map<String, String> getHashCodes();
}

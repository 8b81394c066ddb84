package com.st.updaterManager;

/**
 * Result codes of the download engine (ServerAccessManage), which gives them as plain numbers
 * (10: download done).
 */
public interface EngineConstants {
}

package com.branevel;

/** The settings a session or a versioned store is handled under. */
interface ConfigManager {
}

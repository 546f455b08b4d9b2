/*
 * Exposes shared preferences alongside the context contract.
 */
package com.branevel;

import com.branevel.core.storage.ISharedPreferences;
import com.branevel.core.util.IContext;

interface AppConfig extends IContext {

    ISharedPreferences getPreferences();
}

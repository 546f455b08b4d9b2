/*
 * Module details: package, app id, start and end times, plus map form.
 */
package com.branevel;

interface ModuleDescriptor extends MapProvider<String, Object> {
    String getPackage();

    String getAppId();

    long getStartTime();

    long getEndTime();
}

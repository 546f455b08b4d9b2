/*
 * Serializable item that reports a timestamp and whether it is valid.
 */
package com.branevel.core.io;

import java.io.Serializable;

public interface IRestrictedFolderItem extends Serializable {
    long getItemTimestamp();

    boolean isValid();
}

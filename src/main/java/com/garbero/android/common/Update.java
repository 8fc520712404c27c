/*
 * Groups a version, update link and changelog, each null until assigned.
 */
package com.garbero.android.common;

import com.garbero.android.variant.Version;

public class Update {

    Version current_version = null;
    String update_link = null;
    String changelog = null;
}

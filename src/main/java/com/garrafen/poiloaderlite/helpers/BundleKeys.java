/*
 * Defines four shared string constants, each holding the camel-case form of its own name, for
 * database-upgrade, message, progress and finished values.
 */
package com.garrafen.poiloaderlite.helpers;

public class BundleKeys {
	
	public static final String ON_DB_UPGRADE = "onDBUpgrade";
	public static final String DB_UPGRADE_MESSAGE = "dbUpgradeMessage";
	public static final String PROGRESS_INCREMENT = "progressIncrement";
	public static final String DB_UPGRADE_FINISHED = "dbUpgradeFinished";

}

/*
 * Numeric error codes for database repository failures, raised with category "CPTMSDB" and grouped
 * by tens: availability and configuration loading below 20, collision at 20, SQL, table and script
 * errors in the 30s, update errors in the 40s, and read, write and constraint failures from 50.
 */
package com.velrelin.capturems.base.data.db;

import com.velrelin.capturems.base.ErrorCodes;

public interface DBErrorCodes extends ErrorCodes
{
	String CATEGORY = "CPTMSDB";

	int DATABASE_NOT_AVAILABLE = 1;
	int DATABASE_NOT_INITIALIZED = 2;
	int RESOURCE_LOAD_ERROR = 3;
	int DBTYPE_DETECTION_ERROR = 4;
	int SQLMAPCFG_LOAD_ERROR = 10;
	int SQLMAPCFG_INIT_ERROR = 11;

	int INSTANCE_COLLISION = 20;

	int SQL_ERROR = 30;
	int TABLE_CREATION_ERROR = 31;
	int TABLE_DROP_ERROR = 32;
	int TABLE_CREATE_ERROR = 33;
	int FILE_READ_ERROR = 34;
	int FILE_NOT_FOUND_ERROR = 35;
	int SCRIPT_NOT_FOUND = 37;

	int TABLE_UPDATE_ERROR = 40;
	int WRONG_TARGET_VERSION = 43;

	int SQL_READ_ERROR = 50;
	int SQL_WRITE_ERROR = 51;

	int CONSTRAINT_VIOLATION_ERROR = 52;

}

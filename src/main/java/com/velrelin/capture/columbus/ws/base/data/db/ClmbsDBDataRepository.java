/*
 * Abstract database repository base that always hands the superclass the same fixed service
 * identifier, optionally with a further id.
 */
package com.velrelin.capture.columbus.ws.base.data.db;

import com.velrelin.capturems.base.data.db.AbstractDBDataRepository;
import com.velrelin.capturems.base.utility.log.PrefixLogger;

import javax.sql.DataSource;

public abstract class ClmbsDBDataRepository extends AbstractDBDataRepository {

    public static final String SERVICE_ID = "alm";
	/**
	 * Initialized after the superclass constructor returns, so getLogger runs on an already
	 * constructed parent.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	PrefixLogger log = getLogger();

	public ClmbsDBDataRepository(DataSource dataSource) {
		super(SERVICE_ID, dataSource);
	}

    /**
     * The given id is passed alongside the fixed service identifier, never in its place.
     */
    public ClmbsDBDataRepository(String id, DataSource dataSource) {
        super(SERVICE_ID, id, dataSource);
    }
}

package com.velrelin.capture.columbus.ws.base.data.db;

import com.velrelin.capturems.base.data.db.AbstractDBDataRepository;
import com.velrelin.capturems.base.utility.log.PrefixLogger;

import javax.sql.DataSource;

public abstract class ClmbsDBDataRepository extends AbstractDBDataRepository {

    public static final String SERVICE_ID = "alm";
    private static final boolean String = false;
	@SuppressWarnings("SpellCheckingInspection")
	PrefixLogger log = getLogger();

	public ClmbsDBDataRepository(DataSource accessor) {
		super(SERVICE_ID, accessor);
	}

    public ClmbsDBDataRepository(String classificationSchemeQuery, DataSource accessor) {
        super(SERVICE_ID, classificationSchemeQuery, accessor);
    }
}

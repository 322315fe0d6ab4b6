/*
 * Reads projects from a database through MyBatis by supplying the settings
 * AbstractDBDataRepository asks for: the SQL configuration file, the mapper resource path and
 * table version 1. Each getProject call opens its own session, gets the CoreRepositoryDAO mapper
 * from it and closes the session afterwards.
 */
package com.velrelin.capture.columbus.ws.repo;

import com.velrelin.capture.columbus.ws.model.ProjectData;
import com.velrelin.capturems.base.data.DataRepositoryException;
import com.velrelin.capturems.base.data.db.AbstractDBDataRepository;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBCoreRepository extends AbstractDBDataRepository implements CoreRepository {

    private static final Logger log = LogManager.getLogger(DBCoreRepository.class);

    public DBCoreRepository(String prefix, DataSource dataSource) {
        super("alm", dataSource);
    }

    /**
     * Unlike the two-argument constructor, this one also calls init right away.
     */
    public DBCoreRepository(DataSource dataSource) {
        super("alm", dataSource);
        init(null);
    }

    @Override
    protected boolean checkIfInitialized() {
        return true;
    }

    @Override
    public String getDatabaseTablePrefix() {
        return null;
    }

    @Override
    protected String getSqlConfigurationFile() {
        return "learnsetrepository_config.xml";
    }

    @Override
    protected String getSqlResourcePath() {
        return "mybatis/learnset";
    }

    @Override
    protected int getTableVersion() {
        return 1;
    }

    @Override
    protected void registerInstance() {
        log.info("invoking registerInstance");
        // Hands the base class the same table version that getTableVersion reports, so both stay
        // at 1.
        super.registerInstance( getTableVersion());
    }


    protected String getSimpleClassname() {
        String classname = this.getClass().getSimpleName();
        if (classname.length() > 32) {
            classname = classname.substring(0, 31);
        }
        return classname;
    }

    @Override
    public ProjectData getProject(String id) throws DataRepositoryException {
        // Opens a new session for each call, and closing it in finally releases the session even
        // when the mapper query throws.
        SqlSession sqlSession = openSession();
        try {
            return sqlSession.getMapper(CoreRepositoryDAO.class).getProject(id);
        } finally {
            sqlSession.close();
        }
    }

}

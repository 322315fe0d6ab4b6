package com.velrelin.capturems.base.data.db;

import com.velrelin.capturems.base.data.DataRepository;
import com.velrelin.capturems.base.data.DataRepositoryException;
import com.velrelin.capturems.base.data.TransactionSupport;
import com.velrelin.capturems.base.utility.log.PrefixLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.logging.log4j.LogManager;

/**
 * Abstract DataRepository mit eingebauter Fehlerbehandlung für den Verlust der Connection.
 */
public abstract class AbstractDBDataRepository implements DataRepository, TransactionSupport {


    static {
        // Runs once per class load, before any SqlSessionFactory can be built here, so MyBatis
        // logs through Log4j2.
        LogFactory.useLog4J2Logging();
    }

    /**
     * SQLSTATE class 08 codes for connection errors, including the communication-link code 08S01,
     * and 23000 for integrity constraint violations. Only exact matches count, not other codes of
     * the same class.
     */
    private final Set<String> CONNECTION_LOSS_STATES = new HashSet<>(Arrays.asList("08001", "08003", "08004", "08S01"));
    private final Set<String> CONSTRAINT_VIOLATION_STATES = new HashSet<>(Arrays.asList("23000"));

    /** Bezeichner im SQL-Mapping zur Ermittlung einer Liste von Tabellen mit gegebenem Namen */
    protected static final String EXISTS_TABLE_STATEMENT_ID = "common.existsTable";

    /**
     * Static, and therefore shared by every repository instance. A transaction started on one
     * repository is also returned by openSession() of every other repository on the same thread.
     */
    private static ThreadLocal<SqlSession> threadSession = new ThreadLocal<SqlSession>();

    /** Schlüssel für das Registrieren/Auslesen von Datenbank-Skripten. */
    public enum ScriptKey {
        CREATE,
        DELETE,
        UPDATE
    }

    /** Indikator für die verschiedenen Fehlersituationen. */
    private enum ExceptionType {
        CONNECTION_LOST,
        CONSTRAINT_VIOLATION,
        OTHER
    }

    private String serviceId = "core";

    /** Identifikation der Instanz im Aufbewahrungs-Verzeichnis */
    private String id;

    /** Datenquelle, aus der eine Connection geholt wird. */
    private DataSource dataSource;

    /** MyBatis Session Factory (Thread-safe). */
    private SqlSessionFactory sessionFactory;

    /** Repository, in dem die Instanz registriert ist. */
    protected DBDataRepositoryRegistry dataRepositoryRegistry;

    /** Flag, ob die Datenbank für das Repository verfügbar ist. */
    protected boolean databaseAvailable = false;

    /** Zeitpunkt, an dem die Verbindung zur Datenbank verloren wurde. */
    private long databaseLostAt = 0;

    /** Flag, ob das Repository erfolgreich initialisiert wurde; null bedeutet, dass der Status noch nicht ermittelt wurde. */
    private Boolean initialized = null;

    private Properties initProperties;

    /** Logger für Meldungen. DÜRFEN NUR ÜBER getLogger() VERWENDET WERDEN! */
    private PrefixLogger genericLogger;

    /**
     * Erzeugt ein neues Objekt.
     * @param   serviceId   Bezeichner des Dienstes, dem das Repository angehört
     * @param   dataSource  data source
     */
    protected AbstractDBDataRepository(String serviceId, DataSource dataSource) {
        this.serviceId = serviceId;
        this.id = UUID.randomUUID().toString();
        this.dataSource = dataSource;
    }

    /**
     * Erzeugt ein neues Objekt.
     * @param   serviceId   Bezeichner des Dienstes, dem das Repository angehört
     * @param   id          identifier; generates new if null
     * @param   dataSource  data source
     */
    protected AbstractDBDataRepository(String serviceId, String id, DataSource dataSource) {
        this.serviceId = serviceId;
        this.id = (id != null ? id : UUID.randomUUID().toString());
        this.dataSource = dataSource;
    }

    /**
     * Analysiert das MyBatis Exception Objekt und stellt fest, ob es für einen Verbindungsverlust
     * oder eine Verletzung von Constraints steht. Wirft das Objekt nicht die erwartete Exception,
     * wird OTHER zurückgegeben.
     */
    protected ExceptionType analyzeSQLException(PersistenceException e) {
        // Only the direct cause is inspected; an SQLException nested deeper yields OTHER.
        if (e.getCause() instanceof SQLException)
            return analyzeSQLException((SQLException) e.getCause());
        else
            return ExceptionType.OTHER;
    }

    /**
     * Analysiert das Exception Objekt und stellt fest, ob es für einen Verbindungsverlust
     * oder eine Verletzung von Constraints steht.
     */
    protected ExceptionType analyzeSQLException(SQLException e) {
        String sqlState = e.getSQLState();
        if (sqlState != null) {
            if (CONNECTION_LOSS_STATES.contains(sqlState)) {
                getLogger().error("lost connection to database");
                markDatabaseUnavailable();
                return ExceptionType.CONNECTION_LOST;
            } else if (CONSTRAINT_VIOLATION_STATES.contains(sqlState))
                return ExceptionType.CONSTRAINT_VIOLATION;
        }

        //Eine nicht weiter spezifizierte SQLException mit dieser Meldung steht ebenfalls
        //für eine geschlossene Verbindung.
        if (e.getClass().equals(SQLException.class) && "Already closed.".equals(e.getMessage())) {
            return ExceptionType.CONNECTION_LOST;
        }

        return ExceptionType.OTHER;
    }

    /**
     * Stellt fest, ob das Repository in diesem oder in einem anderen Prozess bereits initialisiert wurde.
     * @return  <code>true</code>, wenn das Repository bereits initialisiert wurde, sonst <code>false</code>
     */
    protected abstract boolean checkIfInitialized();

    @Override
    public void commitTransaction() {
        if (threadSession.get() != null) {
            SqlSession session = threadSession.get();
            SqlSessionInvocationHandler handler = (SqlSessionInvocationHandler) Proxy.getInvocationHandler(session);
            // The flag must be cleared before commit and close; otherwise the proxy would swallow
            // both calls and the transaction would stay open on the connection.
            handler.setKeepTransactionsOpen(false);
            try {
                session.commit();
            } finally {
                // Runs even when commit fails, so the thread slot is freed and the next
                // startTransaction opens a fresh session.
                session.close();
                threadSession.set(null);
            }
        }
    }

    /**
     * Richtet die SQL Tabellen im Zielsystem ein und registriert die Instanz.
     * @throws  DataRepositoryException     wenn die Tabellen nicht eingerichtet werden konnten
     */
    public void createTables() {
        // Set before registration and script execution so that isInitialized() reports true during
        // them. This also keeps a lazy init() from overwriting the flag from checkIfInitialized().
        setInitialized(true);
        registerInstance();

        // Both scripts are read before the try block. A missing or unreadable script therefore
        // propagates directly, without the delete run and without resetting the flag.
        String script = getScript(ScriptKey.CREATE);
        String deleteScript = getScript(ScriptKey.DELETE); // delete the tables in case of a failure

        DBScriptRunner runner = new DBScriptRunner();

        try {
            if(script == null) {
                throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.FILE_NOT_FOUND_ERROR,
                        getDatabaseScriptName(ScriptKey.CREATE));
            }
            runner.execute(dataSource, script,true);

        } catch (DataRepositoryException e) {
            getLogger().error("Error after execution of the createScript", e);
            try {
                if(deleteScript != null) {
                    runner.execute(dataSource, deleteScript, false);
                }
            } catch (DataRepositoryException deleteScriptException) {
                // do NOT throw, because the original database error is much more important..
            }
            // Reset so that isAvailable() reports false after a failed create.
            setInitialized(false);

            throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.TABLE_CREATE_ERROR, e);
        }
    }

    /**
     * Löscht die SQL Tabellen im Zielsystem und löscht die Instanz aus der Datenbankbasierenden Registry
     * @throws  DataRepositoryException     wenn Tabellen nicht gelöscht werden konnten
     */
    public void deleteTables() {
        String script = getScript(ScriptKey.DELETE);
        // Unregistered before the script runs, so the registry entry is gone even if dropping the
        // tables fails.
        unregisterInstance();

        DBScriptRunner runner = new DBScriptRunner();

        try {
            if (script == null) {
                throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.FILE_NOT_FOUND_ERROR,
                        getDatabaseScriptName(ScriptKey.DELETE));
            }
            runner.execute(dataSource, script, false);

            // Löscht Instanz des Ordners des DataRepositoryRegistry aus der Registry Tabelle in der DB
            unregisterInstance();

            //Setzt den Flag das die Instanz nicht existiert, somit kann man erneut createTables() ausführen.
            setInitialized(false);
        } catch (DataRepositoryException e) {
            System.err.println(e.toString());
            getLogger().error("Error after execution of the deleteScript", e);
            // Cleared on failure too, so createTables() can still be called afterwards.
            setInitialized(false);
            throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.TABLE_DROP_ERROR, e);
        }
    }

    /**
     * Ermittelt ein eindeutiges Präfix für die Tabellennamen aus dem gegebenen Namen.
     * Sind bereits Repositories mit dem gleichen Präfix registriert, wird eine andere, nicht verwendete Kombination aus dem
     * Namen und einem Zusatz zurückgegeben.
     * @param   name    Name des Repositories
     * @return  Präfix für Tabellennamen
     * @throws  DataRepositoryException bei Problemen mit der Datenbank
     */
    protected String determineTableNamePrefix(String name) throws DataRepositoryException {
        if (!isDatabaseAvailable()) { //die Ermittlung macht nur Sinn, wenn die Datenbank zur Verfügung steht
            return null;
        }

        //ermittle nach einer Instanz des selben Repository Datentyps
        List<DBDataRepositoryRegistration> repositoryList = getDataRepositoryRegistry().findByType(getSimpleClassname());

        //ermittelt alle bislang vergebene repository prefixes die für dieses Repository stehen
        Set<String> repositoryPrefixSet = new HashSet<>();
        // Only registrations of the same type are compared, so the prefix is unique only among
        // those. An entry for this id wins, and its stored prefix is returned as it is, possibly
        // null.
        for (DBDataRepositoryRegistration registration: repositoryList) {
            if(registration.getDataRepositoryId().equals(getId())) {
                // has already an prefix, take it
                return registration.getTableNamePrefix();
            } else {
                repositoryPrefixSet.add(registration.getTableNamePrefix());
            }
        }

        //kein vorhandener gefunden, neues Prefix erstellen wir aus name
        StringBuilder repositoryPrefix = new StringBuilder();
        char letter = '!';
        for(int i = 0; (i < name.length() && i < 7); i++) {
            letter = name.charAt(i);
            if(!Character.isLetterOrDigit(letter)) { //Sonderzeichen werden durch '_' ersetzt
                repositoryPrefix.append('_');
            } else {
                repositoryPrefix.append(Character.toUpperCase(letter));
            }
        }
        // Example: the name "my-repo.x" uses only its first seven characters "my-repo" and becomes
        // "MY_REPO". An empty name gives "".
        String basePrefix = repositoryPrefix.toString();
        repositoryPrefix = new StringBuilder(basePrefix);
        //ermittle solange noch nicht benutzte Prefix mit Counter
        int prefixCounter = 2; //fang mit 2 an
        // The suffix is the counter in hex, starting at 2. With "MY_REPO" taken, the base is cut
        // to six characters, giving "MY_REP2" up to "MY_REPf". Counter 16 gives "10", and the base
        // is cut again to "MY_RE", giving "MY_RE10". Each cut is kept for later rounds, so results
        // never exceed seven characters.
        while (repositoryPrefixSet.contains(repositoryPrefix.toString())) {
            String suffix = Integer.toHexString(prefixCounter);
            if (basePrefix.length() + suffix.length() > 7) {
                basePrefix = basePrefix.substring(0, Math.min(basePrefix.length(), 7 - suffix.length())); //abschneiden wenn er gesamt zu lang wird (max. 7 Zeichen)
            }
            repositoryPrefix = new StringBuilder(basePrefix);
            repositoryPrefix.append(suffix);
            prefixCounter++;
        }

        return repositoryPrefix.toString();
    }

    /**
     * Beendet eine etwaige Transaktion stillschweigend.
     * @param   session session
     */
    protected void endTransactionSilently(SqlSession session) {
        // On a proxy opened with keepTransactionsOpen, this rollback is swallowed by the handler
        // and has no effect.
        if (session != null) {
            try {
                session.rollback();
            } catch (Exception e) {
                //fange alle Exceptions beim Beenden der Transaktion ab (Falls Verbindung nicht mehr möglich ist)
            }
        }
    }

    /**
     * Stellt fest, ob noch eine weitere Instanz existiert.
     * @return  true, wenn es gefunden wurde, sonst false
     */
    protected boolean existsOtherInstance() throws DataRepositoryException {
        if(getId() == null) {
            throw new IllegalStateException("Can't test if other instance exists without own id");
        }
        //ermittle nach einer Instanz der selben Klasse
        List<DBDataRepositoryRegistration> list = getDataRepositoryRegistry().findByType(getSimpleClassname());

        // Only the first registration of this type is inspected. With several entries, the result
        // depends on the order in which the registry returns them.
        if(list.size() > 0) {
            //es wurde mindestens ein DataRepository gefunden. Wir schauen auf die Id
            DBDataRepositoryRegistration registration = list.get(0);
            if(registration.getDataRepositoryId().equals(getId())) {
                return false; //entspricht unserer Id, somit ist es nicht belegt
            } else
                return true; //ist nicht unsere Id, somit ist es belegt
        }
        else  {
            return false; //kein DataRepository in Registry gefunden -> frei
        }
    }

    /**
     * Stellt fest, ob eine Tabelle mit gegebenem Namen existiert.
     * @param   tablename   tablename
     * @return  true when the table exists in database, false otherwise
     */
    protected boolean existsTable(String tablename) {
        try {
            // Uses the factory directly, not openSession(), so there is no availability check,
            // retry or thread transaction. Any failure, including a missing factory before init,
            // is logged at info and reported as false, the same as a missing table.
            SqlSession session = sessionFactory.openSession();
            try {
                Object obj = session.selectOne(EXISTS_TABLE_STATEMENT_ID, tablename);
                // An Integer is read as a count of matching tables; any other non-null row counts
                // as found.
                if(obj instanceof Integer) {
                    return (((Integer) obj).intValue() > 0);
                } else
                    return (obj != null);
            } finally {
                session.close();
            }
        } catch (Exception e) {
            getLogger().info("existTable " + tablename + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Ermittelt ein Repository mit gegebenem Namen aus dem Registry und gibt dessen Id zurück.
     * @param   repositoryName    Name des Repositories
     * @return  die Id des Repositories oder null, wenn nicht gefunden wurde
     */
    protected String findIdByName(String repositoryName) {
        DBDataRepositoryRegistration registration = getDataRepositoryRegistry().findByName(getSimpleClassname(), repositoryName);
        if (registration != null) {
            return registration.getDataRepositoryId();
        }
        return null;
    }

    /**
     * Ermittelt den Pfad und den Namen der SQL-Skript-Datei.
     * @param   key     key des Skripts
     * @return  string or null, if no script required
     */
    private String getDatabaseScriptName(ScriptKey key) {
        InputStream inputStream = null;
        String databaseType = DatabaseTypeDetector.detectDatabaseType(dataSource);

        assert(getSqlResourcePath() != null);
        String resourcePath = this.getSqlResourcePath().trim();

        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        if (!resourcePath.endsWith("/")) {
            resourcePath = resourcePath + "/";
        }
        // Example: "com/x/sql" becomes "/com/x/sql/<type>/", with <type> being the detected
        // database type in lower case. The leading slash makes getResourceAsStream resolve from
        // the classpath root instead of this class's package.
        resourcePath = resourcePath + databaseType.toLowerCase() + "/";

        // CREATE and DELETE always yield a path, so getScript either returns their content or
        // throws SCRIPT_NOT_FOUND. Only UPDATE can end as null.
        switch (key) {
            case CREATE:
                resourcePath = resourcePath + "create.sql";
                break;
            case DELETE:
                resourcePath = resourcePath + "delete.sql";
                break;
            case UPDATE:
                resourcePath = resourcePath + "update_";
                break;
            default:
                break;
        }

        PrefixLogger logger = getLogger();

        // based on the Dateinameskonvention on the update scripts is very important!
        // example: 005 update from version 005 to version 006 -> 005_006.sql
        if (key.equals(ScriptKey.UPDATE)) {
            //Hat der Service eine neue Tabellenversion entwickelt?
            logger.debug("getDatabaseScriptName() current class table version=" + getTableVersion());
            NumberFormat formatter = NumberFormat.getIntegerInstance();
            // Versions are written with at least three digits, e.g. 5 becomes "005". The integer
            // instance uses the default locale and its grouping, so names assume versions below
            // 1000.
            formatter.setMinimumIntegerDigits(3);

            //Ermittle die derzeitige Tabellenversion in der Datenbank
            int databaseTableVersion = getDbTableVersion();
            logger.debug("getDatabaseScriptName() current database table version=" +
                    databaseTableVersion);

            int classTableVersion = getTableVersion();
            // The loop only leaves through a return. The source version stays fixed at the
            // database version and only the target is lowered, so 003_004.sql is the last name
            // tried before null.
            while (classTableVersion > databaseTableVersion) {
                // Ermittle ein Update Skript von der  DB Version  zur derzeit Jar Tabellenversion
                String filePrefixNewVersion = formatter.format(classTableVersion);// = 006 in example above
                String filePrefixOldVersion = formatter.format(databaseTableVersion); // 005 in the example
                String updateScriptPath = resourcePath +
                        filePrefixOldVersion +
                        "_" + filePrefixNewVersion +
                        ".sql";

                //öffnet einen Stream auf das Skript
                inputStream = AbstractDBDataRepository.class.getResourceAsStream(updateScriptPath);

                //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                //versuche das Inputstream zu laden
                if (inputStream != null) {
                    try {
                        // The stream is only used to test that the file exists. It is closed at
                        // once, and the content is loaded later by getScript.
                        inputStream.close(); //beendet den Stream, da er nun bekannt ist
                    } catch (IOException e) {
                        //nichts tun
                    }
                    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                    //Es wurde ein Inputstream auf eine Datei gefunden. Prima, dann den Pfad rausgeben
                    logger.debug("getDatabaseScriptName() a good file was found for update! ->" +
                            updateScriptPath);
                    return updateScriptPath;
                } else {
                    if (classTableVersion - 1 > databaseTableVersion) {
                        // try to find an update script to a lower target version
                        // e.g. current version is 6, database 3: try 3_6, 3_5, 3_4
                        logger.debug("getDatabaseScriptName() no script found for " +
                                "update from >" + databaseTableVersion + "< to >" + classTableVersion + "<");
                        logger.debug("getDatabaseScriptName() go for another loop...");
                        classTableVersion--;
                    } else {
                        logger.debug(
                                "getDatabaseScriptName() returns null, because no appropriate script could be found for update!");
                        return null; //Es wurde keine Datei gefunden, daher "null" rausgeben
                    }
                }
            }
            logger.debug("getDatabaseScriptName() didn't looked for any update script at all. ");
            logger.debug("getDatabaseScriptName() Maybe classTableVersion and databaseTableVersion are the same!");
            // Reached only when the class version does not exceed the database version, because
            // the loop itself leaves only through a return.
            return null;

        } else {
            //gibt den Pfad zum Skript zurück
            return resourcePath;
        }
    }

    /**
     * Return the database prefixName used in the sql-scripts of this service.
     * @return unique prefix for each service
     */
    public abstract String getDatabaseTablePrefix();

    /**
     * Liefert den Registry, in dem die Instanz registriert ist.
     * Im Gegensatz zum Feld dataRepositoryRegistry wird hier der Registry auch ermittelt, wenn er bislang nicht gesetzt war.
     * @return  data repository registry
     * @throws  DataRepositoryException         wenn ein Fehler in der Datenbank erzeugt wurde
     */
    protected DBDataRepositoryRegistry getDataRepositoryRegistry() throws DataRepositoryException {
        // Created lazily, with the SqlSessionFactory once it exists and otherwise from the data
        // source. The first instance is kept, so a registry created before initSqlSessionFactory
        // stays based on the data source.
        if (dataRepositoryRegistry == null) {
            dataRepositoryRegistry = ((sessionFactory != null) ?
                    new DBDataRepositoryRegistry(serviceId, sessionFactory) :
                    new DBDataRepositoryRegistry(serviceId, dataSource) );
        }
        return dataRepositoryRegistry;
    }

    /**
     * Liefert die Datenquelle.
     * @return  data source
     */
    public DataSource getDataSource() {
        return this.dataSource;
    }

    /**
     * Liefert die Version des DataRepositories, die in der Datenbank vermerkt ist.
     * <p>
     * Diese Version wird benötigt um festzustellen, ob ein Update für die Tabelle notwendig ist.
     *</p>
     * <p>
     * Wurde nicht gefunden, dann wird -1 zurück gegeben.
     *</p>
     */
    protected int getDbTableVersion() {
        DBDataRepositoryRegistration registration = getDataRepositoryRegistry().findById(getId());
        // -1 when this id has no registration.
        return (registration != null ? registration.getVersion() : -1);
    }

    /**
     * Liefert die Identifikation des Repositories.
     * @return  id
     */
    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Liefert die lokale Zeit des SQL Servers.
     * @return  local time
     */
    public java.util.Date getLocalTime() {
        SqlSession session = openSession();
        try {
            return getLocalTime(session);
        } finally {
            // Inside a thread transaction, openSession() returned the shared session. The proxy
            // swallows this close(), so the transaction stays open.
            session.close();
        }
     }

    /**
     * Liefert die lokale Zeit mit gegebener Session.
     * @return  local time
     */

    protected java.util.Date getLocalTime(SqlSession session) {
        // A null timestamp from the statement ends in a NullPointerException.
        java.sql.Timestamp ts = session.selectOne("common.getDatabaseTime");
        return new java.util.Date(ts.getTime());
     }

    /**
     * Liefert einen mit dem Klassennamen prefixten Logger.
     * @return  prefixed logger
     */
    protected PrefixLogger getLogger() {
        if (genericLogger == null) {
            // The prefix is the runtime subclass name, while the logger category stays this class.
            genericLogger = new PrefixLogger(LogManager.getLogger(AbstractDBDataRepository.class), getClass().getSimpleName());
        }

        return genericLogger;
    }

    /**
     * Liefert ein Skript für das Ausführen von SQL Befehlen.
     * @return  script
     * @throws  DataRepositoryException wenn das Skript nicht geladen werden konnte
     */
    private String getScript(ScriptKey key) {
        InputStream inputStream = null;
        String resourcePath = getDatabaseScriptName(key);

        // Null means no script applies, which only the UPDATE key produces. A path whose resource
        // is missing throws instead.
        if (resourcePath != null && resourcePath.length() > 0) {
            inputStream = AbstractDBDataRepository.class.getResourceAsStream(resourcePath);
            if (inputStream != null) {
                return resourceFileReader(inputStream);
            }
            throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SCRIPT_NOT_FOUND, resourcePath);
        }
        getLogger().debug("inputStream is null, means NO script was found !");
        return null;
    }

    /**
     * Ermittelt den Namen der Klasse ohne Package Namen. Entspricht dem Rückgabewert von {@link Class#getSimpleName()}
     * mit dem Unterschied, falls der Name zu lang ist (und somit ein Name in der Datenbank Probleme verursachen könnte)
     * es nur bis zu einem bestimmten abgeschnitten wird.
     * @return  simple class name
     */
    protected String getSimpleClassname() {
        String repositoryType = getClass().getSimpleName();
        // A name of exactly 32 characters is kept; a 40-character name is cut to its first 31.
        if(repositoryType.length() > 32) {
            repositoryType = repositoryType.substring(0, 31); // names longer than 32 chars are cut to 31 chars
        }
        return repositoryType;
    }

    /**
     * Liefert den Namen der Konfigurationsdatei.
     * @return  sql map file
     */
    protected abstract String getSqlConfigurationFile();

    /**
     * Liefert den Pfad zur Resource, z.B.:  "/com/velrelin/tms/sql/"
     * @return  resource path
     */
    protected abstract String getSqlResourcePath();

    /**
     * Return the version of the class table. Have to be verified with the tableversion stored in database registry
     */
    protected abstract int getTableVersion();

    /**
     * Liefert die aktuelle UTC Zeit mit allen Millisekunden.
     * @return der UTC Zeit Wert
     * @throws DataRepositoryException wenn die aktuelle Zeit nicht ermittelt werden konnte
     */
    public long getUTCTime() {
        SqlSession session = openSession();
        try {
            java.sql.Timestamp ts = session.selectOne("common.getDatabaseTimeUTC");

            Calendar cal = Calendar.getInstance();
            // The UTC wall-clock value arrives as a zone-less timestamp, which JDBC maps through
            // the JVM default zone. Adding that zone's offset restores the UTC instant. Example:
            // in UTC+1, a database time of 12:00 UTC is read as 11:00 UTC, and +3600000 ms gives
            // 12:00 UTC. The offset used is the one valid now, not the one at ts.
            cal.setTimeInMillis(ts.getTime() + TimeZone.getDefault().getOffset(System.currentTimeMillis()));
            // Setting the zone leaves the millisecond value unchanged, so the result equals the
            // sum above.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            return cal.getTimeInMillis();
        } finally {
            session.close();
        }
    }

    /**
     * Erzeugt ein passendes {@link RowBounds}-Objekt für die paginierte Suche.
     * @param   dataFilter  data filter
     * @return  row bounds
     */
    protected static RowBounds getRowBounds(PaginatingDataFilter dataFilter) {
        // Pages are 1-based: page 3 with page size 20 gives offset 40 and limit 20.
        int start = (dataFilter.getPage() - 1) * dataFilter.getPageSize();

        return new RowBounds(start, dataFilter.getPageSize());
    }

    /**
     * Initialisiert das DataRepository mit allen notwendigen Ressourcen, sofern die Datenbank verfügbar ist.
     * @param   initProperties  init properties
     * @throws  DataRepositoryException bei Problemen mit der Datenbank
     */
    protected final void init(Properties initProperties) throws DataRepositoryException {
        // Kept so that isInitialized() can repeat init later with the same properties.
        this.initProperties = initProperties;

        // If the database is unreachable, initialized stays null and the next isInitialized() call
        // runs init again.
        if (isDatabaseAvailable()) {
            initSqlSessionFactory(initProperties);
            this.initialized = checkIfInitialized();
        }
    }

    /**
     * Initialisiert die MyBatis SqlSessionFactory für das Repository.
     * @param   initProperties  Weitere Parameter, die beim Erstellen des Session Factory an das SQL-Mapping übergeben werden
     * @throws DataRepositoryException bei Problemen mit der Konfiguration oder Datenbankverbindung
     */
    protected void initSqlSessionFactory(Properties initProperties) throws DataRepositoryException {
        String dbType = DatabaseTypeDetector.detectDatabaseType(dataSource);

        // The caller's Properties object itself receives "dbtype"; only a null argument gets a
        // fresh one.
        Properties mybatisProps = initProperties != null ? initProperties : new Properties();
        mybatisProps.put("dbtype", dbType);

        String fileResourcePath = getSqlResourcePath() + "/" + getSqlConfigurationFile();
        try {
            // Sets MyBatis' static default class loader, which affects every later Resources
            // lookup in this JVM. The configuration is then found through the subclass's loader.
            Resources.setDefaultClassLoader(getClass().getClassLoader());
            Reader reader = Resources.getResourceAsReader(fileResourcePath);

            // DataSource für die von MyBatis verwendete DataSourceFactory bereitstellen
            DataSourceFactory.setDataSource(dataSource);
            sessionFactory = new SqlSessionFactoryBuilder().build(reader, mybatisProps);

            //Registry erst hier laden, damit zum selben Zeitpunkt initialisiert wird, wie der Session Factory
            if (dataRepositoryRegistry == null) {
                dataRepositoryRegistry = getDataRepositoryRegistry();
            }
        } catch (IOException e1) {
            throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQLMAPCFG_LOAD_ERROR, e1,
                    fileResourcePath);
        } catch (RuntimeException e) {
            getLogger().error("unable to build SqlMapClient", e);
            throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQLMAPCFG_INIT_ERROR, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isAvailable() {
        if (isInitialized()) {
            // Once the database is marked lost, it is probed again only after more than 1000 ms.
            // Lost at t, a call at t+500 returns false without a connection attempt, while one at
            // t+1500 probes. databaseLostAt starts at 0, so the first check probes at once.
            return databaseAvailable || (System.currentTimeMillis() - databaseLostAt > 1000 && isDatabaseAvailable());
        }
        else
            return false;
    }

    /**
     * Stellt fest, ob die Datenbank für das Repository verfügbar ist.
     * @return  <code>true</code>, wenn die Datenbank verfügbar ist, sonst <code>false</code>
     */
    protected boolean isDatabaseAvailable() {
        Connection cn = null;
        try {
            // Opens and closes a real connection on every call. Success sets databaseAvailable; a
            // null connection or an SQLException records the time of loss.
            cn = dataSource.getConnection();
            if (cn != null) {
                cn.getMetaData();
                this.databaseAvailable = true;
                return true;
            } else {
                markDatabaseUnavailable();
                getLogger().warn("unable to obtain connection from data source");
                return false;
            }
        } catch (SQLException e) {
            markDatabaseUnavailable();
            getLogger().warn("failed to connect to database: " + e.getMessage());
            return false;
        } finally {
            try {
                if (cn != null)
                    cn.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Stellt fest, ob das Repository erfolgreich initialisiert wurde. Ist der Status noch nicht ermittelt,
     * wird {@link #init(Properties)} aufgerufen. Das Ergebnis wird gecached.
     * @return  <code>true</code>, wenn die Initialisierung erfolgreich war, sonst <code>false</code>
     */
    public boolean isInitialized() {
        // Stays null when init found no database. In that case false is returned and init is
        // retried on the next call.
        if (initialized == null)
            init(initProperties);

       return (initialized != null && initialized.booleanValue());
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Stellt fest, ob die Tabellen für das Repository noch zur Version der definierten Tabelle passen.
     * @return  <code>true</code>, wenn die Tabellen aktuell sind, sonst <code>false</code>
     * @throws DataRepositoryException bei Problemen mit der Datenbank
     */
    public boolean isTablesUpToDate() throws DataRepositoryException {
        // Wenn die VersionsNummer in der Definierten Tabelle größer ist, als die Version in der DB...
        if(getTableVersion() > getDbTableVersion()) {
            // An unregistered repository has database version -1, so it is reported out of date
            // for any table version of 0 or more.
            return false;
        }
        return true;
    }

    @Override
    public boolean isTransactionOpen() {
        return threadSession.get() != null;
    }

    /**
     * Setzt ein Flag, dass die Datenbank nicht mehr verfügbar ist und vermerkt den aktuellen Zeitpunkt.
     */
    private void markDatabaseUnavailable() {
        databaseAvailable = false;
        databaseLostAt = System.currentTimeMillis();
    }

    /**
     * Fordert eine SqlSession an, so dass die SQL-Befehle für Zugriffe auf die Datenquelle ausgeführt werden können.
     * @return  sql session
     * @throws DataRepositoryException bei Problemen mit der Datenbank
     */
    protected SqlSession openSession() throws DataRepositoryException {
        // Inside a thread transaction, the shared session is returned without an availability
        // check. Outside one, the caller must close the new session.
        if (threadSession.get() != null) {
            return threadSession.get();
        } else {
            return openSession(true, false);
        }
    }

    /**
     * Fordert eine SqlSession an, so dass die SQL-Befehle für Zugriffe auf die Datenquelle ausgeführt werden können.
     * @param checkAvailability Flag, ob vor dem Abruf die Verfügbarkeit geprüft werden soll
     * @param keepTransactionsOpen Flag, ob die Session solange offen gehalten werden soll, bis die Session explizit
     *       wieder geschlossen wird.
     * @return SqlSession
     * @throws DataRepositoryException bei Problemen mit der Datenbank
     */
    protected SqlSession openSession(boolean checkAvailability, boolean keepTransactionsOpen)
    throws DataRepositoryException {
        if (checkAvailability && !isAvailable()) {
            if (!isInitialized()) {
                throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.DATABASE_NOT_INITIALIZED);
            }
            else
                throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.DATABASE_NOT_AVAILABLE);
        }

        try {
            //abschalten automatisches Commit, daher false übergeben
            SqlSession session = sessionFactory.openSession(false);
            return (SqlSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                    new Class[] { SqlSession.class },
                                                    new SqlSessionInvocationHandler(session, keepTransactionsOpen));
        } catch (PersistenceException e) {
            LogManager.getLogger(AbstractDBDataRepository.class).warn("unable to establish database connection", e);

            // Called for its side effect: a connection-loss SQLState marks the database
            // unavailable. The returned type is not used.
            analyzeSQLException(e);
            throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQL_ERROR, e);
        }
    }

    /**
     * Hilfsmethode, mit der eine Repository-Instanz mit ihrer ID im Repository-Verzeichnis registriert werden kann.
     */
    protected abstract void registerInstance();

    /**
     * Hilfsmethode, mit der eine Repository-Instanz mit ihrer ID im Repository-Verzeichnis registriert werden kann.
     * @param   version     version
     */
    protected void registerInstance(int version)
    throws DataRepositoryException {
        // Another id registered under the same type name counts as a collision. The entry written
        // here has no prefix and no resource path.
        if (existsOtherInstance())
            throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.INSTANCE_COLLISION, getClass().getSimpleName());
        DBDataRepositoryRegistration registration = new DBDataRepositoryRegistration(getId(), getSimpleClassname(), null, null, version);
        getDataRepositoryRegistry().register(registration);
    }

    /**
     * Hilfsmethode, mit der eine Repository-Instanz mit ihrer ID im Repository-Verzeichnis registriert werden kann.
     * @param   tableNamePrefix     table name prefix
     * @param   sqlResourcePath     sql resource path
     * @param   version             version
     * @throws DataRepositoryException bei Problemen mit der Datenbank
     */
    protected void registerInstance(String tableNamePrefix, String sqlResourcePath,  int version)
    throws DataRepositoryException {
        DBDataRepositoryRegistration registration = new DBDataRepositoryRegistration(getId(), getSimpleClassname(), tableNamePrefix, sqlResourcePath, version);
        getDataRepositoryRegistry().register(registration);
    }

    /**
     * Lese den Inhalt und gibt ihn als String wieder aus.
     * @param   inputStream input stream
     * @return  string
     */
    protected String resourceFileReader(InputStream inputStream) {
        String resourceResult;
        try {
            resourceResult = IOUtils.toString(inputStream, "UTF-8");
        } catch (IOException e) {
            getLogger().error(e);
            throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.FILE_READ_ERROR, e);
        }
        // replace the wildcard for services (throughout the whole file) with
        // the specific string of the concrete  service
        if (getDatabaseTablePrefix() != null) {
            // Every literal "${PREFIX}" in the script is replaced; a null prefix leaves the
            // placeholders as they are.
            resourceResult = resourceResult.replace("${PREFIX}", getDatabaseTablePrefix());
        }

        return resourceResult;
    }

    @Override
    public void rollbackTransaction() {
        if (threadSession.get() != null) {
            SqlSession session = threadSession.get();
            SqlSessionInvocationHandler handler = (SqlSessionInvocationHandler) Proxy.getInvocationHandler(session);
            // Cleared before rollback and close for the same reason as in commitTransaction; with
            // the flag still set, both calls would return null without reaching the session.
            handler.setKeepTransactionsOpen(false);
            session.rollback();
            session.close();
            threadSession.set(null);
        }
    }

    /**
     * Legt die Datenquelle, die für Datenbankzugriffe verwendet wird.
     */
    protected void setDataSource(DataSource datasource) {
        this.dataSource = datasource;
    }

    /**
     * Legt die Identifikation des Repositories fest.
     * @param   id  id
     */
    protected void setId(String id) {
        this.id = id;
    }

    /**
     * Legt fest, ob das DataRepository erfolgreich initialisiert wurde.
     * @param   initialized initialized
     */
    protected void setInitialized(boolean initialized) {
        this.initialized = Boolean.valueOf(initialized);
    }

    @Override
    public void startTransaction() {
        if (threadSession.get() == null) {
            // Nested calls are no-ops. The session opened here ignores close, commit and rollback
            // until commitTransaction or rollbackTransaction clears the flag.
            threadSession.set(openSession(true, true));
        }
    }

    /**
     * Hilfsmethode, mit der die Repository-Instanz aus dem Repository-Verzeichnis gelöscht werden kann.
     * @throws DataRepositoryException bei Problemen mit der Datenbank
     */
    public void unregisterInstance()
    throws DataRepositoryException {
        getDataRepositoryRegistry().unregister(getId());
    }

    /**
     * Aktualisiert die SQL Tabellen im Zielsystem, indem entsprechende Skripts eingespielt werden.
     * Ist ein Update nicht notwendig, so wird einfach nur dann fertig ohne etwas zu tuhen.
     * <ol>
     * <li>Sucht in der Registry nach DataRepositoryRegistration und liest die Version aus dem Feld ab</li>
     * <li>Sucht nach einer inkrementellen Update Datei  z.B. 2_3.sql</li>
     * <li>Findet die Datei ist das Update Scripts zum update von Version 2 nach 3</li>
     * <li>wenn keine Datei gefunden wird, wird das Update beendet</li>
     * </ol>
     * @return  success indication
     */
    public boolean updateTables() {
        PrefixLogger logger = getLogger();
        logger.info("update database tables to version " + getTableVersion());
        // Durchsucht den ClassLoader nach der passenden inkrementellen Update-Datei,  z.B. 2_3.sql)
        do {
            // Sucht nach einer inkrementellen Update Datei  z.B. 1_2.sql
            String updateScript = getScript(ScriptKey.UPDATE);

            if (updateScript != null) {
                logger.debug("updateTables() could find an appropriate update script..");

                // Findet  z.B. das Update Scripts zum update von Version 1 nach 2
                DBScriptRunner runner = new DBScriptRunner();

                try {
                    logger.debug("updateTables() execute the update script..");
                    runner.execute(dataSource, updateScript,false);

                } catch (DataRepositoryException e) {

                    System.err.println(e.toString());
                    logger
                            .error("Error after execution of the upateScript");
                    logger.error(updateScript);
                    logger.error(e);

                    // A failed update also marks the repository uninitialized. isAvailable() then
                    // returns false and openSession(true, ...) rejects until the flag is set true
                    // again; a false flag is not re-evaluated by isInitialized().
                    setInitialized(false);

                    throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.TABLE_UPDATE_ERROR, e);
                }

                //Ändere Version in Registry
                DBDataRepositoryRegistration registration = getDataRepositoryRegistry()
                        .findById(getId());
                // This must be resolved before the registry version is raised below.
                // getDatabaseScriptName still reads the unchanged database version here, so it
                // yields the file name of the script just loaded by getScript.
                String updateScriptFile = getDatabaseScriptName(ScriptKey.UPDATE);

                // updateScript Dateiname zum update von 002 nach 003 heißt
                // "002_003.sql"
                // Wir müssen die endVersion aus dem String herausparsen
                int endOfFilename = updateScriptFile.length() - 4; // -4 to remove ".sql"
                // Worked example for a path ending in "002_003.sql" with length L: endOfFilename
                // is L - 4, and substring(L - 7, L - 4) is "003". This relies on three-digit
                // version names.
                String targetVersionStr = updateScriptFile.substring(endOfFilename - 3,
                        endOfFilename); // -3 to reach ending 003 of _003.sql
                logger.debug(
                        "updateTables().. calculated targetVersion: " + targetVersionStr);
                // A target of 0, or one not above the registered version, would not advance the
                // update, so it is rejected instead of being written to the registry.
                if (Integer.parseInt(targetVersionStr) == 0
                        || Integer.parseInt(targetVersionStr) <= registration
                                .getVersion()) {
                    throw new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.WRONG_TARGET_VERSION, targetVersionStr);
                }

                logger.debug(
                        "updateTables().. Set the tableVersion to " + targetVersionStr + " in database");
                // Writing the new version back is what moves the next getDatabaseScriptName call
                // on to the following step.
                registration.setVersion(Integer.parseInt(targetVersionStr));
                getDataRepositoryRegistry().register(registration);

            } else {

                logger.debug(
                        "updateTables() could not find an appropriate update script!");
            }

        } while (getTableVersion() > getDbTableVersion()
                && getScript(ScriptKey.UPDATE) != null);

        // The loop above ends when the registered version reaches getTableVersion() or when no
        // further script is found. Only the first case returns true.
        return !(getTableVersion() > getDbTableVersion());
    }


    /**
     * Invocation handler, der Aufrufe an die SqlSession weiterleitet und Fehler behandelt.
     */
    private class SqlSessionInvocationHandler implements InvocationHandler {
        private SqlSession client;
        private boolean keepTransactionsOpen = false;

        public SqlSessionInvocationHandler(SqlSession client, boolean keepTransactionsOpen) {
            this.client = client;
            this.keepTransactionsOpen = keepTransactionsOpen;
        }

        @Override
        public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
            //Mapper werden an die Proxy-Session gebunden
            if (method.getName().equals("getMapper")) {
                // Mappers are built against the proxy o rather than the wrapped client. Mapper
                // calls therefore also pass through this handler's retry, error wrapping and
                // kept-open rules.
                return createMapper(o, method, objects);
            } else if (this.keepTransactionsOpen
                       && (method.getName().equals("close")
                           || method.getName().equals("commit")
                           || method.getName().equals("rollback"))) {
                //SqlSession wird extern offen gehalten, close(), commit() und rollback() nicht ausführen
                return null;
            }

            // Es werden max. 5 Versuche durchgeführt. Wiederholt wird nur bei Verbindungsverlust,
            // solange die Datenbank als verfügbar gilt.
            int maxCalls = 5;

            // In kept-open mode, close, commit and rollback were already answered with null above.
            // They only reach the client after setKeepTransactionsOpen(false).
            Object retVal = null;
            int methodInvocations = 0;

            PrefixLogger logger = getLogger();
            boolean logtrace = logger.isTraceEnabled();

            do {
                try {
                    long startTime = System.currentTimeMillis();
                    if(logtrace) {
                        logger.info("> " + method.getName());
                    }
                    retVal = method.invoke(this.client, objects);
                    if(logtrace) {
                        logger.trace("< " + method.getName() + ", " + (System.currentTimeMillis() - startTime) + " ms");
                    }
                    return retVal;
                } catch (InvocationTargetException e) {
                    logger.debug("invocation of " + method.getName() + " failed", e);
                    Throwable targetEx = e.getTargetException();
                    methodInvocations++;
                    ExceptionType exceptionType = ExceptionType.OTHER;
                    if (targetEx instanceof PersistenceException) {
                        exceptionType = analyzeSQLException((PersistenceException) targetEx);
                    } else if (targetEx instanceof SQLException) {
                        exceptionType = analyzeSQLException((SQLException) targetEx);
                    }

                    boolean connectionLost = exceptionType == ExceptionType.CONNECTION_LOST;

                    // A connection loss matched by SQLState has already cleared databaseAvailable
                    // inside analyzeSQLException, so this retry branch is reached by the "Already
                    // closed." message case, which does not mark the database unavailable. At most
                    // five invocations are made in total, the first call plus four retries. After
                    // that the original exception is rethrown unwrapped.
                    if (connectionLost && databaseAvailable) {
                        if (methodInvocations < maxCalls) {
                            continue;
                        }
                        enforceEndTransaction(); //Transaktion beenden (u.U. hat der Server implizit eine gestartet)

                        //leite die ursprüngliche Exception weiter
                        throw targetEx;
                    }

                    //Beenden, konnte nicht recovert werden
                    enforceEndTransaction(); //Transaktion beenden (u.U. hat der Server implizit eine gestartet)

                    //leite die Exception weiter
                    throw wrapException(method, objects, targetEx, exceptionType);
                }
            } while(true);
        }

        /**
         * Beendet eine ggf. offene Transaktion. Sollte bei unerwarteten Fehlverhalten aufgerufen werden, bei dem unklar ist,
         * ob eine Transaktion noch besteht oder nicht.
         */
        private void enforceEndTransaction() {
            try {
                // Rolls back on the raw client, not on the proxy, so the keepTransactionsOpen
                // guard does not apply. Inside a thread transaction, one failed call discards all
                // work done so far. The session itself stays bound to the thread, and a later
                // commitTransaction only commits what follows.
                client.rollback();
            } catch (Exception e) {
                //fange alle Exceptions beim Beenden der Transaktion ab (Falls die Verbindung nicht mehr existiert
                getLogger().warn("enforced termination of transaction failed", e);
            }
        }

        /**
         * Creates a mapper instance.
         */
        private Object createMapper(Object o, Method method, Object[] objects) throws Throwable {
                // objects[0] is the mapper interface passed to getMapper.
                Class type = (Class) objects[0];
                return this.client.getConfiguration().getMapper(type, (SqlSession) o);
        }

        /**
         * Bestimmt, ob die Sitzung zwischen Aufruf von {@link AbstractDBDataRepository#openSession(boolean, boolean)} und
         * dem nächsten Aufruf von close() offen bleibt.
         * @param keepTransactionsOpen boolean flag, der angibt, ob die Transaktion offen bleibt (true) oder automatisch geschlossen wird (false)
         */
        public void setKeepTransactionsOpen(boolean keepTransactionsOpen) {
            this.keepTransactionsOpen = keepTransactionsOpen;
        }

        private DataRepositoryException wrapException(Method method, Object[] objects, Throwable targetEx, ExceptionType exType) {
            // Unwraps one level, so an SQLException wrapped by a PersistenceException becomes the
            // cause of the result.
            if (targetEx.getCause() instanceof SQLException) {
                targetEx = targetEx.getCause();
            }

            DataRepositoryException repEx;

            // if a constraint violation occurs create a constraintViolationException
            if(exType == ExceptionType.CONSTRAINT_VIOLATION) {
                repEx = new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.CONSTRAINT_VIOLATION_ERROR, targetEx);
            // Create a dataSelectorException if the appropriate method name starts with "select"
            } else if (method.getName().startsWith("select")) {
                repEx = new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQL_READ_ERROR, targetEx);
            // Create a dataUpdateException if the appropriate method name is "insert", "update" or "delete"
            } else if (method.getName().equals("insert") ||method.getName().equals("update") || method.getName().equals("delete")) {
                repEx = new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQL_WRITE_ERROR, targetEx);
            } else {
                repEx = new DataRepositoryException(DBErrorCodes.CATEGORY, DBErrorCodes.SQL_ERROR, targetEx, targetEx.getMessage());
            }

            // Mit Zusatzinfo der Methode versehen
            if (objects != null && objects.length > 0) {
                // objects[0] is the call's first argument; for the select, insert, update and
                // delete methods of SqlSession this is the statement id.
                String messageExt = targetEx.getMessage();
                repEx.setDetailMessage("Invocation of " + objects[0] + " failed" + (messageExt != null ? ": " + messageExt : ""));
            }

            return repEx;
        }
    }
}

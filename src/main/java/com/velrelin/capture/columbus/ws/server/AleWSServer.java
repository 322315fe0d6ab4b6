package com.velrelin.capture.columbus.ws.server;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the application by loading the Spring ClassPathXmlApplicationContext from the configuration files.
 *
 */
public class AleWSServer {

    //system property naming an alternative DB configuration file
    public static final String PROP_CFG = "alm.config.db";
    //static configuration loaded by default
    private static final String CONFIG_CFG_DEFAULT = "alm-config.xml";
    private static final String CONFIG_CORE = "alm-core.xml";
    private static final String CONFIG_SERVER = "alm-standalone.xml";
    //list of other optional configurations we might find and load
    private static final String[] OPTIONAL = {
        "alm-config-db.xml",    //database configuration, skipped when an alternative is given and found
        "alm-learnsetmanager.xml"
    };

    private ClassPathXmlApplicationContext ctx;

    /**
     * Builds the list of configuration files and creates the application context.
     */
    public void run() {
        //read the config and initialize stuff
        List<String> configs = new ArrayList<>();

        //static files
        configs.add(CONFIG_CFG_DEFAULT);
        configs.add(CONFIG_CORE);
        configs.add(CONFIG_SERVER);
                
        //check for alternative DB configuration
        String alt_db_file_name = System.getProperty(PROP_CFG);
        // The alternative file is added only if the class loader finds it; a name that is not on
        // the classpath is ignored.
        if (alt_db_file_name != null) {
            if (getClass().getClassLoader().getResource(alt_db_file_name) != null) {
                configs.add(alt_db_file_name);
            }
        }

        //check for other optional configurations on the classpath
        for (String fileName : OPTIONAL) {
            // alm-config-db.xml is skipped only when an alternative DB file was found and added.
            // When the property is unset, contains(null) is false, so every optional file found is
            // loaded.
            if (!configs.contains(alt_db_file_name) || (fileName.equals("alm-config-db.xml") == false)) {
                if (getClass().getClassLoader().getResource(fileName) != null) {
                    configs.add(fileName);
                }
            }
        }

        // Files are passed in list order: defaults, core, server, alternative DB, then the
        // optional files.
        ctx = new ClassPathXmlApplicationContext(configs.toArray(new String[configs.size()]));
        ctx.registerShutdownHook();
    }

    public static void main(String[] args) {
        AleWSServer aleServer = new AleWSServer();
        aleServer.run();
    }

    public ClassPathXmlApplicationContext getCtx() {
        return ctx;
    }
}

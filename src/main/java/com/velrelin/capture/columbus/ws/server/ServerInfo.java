/*
 * Writes startup details to the log when onStartUp is called, and a fixed farewell line from
 * onShutdown. The startup banner combines ProductInfo's name and version with the Columbus engine
 * version, the host name and address, the detected OperatingSystem, the Java version, the heap
 * limit and the processor count.
 */
package com.velrelin.capture.columbus.ws.server;

import com.velrelin.capture.columbus.Columbus;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ALM API Service Information Class
 * 
 * Logs start up information about the product and the server (version, host, OS, Java, memory, processors)
 * and a message on shutdown.
 */
public class ServerInfo {

    private static final Logger log = LogManager.getLogger(ServerInfo.class);
    
    /**
     * Called when the application starts
     */
    public void onStartUp() {
    	
        try {
        	
            StringBuilder sb = new StringBuilder();
            
            if(!ObjectUtils.isEmpty(ProductInfo.getCompany())) {
            	sb.append(ProductInfo.getCompany().equalsIgnoreCase("EXAMPLECO")?"":"");
        	}
            
            // Name and version are appended only when non-empty. With name X and version 2.1 the
            // banner reads X 2.1, and with only a name it keeps a trailing space.
            if(!ObjectUtils.isEmpty(ProductInfo.getProductName())){
            	sb.append(ProductInfo.getProductName());
            	sb.append(" ");
        	}
            
            if(!ObjectUtils.isEmpty(ProductInfo.getVersion())){
            	sb.append(ProductInfo.getVersion());  
            }			
			
	    // The host lookup and Columbus.Version both run before any info line, so if either fails
	    // only the matching error is logged and no startup details appear.
	    InetAddress ip = InetAddress.getLocalHost();
	    
            String ver = Columbus.Version();
            
            log.info("Starting: " + sb.toString());
            log.info("ALE version: " + ver);
            log.info("Host: " + ip.getHostName() + " (" + ip.getHostAddress() + ")");
            log.info("Operating System: " + System.getProperty("os.name") + " (detected: " + OperatingSystem.detect() + ")");
            log.info("Java Version: " + (System.getProperty("java.version")));
            // maxMemory is in bytes, and dividing twice by 1024 gives whole megabytes; for
            // example, 536870912 becomes 512.
            log.info("Maximum Heap Memory: " + (Runtime.getRuntime().maxMemory()/1024/1024) + " MB");
            log.info("Available Processors: " + Runtime.getRuntime().availableProcessors());
            
        } catch (UnsatisfiedLinkError ule) {
            // Like the two catches below, this logs the failure without rethrowing it, so the
            // caller sees no exception from these cases.
            log.error("There is a problem of loading ALE engine version. ALM cannot be started.");
        } catch (UnknownHostException uhe) {
            log.error("There is a problem of fetching host.");
        } catch (Exception e) {
            log.error("There is a problem on ALM on startup." + e.getMessage());
        }
    }

    public void onShutdown() {
        log.info("ALM application has stopped due to some internal errors or shutdown of the tomcat service."
            + " Please also check all other Tomcat server's logs for the details. Bye Bye!");
    }
    
}

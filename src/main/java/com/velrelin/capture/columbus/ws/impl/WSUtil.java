/*
 * Helpers for the REST layer: putFile copies uploaded attachments into a file and answers with an
 * HTTP response, and isValidExtractionCell checks a value against its type.
 */
package com.velrelin.capture.columbus.ws.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WSUtil {

	 	private static final Logger log = LogManager.getLogger(WSUtil.class);
	    

	    public static Response putFile (File imageFile, List<Attachment> attachments) {
	        // Each attachment reopens imageFile, and FileOutputStream truncates it, so afterwards
	        // it holds only what the last attachment wrote.
	        for (Attachment attachment : attachments) {
	    		DataHandler handler = attachment.getDataHandler();
	    		
	    		try {
					InputStream is = handler.getInputStream();
					OutputStream os = new FileOutputStream(imageFile);
					int read = 0;
					byte[] data = new byte[1024];
	
					if (is != null) {
						while((read = is.read(data)) != -1) {
							os.write(data, 0, read);
						}
	
						is.close();
						os.flush();
						os.close();
					}
				} catch (Exception e) {
					// Any failure stops the loop with a 500 response; otherwise the answer is 200,
					// also for an empty list.
					log.error("Exception occurred during file upload", e);
					Response.ResponseBuilder bo =	Response.serverError();
					return bo.build();
				}
	    	}
	    	
	        return Response.ok("file uploaded").build();
	    }
	    
	    /**
	     * Only "int" and "amount" are checked; any other type counts as valid.
	     */
	    public static boolean isValidExtractionCell(String type, String value) {
	        boolean valid = true;
	        
	        switch (type)
	        {
	            case "int":
	            	// " +42 " passes because surrounding control characters and spaces and one
	            	// sign are allowed, while "4.2" fails.
	            	valid = Pattern.matches("[\\x00-\\x20]*[+-]?\\p{Digit}+[\\x00-\\x20]*",value);
	                break;
	            case "amount":
	                value = value.trim();
	                // LOOK FOR: possible CURRENCY as first character
	                if ( !value.isEmpty() && !Character.isDigit( value.charAt( 0 ) ) ) {
	                	value = value.substring( 1, value.length() ).trim();
	                }
	                valid = Pattern.matches("^[0-9,]+(?:\\.[0-9]+)?$", value);
	                break;
	        }
	        
	        return valid;
	    }
}

/*
 * Writes the web service's configuration files from classpath templates. doExecute checks the
 * mandatory settings, opens the configuration repository and, for "alm-config.xml" and then
 * "alm-config-db.xml", reads "<name>.template", replaces the {key} placeholders and writes the
 * result to <targetDirectory>/WEB-INF/conf/<name>. The database password is encrypted with a newly
 * generated AES key, and the key is stored in encoded form so the password can be decrypted again.
 * setConfigRepository does the reverse: it parses the stored data source URL back into type, host,
 * port, and SID or service name.
 */
package com.velrelin.capture.columbus.ws.installation;

import com.velrelin.capturems.base.CommonErrorCodes;
import com.velrelin.capturems.base.ServiceRuntimeException;
import com.velrelin.capturems.base.config.db.DBSystemConfiguration;
import com.velrelin.capturems.base.utility.crypt.AESEncrypter;
import com.velrelin.capturems.base.utility.crypt.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CreateColumbusWSConfig extends ConfigAccessInstallationTask {

    public static final String TASK_NAME = "configuration";

    /**
     * A default value, so the null check in doExecute passes unless a caller sets this to null.
     */
    private String dataDirectory = "c:\\AleWS\\data";
    private String serverBaseURL;
    private String targetDirectory;
    private String ssoHeader = "";
    /**
     * Only the presence of this string and the marker text "Invalid port number given" are checked
     * here; the URL is still built from the int dbPort.
     */
    private String tempPortAsStr;
    private SecretKey key;

    @Override
    protected int doExecute() throws Exception {
        // The checks run in a fixed order and return at the first failure, so only one missing
        // setting is reported per run.
        if (!checkNotNull("Target Directory.", targetDirectory)) return InstallationErrorCodes.MISSING_MANDATORY_SETTING;

        if (!checkNotNull("Server Base URL.", serverBaseURL)) return InstallationErrorCodes.MISSING_MANDATORY_SETTING;

        if (!checkNotNull("Data Directory.", dataDirectory)) return InstallationErrorCodes.MISSING_MANDATORY_SETTING;

        if (!checkNotNull("Database Host.", dbHost)) return InstallationErrorCodes.MISSING_MANDATORY_SETTING;
        
        // the port must be given and must not have been flagged as invalid
        if(ObjectUtils.isEmpty(tempPortAsStr)) {
			// Null and empty both count as missing, since ObjectUtils.isEmpty covers both.
			addErrorMessage("property_null", "Database Port");
        	return InstallationErrorCodes.MISSING_MANDATORY_SETTING;
        }else if("Invalid port number given".equalsIgnoreCase(tempPortAsStr)){
        	addErrorMessage("db.port.invalid", "Database Port");
        	return InstallationErrorCodes.MISSING_MANDATORY_SETTING;
        }

        // Oracle needs either a SID or a service name
        if("Oracle".equalsIgnoreCase(this.getDbType()) && ObjectUtils.isEmpty(this.getDbOracleSID()) && ObjectUtils.isEmpty(this.getDbOracleServiceName())){
        	addErrorMessage("property_null", "Either Oracle SID or Service Name.");
        	return InstallationErrorCodes.MISSING_MANDATORY_SETTING;
        }
        
        if (!checkNotNull("Database User.", dbUser)) return InstallationErrorCodes.MISSING_MANDATORY_SETTING;

        if (!checkNotNull("Database Password.", dbPassword)) return InstallationErrorCodes.MISSING_MANDATORY_SETTING;

        // The key is written to the first file, so both files must be written with the same key in
        // the same run.
        final String[] configFileNames = new String[]{"alm-config.xml", "alm-config-db.xml"};

        // Clearing the key makes each run generate a new one; the next lines open the repository,
        // reusing an unchanged one, before any template is read.
        key = null;
        int rc = openConfigRepository();
        if (rc == 0) {
            // The repository's data source has the same URL, user and password as createDataSource
            // would produce, whether it was newly opened or kept.
            BasicDataSource ds = (BasicDataSource) configRepository.getDataSource();
            for (String fileName : configFileNames) {
                String templateFileName = fileName + ".template";
                InputStream templateStream = this.getClass().getClassLoader().getResourceAsStream(templateFileName);
                // When the second template is missing, the first file has already been written.
                if (templateStream == null) {
                    addErrorMessage("Unable to locate: " + templateFileName);
                    return InstallationErrorCodes.CONFIG_TEMPLATE_MISSING;
                }
                rc = writeConfigFile(ds, templateStream, fileName);
                // The loop stops at the first write or read failure and returns that code.
                if (rc != 0) return rc;
            }
        }
        return rc;
    }


    public String getDataDirectory() {
        return dataDirectory;
    }

    public String getServerBaseURL() {
        return serverBaseURL;
    }

    public String getSsoHeader() {
        return ssoHeader;
    }

    public String getTargetDirectory() {
        return targetDirectory;
    }


    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }


    public void setServerBaseURL(String serverBaseURL) {
        this.serverBaseURL = serverBaseURL;
    }


    public void setSsoHeader(String ssoHeader) {
        this.ssoHeader = ssoHeader;
    }


    public void setTargetDirectory(String targetDirectory) {
        this.targetDirectory = targetDirectory;
    }

    public String getTempPortAsStr() {
		return tempPortAsStr;
	}

	public void setTempPortAsStr(String tempPortAsStr) {
		this.tempPortAsStr = tempPortAsStr;
	}

    protected int writeConfigFile(BasicDataSource ds, InputStream templateStream, String targetFileName) {
        String content;
        try {
            // This IOUtils.toString overload decodes with the platform default charset.
            content = IOUtils.toString(templateStream);
        } catch (IOException e) {
            addErrorMessage("file.readError", "alm-config.xml.template or alm-config-db.xml.template", e.getMessage());
            return InstallationErrorCodes.FILE_READ_ERROR;
        } finally {
            // The stream is closed whether or not reading succeeded.
            IOUtils.closeQuietly(templateStream);
        }

        String encryptedPassword;
		try {
			//Getting SecretKey from KeyGenerator, one for all files of a run
			if (key == null) {
				KeyGenerator kgen = KeyGenerator.getInstance("AES");
				// A 128-bit key has 16 encoded bytes, which the key transform below depends on.
				kgen.init(128);
				key = kgen.generateKey();
			}
			
			//SET AES KEY after tranforming it to Shorts.
			aesPasswordKey = transformKeyOnEncryption(key);
			// encrypt the password
			encryptedPassword = new AESEncrypter(key).encrypt(ds.getPassword());
		} catch (Exception e) {
			// Crypto failures are thrown as a runtime exception instead of being returned as an
			// installation error code.
			throw new ServiceRuntimeException(CommonErrorCodes.CATEGORY, CommonErrorCodes.UNEXPECTED_ERROR, e, new String[]{e.toString()});
		}
        
        Map<String, String> replacements = new HashMap<String, String>();
        replacements.put("db.driver", ds.getDriverClassName());
        replacements.put("db.url", ds.getUrl());
        replacements.put("db.user", ds.getUsername());
        replacements.put("db.password.encrypted", encryptedPassword);
        // the key goes to alm-config.xml, the encrypted password to alm-config-db.xml
        replacements.put("aes.key", aesPasswordKey);
        replacements.put("settings.dataDirectory", dataDirectory);
        replacements.put("settings.serverBaseURL", serverBaseURL);
        // A null header becomes "", so its placeholder is always replaced.
        replacements.put("settings.ssoHeader", StringUtils.trimToEmpty(ssoHeader));

        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // Each placeholder is "{" + key + "}", e.g. "{db.url}", and every occurrence is
            // replaced. StringUtils.replace leaves the text unchanged when the value is null, so a
            // null username leaves "{db.user}" in the file.
            content = StringUtils.replace(content, '{' + entry.getKey() + '}', entry.getValue());
        }
        try {
            // commons-io creates missing parent directories, overwrites an existing file and
            // writes with the default charset.
            FileUtils.writeStringToFile(new File(targetDirectory + "/WEB-INF/conf/" + targetFileName), content);
        } catch (IOException e) {
            addErrorMessage("file.writeError", targetDirectory + "/WEB-INF/conf/" + targetFileName, e.getMessage());
            return InstallationErrorCodes.FILE_WRITE_ERROR;
        }
        addInfoMessage("config.file.written", targetFileName);
        return InstallationErrorCodes.SUCCESS;
    }

    @Override
    public void setConfigRepository(DBSystemConfiguration configRepository) {
        // The fields are derived from the stored URL before the parent stores the repository. Any
        // URL without "sqlserver" is parsed as Oracle.
        BasicDataSource ds = (BasicDataSource) configRepository.getDataSource();
        if (ds.getUrl().contains("sqlserver")) {
            dbType = "MSSQL";
            parseMsSQLServerUrl(ds.getUrl());
        } else {
            dbType = "Oracle";
            parseOracleUrl(ds.getUrl());
        }
        dbUser = ds.getUsername();
        dbPassword = ds.getPassword();
        super.setConfigRepository(configRepository);
    }

    private void parseMsSQLServerUrl(String url) {
        // jdbc:sqlserver://localhost:1433;databaseName=ALE
        if (url.indexOf(';') > 0) {
            url = url.substring(0, url.indexOf(';'));
        }
        final String urlPrefix = "jdbc:sqlserver://";
        if (!url.startsWith(urlPrefix)) return;
        int portSeparatorPos = url.lastIndexOf(':');
        // The last ':' must lie after the prefix, because the prefix itself contains colons, and
        // at least two characters must follow it, so a one-digit port is rejected. Any rejection
        // or parse failure leaves host and port unchanged.
        if (portSeparatorPos < urlPrefix.length() || portSeparatorPos >= url.length() - 2) return;
        String host = url.substring(urlPrefix.length(), portSeparatorPos);
        String portStr = url.substring(portSeparatorPos + 1);
        int port = 1433;
        try {
            port = Integer.parseInt(portStr.trim());
        } catch (NumberFormatException nfe) {
            return;
        }
        dbHost = host;
        dbPort = port;
    }

    private void parseOracleUrl(String url) {
        //jdbc:oracle:thin:@localhost:1521:sid
        //jdbc:oracle:thin:@localhost:1521/serviceName
        int port = 0;
        final String urlPrefix = "jdbc:oracle:thin:@";
        if (!url.startsWith(urlPrefix)) return;
        // pos1 is the colon between host and port. The separator after the port is whichever comes
        // first of the next ':' (SID) and '/' (service name): "@localhost:1521/orcl" gives host
        // "localhost", port "1521" and service "orcl".
        int pos1 = url.indexOf(':', urlPrefix.length());
        if (pos1 < 0) return;
        int portSeparatorPos = url.indexOf(':', pos1 + 1);
        int slashPos = url.indexOf('/', pos1 + 1);
        if (slashPos >= 0 && (portSeparatorPos < 0 || slashPos < portSeparatorPos)) {
            portSeparatorPos = slashPos;
        }
        if (portSeparatorPos < 0) return;
        String host = url.substring(urlPrefix.length(), pos1);
        String portStr = url.substring(pos1 + 1, portSeparatorPos);

        // ':' is followed by an Oracle SID, '/' by a service name
        if(url.charAt(portSeparatorPos) == ':'){
        	// Only one of the two fields is assigned; the other keeps whatever value it had. Both
        	// are assigned before the port is parsed, so they change even when the port is not
        	// numeric.
        	dbOracleSID = url.substring(portSeparatorPos + 1);
        }
        if(url.charAt(portSeparatorPos) == '/'){
        	dbOracleServiceName = url.substring(portSeparatorPos + 1);
        }
        
        try {
            port = Integer.parseInt(portStr.trim());
        } catch (NumberFormatException nfe) {
            return;
        }
        // Host and port change only when the port parses, so the initial 0 is never stored.
        dbHost = host;
        dbPort = port;
    }

    /**
     * Encodes the key as sorted shorts of index and byte value, written
     * with their count and Base64-encoded.
     *
     * @param secretKey the key to encode
     * @return the encoded key
     * @throws IOException if writing the key bytes fails
     */
    private static String transformKeyOnEncryption(SecretKey secretKey) throws IOException {
        byte[] encoded = secretKey.getEncoded();
        short[] transformed = new short[encoded.length];

        for (int i = 0; i < encoded.length; i++) {
            // shift bits being set, so short is distinguishable
            // from negative byte values
            transformed[i] = (short) ((i << 8) | (encoded[i] & 0xFF));
        }
        Arrays.sort(transformed);

        // create byte array
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(bOut);
        // For a 16-byte key this writes a 4-byte count of 16 and then 16 two-byte shorts, 36 bytes
        // in all before Base64 encoding.
        dOut.writeInt(transformed.length);
        for (short element : transformed) {
            dOut.writeShort(element);
        }
        dOut.flush();

        // write byte array
        return new String(Base64Coder.encode(bOut.toByteArray()));
    }
}

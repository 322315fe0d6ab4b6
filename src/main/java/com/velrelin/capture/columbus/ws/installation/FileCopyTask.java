/*
 * Copies an installation's "server" and "webapp" source trees to their targets and then adjusts
 * the copied web application's JSON configuration. doExecute first checks five mandatory settings
 * and that both source subdirectories exist, so nothing is written if either is missing. Then it
 * copies the server tree and the web application tree, which goes to Tomcat's webapps folder under
 * the web application name. Files whose name is in ignoredFiles are skipped. If a copy fails, the
 * target is deleted and the exception is rethrown, which the base execute reports as
 * UNKNOWN_ERROR.
 */
package com.velrelin.capture.columbus.ws.installation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class FileCopyTask extends InstallationTask {

  private String sourceDir;
  private String serverTargetDir = "C:\\ALM\\";
  private String tomcatDir;
  private String webApplicationName = "ALM";
  private String serverBaseURL;

  /**
   * Matched against the bare file name only, so an ignored name is skipped at any depth of the
   * source tree.
   */
  private HashSet<String> ignoredFiles;

  public FileCopyTask() {
    super();
    ignoredFiles = new HashSet<>(Arrays.asList("alm-config-db.xml", "alm-config.xml",
        "alm-config-db-test.xml"));
  }

  @Override
  protected int doExecute() throws Exception {

    // The || chain stops at the first failing check, so only the first missing setting gets an
    // error message.
    if (!checkNotNull("sourceDir", sourceDir)
        || !checkNotNull("Directory", serverTargetDir)
        || !checkNotNull("Tomcat Directory", tomcatDir)
        || !checkNotNull("Name of Web Application", webApplicationName)
        || !checkNotNull("Tomcat URL", serverBaseURL))
    {
      return InstallationErrorCodes.MISSING_MANDATORY_SETTING;
    }

    File webappDir = new File(sourceDir + File.separatorChar + "webapp");
    if (!webappDir.exists()) {
      addErrorMessage("files.sourcenotfound", webappDir.getAbsolutePath());
      return InstallationErrorCodes.MISSING_DIRECTORY;
    }

    File serverDir = new File(sourceDir + File.separatorChar + "server");
    if (!serverDir.exists()) {
      addErrorMessage("files.sourcenotfound", serverDir.getAbsolutePath());
      return InstallationErrorCodes.MISSING_DIRECTORY;
    }

    File serverTargetFile = new File(serverTargetDir);
    serverTargetFile.mkdirs();
    try {
      copy(serverDir, serverTargetFile);
    }
    catch (IOException ex) {
      // Deletes the whole target directory, including anything that was there before the copy, not
      // just the files copied so far.
      try {
        FileUtils.deleteDirectory(serverTargetFile);
      }
      catch (IOException ex1) {
        // error cannot be handled
      }
      throw ex;
    }

    File tomcatAppDir = new File(
        tomcatDir + File.separatorChar + "webapps" + File.separatorChar + webApplicationName);
    tomcatAppDir.mkdirs();
    try {
      copy(webappDir, tomcatAppDir);
    }
    catch (IOException ex) {
      try {
        FileUtils.deleteDirectory(tomcatAppDir);
      }
      catch (IOException ex1) {
        // error cannot be handled
      }
      throw ex;
    }
    // Runs only after both copies succeed, because a failed copy rethrows above.
    updateConfigJson(tomcatAppDir);
    return InstallationErrorCodes.SUCCESS;
  }

  /**
   * Sets "url" in the copied config.json to the web application name plus "/service", e.g. ALM
   * gives "ALM/service", and does nothing when the file is absent.
   */
  private void updateConfigJson(File tomcatAppDir) throws IOException {
    File configFile = new File(tomcatAppDir.toString() + "/packages/hyland-capture-alm/src/config/config.json");
    if (configFile.exists()) {
      byte[] encoded = Files.readAllBytes(Paths.get(configFile.toString()).normalize());
      ObjectMapper mapper = new ObjectMapper();
      JsonNode config = mapper.readTree(encoded);
      ((ObjectNode) config).put("url", webApplicationName + "/service");
      mapper.writeValue(configFile, config);
      addInfoMessage("config.json", "Updated web application name");
    }
  }

  /**
   * Walks every file below sourceDir recursively. It cuts the source path plus one separator off
   * each file's absolute path, e.g. /s/server/lib/a.jar under /s/server gives lib/a.jar, and
   * rebuilds that path under targetDir.
   */
  private void copy(File sourceDir, File targetDir) throws IOException {
    Iterator<File> it = FileUtils.iterateFiles(sourceDir, null, true);
    Set<File> dirs = new HashSet<>();
    while (it.hasNext()) {
      File file = it.next();
      if (!file.isDirectory() && !ignoredFiles.contains(file.getName())) {
        String relativePath = file.getAbsolutePath()
            .substring(sourceDir.getAbsolutePath().length() + 1);
        File targetFile = new File(
            targetDir.getAbsolutePath() + File.separatorChar + relativePath);
        // dirs remembers parent folders already created, so each folder gets one mkdir call
        // however many files it holds.
        if (!dirs.contains(targetFile.getParentFile())) {
          targetFile.getParentFile().mkdir();
          dirs.add(targetFile.getParentFile());
        }
        FileUtils.copyFile(file, targetFile);
        addInfoMessage("files.copied", relativePath);
      }
    }
  }

  public String getSourceDir() {
    return sourceDir;
  }

  public void setSourceDir(String sourceDir) {
    this.sourceDir = sourceDir;
  }

  public String getServerTargetDir() {
    return serverTargetDir;
  }

  public void setServerTargetDir(String serverTargetDir) {
    this.serverTargetDir = serverTargetDir;
  }


  public String getTomcatDir() {
    return tomcatDir;
  }

  public void setTomcatDir(String tomcatDir) {
    this.tomcatDir = tomcatDir;
  }

  public String getWebApplicationName() {
    return webApplicationName;
  }

  public void setWebApplicationName(String webApplicationName) {
    this.webApplicationName = webApplicationName;
  }

  public String getServerBaseURL() {
    return serverBaseURL;
  }

  public void setServerBaseURL(String serverBaseURL) {
    this.serverBaseURL = serverBaseURL;
  }
}

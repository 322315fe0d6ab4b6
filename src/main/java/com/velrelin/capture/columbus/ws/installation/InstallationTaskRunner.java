/*
 * Runs one installation task from the command line. It picks the task by name, loads a properties
 * file into settings, lets "-key=value" arguments override those settings, copies the settings
 * onto the task's properties, and runs the task with console output. It returns -1 for too few
 * arguments, -2 for an unknown task, -3 when the properties file fails to load and -4 when the
 * settings cannot be applied. Otherwise it returns the task's own code, and main exits with it
 * only when it is nonzero.
 */
package com.velrelin.capture.columbus.ws.installation;

import com.velrelin.capturems.base.utility.BeanUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Command line runner for installation tasks.
 * call: InstallationTaskRunner &lt;task&gt; &lt;properties&gt; [-propertyname=value]
 */
public class InstallationTaskRunner {
  private Map<String, InstallationTask> taskMap = new HashMap<>();

  /**
   * Later puts replace earlier ones, so command-line values win over the properties file.
   */
  private Map<String, String> settings = new HashMap<>();

  private InstallationTask task;

  public InstallationTaskRunner()
  {
    taskMap.put("configuration", new CreateColumbusWSConfig());
    taskMap.put("authentication.ldap", new ConfigureLDAPAuthentication());
    taskMap.put("authorization.simple", new ConfigureSimpleAuthorization());
    taskMap.put("authentication.simple", new ConfigureSimpleAuthentication());
  }

  public Map<String, InstallationTask> getTaskMap() {
    return taskMap;
  }

  public boolean setTask(String key) {
    // Lowercases the key, and every registered key is lowercase, so task names match regardless of
    // case.
    task = taskMap.get(key.toLowerCase());
    return task != null;
  }

  public void loadProperties(String propertyFile) throws IOException {
    FileInputStream fin = new FileInputStream(propertyFile);
    Properties props = new Properties();
    try {
      props.load(fin);
    } finally {
      IOUtils.closeQuietly(fin);
    }
    for (Object key: props.keySet())
    {
      settings.put((String)key, props.getProperty((String)key));
    }
}

  public void setProperty(String key, String value) {
    settings.put(key, value);
  }

  /**
   * Needs a prior setTask call that returned true. Otherwise task is unset.
   */
  public int execute() {
    try {
      BeanUtils.fromProperties(task, settings);
    }
    catch (Exception ex) {
      return -4;
    }
    task.setPrintMessages(true);
    return task.execute();
  }

  public int execute(String... args) {
    if (args.length < 2) {
      System.out.println("missing parameters");
      System.out.println("call: InstallationTaskRunner <task> <properties> [-propertyname=value]");
      return -1;
    }
    if (!setTask(args[0])) {
      System.out.println("unknown task: " + args[0]);
      return -2;
    }
    int pos = 2;
    try {
      loadProperties(args[1]);
    }
    catch (Exception e) {
      return -3;
    }
    for (; pos < args.length; ++pos) {
      // Splits on the first "=" only, so "-a=b=c" sets a to "b=c". Arguments without a leading "-"
      // or without "=" are ignored.
      if (args[pos].startsWith("-") && args[pos].indexOf('=') > 0) {
        String[] kv = StringUtils.splitPreserveAllTokens(args[pos].substring(1), "=", 2);
        setProperty(kv[0], kv[1]);
      }
    }
    return execute();
  }

  public static void main(String[] args) {
    // Lowers the root logger to WARN so library logging does not drown out the task's printed
    // messages.
    Configurator.setAllLevels(LogManager.getRootLogger().getName(), Level.WARN);
    InstallationTaskRunner runner = new InstallationTaskRunner();
    int exit = runner.execute(args);
    if (exit != 0) {
      System.exit(exit);
    }
  }
}

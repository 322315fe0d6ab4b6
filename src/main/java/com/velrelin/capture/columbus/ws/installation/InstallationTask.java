package com.velrelin.capture.columbus.ws.installation;

import com.velrelin.capturems.base.config.db.DBSystemConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for installation tasks.
 * @see #execute()
 */
public abstract class InstallationTask {
  /**
   * One localized task message. parameters keeps the raw arguments, and msg is the text after
   * substitution.
   */
  public static class Message {
    String msg;
    String msgKey;
    String[] parameters;
    MessageType type = MessageType.INFO;

    public Message(MessageType type, String msgKey, String[] parameters, String msg) {
      this.type = type;
      this.msgKey = msgKey;
      this.parameters = parameters;
      this.msg = msg;
    }

    public String getMsg() {
      return msg;
    }

    public String getMsgKey() {
      return msgKey;
    }

    public String[] getParameters() {
      return parameters;
    }

    public MessageType getType() {
      return type;
    }
  }

  public enum MessageType {
    INFO, WARN, ERROR
  }

  private List<Message> messages = new ArrayList<>();

  private MessageLogger messageLogger;

  private boolean printMessages = false;

  private ResourceBundle resourceBundle;

  protected DBSystemConfiguration configRepository;

  public InstallationTask() {
    // Fails with MissingResourceException if no "installation_msg" bundle is found, so no task can
    // be created without it.
    this.resourceBundle = ResourceBundle.getBundle("installation_msg", Locale.getDefault());
  }

  protected void addErrorMessage(String key, String... args) {
    addMessage(MessageType.ERROR, key, args);
  }
  protected void addInfoMessage(String key, String... args) {
    addMessage(MessageType.INFO, key, args);
  }

  /**
   * Placeholders {0}, {1}, ... are replaced literally by the argument at that index, and null
   * arguments become empty. Example: "Not found: {0}" with "C:\x" gives "Not found: C:\x". If the
   * key is missing from the bundle, the key itself becomes the text.
   */
  private void addMessage(MessageType type, String key, String... args) {
    String localized = null;
    try {
      localized = resourceBundle.getString(key);
      if (args != null && localized.length() > 0) {
        for (int i = 0; i < args.length; ++i) {
          String arg = args[i];
          if (arg == null) {
            arg = "";
          }
          localized = StringUtils.replace(localized, "{" + i + "}", arg);
        }
      }
    }
    catch (Exception ex) {
      localized = key;
    }
    Message msg = new Message(type, key, args, localized);
    messages.add(msg);

    // The message is stored first, then passed to the logger and the console, in that order.
    if (messageLogger != null) {
      messageLogger.log(msg);
    }
    if (printMessages) {
      System.out.println(type + ": " + localized);
    }
  }
  protected void addWarningMessage(String key, String... args) {
    addMessage(MessageType.WARN, key, args);
  }

  /**
   * Checks that a mandatory setting has a value.
   * @param name the name of the setting.
   * @param value the value to check
   * @return true if value is not null and not empty, false otherwise. If false an error message is added to the messages of this task.
   */
  protected boolean checkNotNull(String name, String value) {
    // A value that is only whitespace counts as missing.
    if (value == null || value.trim().length() == 0) {
      addErrorMessage("property_null", name);
      return false;
    }
    return true;
  }

  /**
   * The steps of the actual task
   * @return the return code of the task
   * @throws Exception if the task fails
   */
  protected abstract int doExecute() throws Exception;

  /**
   *
   * @return the return code of the performed task.
   */
  public int execute() {
    try {
      return doExecute();
    }
    catch (Throwable ex) {
      // The exception text is passed as a message key. Unless the bundle happens to hold that key,
      // it is shown as it is.
      addErrorMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
      return InstallationErrorCodes.UNKNOWN_ERROR;
    }
  }

  public DBSystemConfiguration getConfigRepository() {
    return configRepository;
  }

  public MessageLogger getMessageLogger() {
    return messageLogger;
  }

  public List<Message> getMessages() {
    return messages;
  }
  public boolean isPrintMessages() {
    return printMessages;
  }
  public void setConfigRepository(DBSystemConfiguration configRepository) {
    this.configRepository = configRepository;
  }

  public void setMessageLogger(MessageLogger messageLogger) {
    this.messageLogger = messageLogger;
  }

  public void setPrintMessages(boolean printMessages) {
    this.printMessages = printMessages;
  }
}

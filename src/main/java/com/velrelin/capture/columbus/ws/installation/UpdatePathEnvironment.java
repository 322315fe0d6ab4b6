/*
 * Runs an external path-update program with the path element as its only argument. It maps the
 * program's exit code to messages: 0 means updated and -2 means unchanged, and both return 0. -3
 * gives a no-access warning, and any other code gives an error, and both of these return 1.
 */
package com.velrelin.capture.columbus.ws.installation;

public class UpdatePathEnvironment extends InstallationTask {
  private String pathUpdateExe;

  private String pathElement;

  public String getPathElement() {
    return pathElement;
  }

  public void setPathElement(String pathElement) {
    this.pathElement = pathElement;
  }

  public String getPathUpdateExe() {
    return pathUpdateExe;
  }

  public void setPathUpdateExe(String pathUpdateExe) {
    this.pathUpdateExe = pathUpdateExe;
  }

  public UpdatePathEnvironment() {
  }

  @Override
  protected int doExecute() throws Exception {
    if (!checkNotNull("pathElement", pathElement)) {
      return InstallationErrorCodes.MISSING_MANDATORY_SETTING;
    }

    ProcessBuilder pb = new ProcessBuilder(pathUpdateExe, pathElement);
    Process p = pb.start();
    // -999 marks "not finished yet". The loop polls up to 20 times with 200 ms pauses, roughly
    // four seconds. A process still running after that keeps -999 and falls through to the error
    // branch.
    int exitCode = -999;
    for (int i = 0; i < 20; ++i) {
      if (exitCode != -999) {
        break;
      }
      try {
        exitCode = p.exitValue();
      }
      catch (IllegalThreadStateException ex) {
        Thread.sleep(200);
        // we wait, if process is still alive
      }
    }
    if (exitCode == 0) {
      addInfoMessage("path.updated", pathElement);
      return 0;
    }
    if (exitCode == -2) {
      addInfoMessage("path.unmodified", pathElement);
      return 0;
    }
    if (exitCode == -3) {
      addWarningMessage("path.noaccess", pathElement);
      return 1;
    }
    addErrorMessage("path.error", pathElement);
    return 1;
  }

}

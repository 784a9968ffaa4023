/*
 * Operations a bootstrap diagnostics view offers: a status message, appended log lines and traces,
 * configuration paths and display.
 */
package tordarex.bootstrap;

public interface BootstrapPanelInterface {

    public void setMensagem(String msg);

    public void appendDiagnostico(String text);

    public void showDialog();

    public void printExceptionTrace(Exception ex);

    public void setCodebase(String codebase);
    public void setInstalldir(String installdir);
}

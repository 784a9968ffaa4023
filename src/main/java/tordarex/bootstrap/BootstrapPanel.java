/*
 * Builds a Swing panel that shows a status message, a read-only diagnostic log, the install
 * directory and codebase, and buttons that run network checks through TordarexNetworkDiagnostic.
 * The two setters store codebase and installdir, and the Diagnóstico button later passes them to
 * the diagnostic together with the panel itself; any address it returns fills the IP field. The
 * log methods and showDialog can be called from any thread: off the event dispatch thread they
 * repost themselves to it. Off that thread, showDialog also blocks the caller until the dialog is
 * hidden. The test-connection button stays disabled until the IP field holds non-blank text.
 */
package tordarex.bootstrap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class BootstrapPanel extends JPanel implements BootstrapPanelInterface {

    /**
     * Kept for the Diagnóstico action, together with installdir below.
     */
    private String codebase;
    private String installdir;

    /**
     * Bound to the Limpar button; empties the whole diagnostic log but leaves the message field as
     * it is.
     */
    private void limparActionPerformed(ActionEvent evt) {
        diagnostico.setText("");
    }
    private JTextField codebaseField;
    private JLabel copyrightLabel;

    /**
     * The only constructor builds every widget, so the public setters and log methods work as soon
     * as an instance exists.
     */
    public BootstrapPanel() {
        initComponents();
    }

    /**
     * Null disables the Diagnóstico button and leaves the codebase field showing its previous
     * text; a later non-null call updates the field but does not enable the button again.
     */
    @Override
    public void setCodebase(String codebase) {
        this.codebase = codebase;
        if (codebase == null) {
            diagnosticoButton.setEnabled(false);
        } else {
            this.codebaseField.setText(codebase);
        }

    }

    /**
     * Stores the directory for the diagnostic action and shows it in the read-only field.
     */
    @Override
    public void setInstalldir(String installdir) {
        this.installdir = installdir;
        this.installdirField.setText(installdir);

    }

    /**
     * Shows this panel in the given dialog, or in a new modeless dialog titled TordarexBootstrap
     * when null. On the event dispatch thread it returns right after making the dialog visible; on
     * any other thread it runs itself on the event thread via invokeAndWait and then blocks until
     * the dialog is hidden.
     */
    private void showDialog(JDialog dialog) {

        // Swing reads these properties when it first picks its look and feel, so they only matter
        // if that has not yet happened in this JVM.
        System.setProperty("swing.defaultlaf", "javax.swing.plaf.metal.MetalLookAndFeel");
        System.setProperty("swing.metalTheme", "ocean");

        if (dialog == null) {
            dialog = new JDialog((Frame) null, "TordarexBootstrap");
        }
        if (SwingUtilities.isEventDispatchThread()) {
            // Adding the panel moves it into this dialog; pack then sizes the window from the
            // panel's 700x500 preferred size, and a null relative component centres it on screen.
            dialog.add(this);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        } else {
            // Effectively final copy so the anonymous Runnable and the polling loop below can
            // reach the dialog.
            final JDialog dialog2 = dialog;

            try {
                // invokeAndWait returns only after the nested call has run on the event thread, so
                // the dialog is already visible when polling starts.
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        showDialog(dialog2);
                    }
                });

            } catch (InterruptedException ex) {
                // Failures are logged and not rethrown; if the dialog never became visible, the
                // loop below ends at once.
                Logger.getLogger(BootstrapPanel.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(BootstrapPanel.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Block the calling thread until the dialog is closed
            while (dialog2.isVisible()) {
                try {
                    // Polls every 100 ms; an interrupt is logged and the wait goes on, so the
                    // caller returns only once the dialog is hidden.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Logger.getLogger(BootstrapPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Shows the panel in a newly created dialog; the private overload holds the threading and
     * blocking rules.
     */
    @Override
    public void showDialog() {

        this.showDialog(null);

    }

    /**
     * Appends the text plus a newline to the log. Off the event thread the call is reposted with
     * invokeLater and returns before the text appears. Calls from one thread keep their order
     * because the event queue runs them first in, first out.
     */
    @Override
    public void appendDiagnostico(final String append) {
        if (SwingUtilities.isEventDispatchThread()) {
            diagnostico.append(append);
            diagnostico.append("\n");
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    appendDiagnostico(append);
                }
            });
        }
    }

    /**
     * Writes a framed block: a dashed line, the exception message, each stack frame prefixed with
     * two dashes, and a closing dashed line. An exception without a message prints the text
     * "null". Off the event thread it is reposted in the same way as appendDiagnostico.
     */
    @Override
    public void printExceptionTrace(final Exception ex) {
        if (SwingUtilities.isEventDispatchThread()) {
            diagnostico.append("-------------------------\n");
            diagnostico.append(ex.getMessage() + "\n");
            for (StackTraceElement stack : ex.getStackTrace()) {
                diagnostico.append("--" + stack.toString() + "\n");
            }
            diagnostico.append("-------------------------\n");
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    printExceptionTrace(ex);
                }
            });
        }
    }

    /**
     * Sets the status field on the calling thread; unlike the log methods it does not post to the
     * event dispatch thread.
     */
    @Override
    public void setMensagem(String msg) {
        this.mensagem.setText(msg);
    }

    //<editor-fold defaultstate="collapsed" desc="netbeans gui">
    private void initComponents() {

        // Called once from the constructor. Row 0 of this panel holds the message bar, row 1 the
        // Configuração panel and row 2 the Informação panel, which alone has vertical weight and
        // so takes any extra height.
        jPanel1 = new JPanel();
        mensagem = new JTextField();
        jLabel1 = new JLabel();
        limpar = new JButton();
        diagnosticoButton = new JButton();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        diagnostico = new JTextArea();
        jPanel3 = new JPanel();
        interfacesRede = new JButton();
        testarLigacao = new JButton();
        jLabel2 = new JLabel();
        ligacaoIp = new JTextField();
        jLabel3 = new JLabel();
        ligacaoInterface = new JTextField();
        jPanel5 = new JPanel();
        tordarexLabel = new JLabel();
        copyrightLabel = new JLabel();
        jPanel4 = new JPanel();
        jLabel4 = new JLabel();
        installdirField = new JTextField();
        jLabel5 = new JLabel();
        codebaseField = new JTextField();
        GridBagConstraints gridBagConstraints;

        setBackground(new Color(229, 229, 246));
        setMinimumSize(new Dimension(700, 500));
        setPreferredSize(new Dimension(700, 500));
        setLayout(new GridBagLayout());

        jPanel1.setBackground(new Color(229, 229, 246));
        jPanel1.setLayout(new GridBagLayout());

        mensagem.setEditable(false);
        mensagem.setFont(new Font("Tahoma", Font.PLAIN, 12)); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        // With weightx 1 the message field takes the bar's spare width. The label sits in column
        // 0, Diagnóstico in column 2 and Limpar in column 3, whatever order they are added in.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        jPanel1.add(mensagem, gridBagConstraints);

        jLabel1.setText("Mensagem:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        jPanel1.add(jLabel1, gridBagConstraints);

        limpar.setText("Limpar");
        limpar.setMaximumSize(new Dimension(120, 30));
        limpar.setMinimumSize(new Dimension(120, 30));
        limpar.setPreferredSize(new Dimension(120, 30));
        limpar.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                limparActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        jPanel1.add(limpar, gridBagConstraints);

        diagnosticoButton.setText("Diagnóstico");
        diagnosticoButton.setMaximumSize(new Dimension(120, 30));
        diagnosticoButton.setMinimumSize(new Dimension(120, 30));
        diagnosticoButton.setPreferredSize(new Dimension(120, 30));
        diagnosticoButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                diagnosticoButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        jPanel1.add(diagnosticoButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(jPanel1, gridBagConstraints);

        jPanel2.setBackground(new Color(229, 229, 246));
        jPanel2.setBorder(BorderFactory.createTitledBorder("Informação"));
        jPanel2.setLayout(new GridBagLayout());

        // Read-only and word-wrapped, so long diagnostic lines wrap instead of scrolling sideways.
        diagnostico.setColumns(20);
        diagnostico.setEditable(false);
        diagnostico.setLineWrap(true);
        diagnostico.setRows(5);
        diagnostico.setWrapStyleWord(true);
        jScrollPane1.setViewportView(diagnostico);

        // Default relative constraints put the scroll pane in the first cell of Informação, with
        // the footer (row 2) and the Teste panel (row 4) stacked below it. Its weights give it all
        // the spare space.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        jPanel2.add(jScrollPane1, gridBagConstraints);

        // Nested inside Informação rather than added at the top level, so it sits under the log
        // area.
        jPanel3.setBackground(new Color(249, 231, 186));
        jPanel3.setBorder(BorderFactory.createTitledBorder("Teste"));
        jPanel3.setLayout(new GridBagLayout());

        interfacesRede.setText("Interfaces de Rede");
        interfacesRede.setMaximumSize(new Dimension(165, 30));
        interfacesRede.setMinimumSize(new Dimension(165, 30));
        interfacesRede.setPreferredSize(new Dimension(165, 30));
        interfacesRede.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                interfacesRedeActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        jPanel3.add(interfacesRede, gridBagConstraints);

        testarLigacao.setText("Testar ligação");
        // Starts disabled; ligacaoIpCaretUpdate enables it once the IP field holds non-blank text.
        testarLigacao.setEnabled(false);
        testarLigacao.setMaximumSize(new Dimension(130, 30));
        testarLigacao.setMinimumSize(new Dimension(130, 30));
        testarLigacao.setPreferredSize(new Dimension(130, 30));
        testarLigacao.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                testarLigacaoActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // Columns 0, 1, 2, 5, 6 and 9 are used with gaps between them; empty GridBagLayout columns
        // take no width, so the numbers only set the left-to-right order.
        gridBagConstraints.gridx = 9;
        gridBagConstraints.gridy = 3;
        jPanel3.add(testarLigacao, gridBagConstraints);

        jLabel2.setText("Testar ligação ao IP:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(10, 10, 10, 5);
        jPanel3.add(jLabel2, gridBagConstraints);

        ligacaoIp.setColumns(9);
        // Fires on every edit and caret move, which keeps the test button's state in step with the
        // field text.
        ligacaoIp.addCaretListener(new CaretListener() {

            @Override
            public void caretUpdate(CaretEvent evt) {
                ligacaoIpCaretUpdate(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 0, 10, 10);
        jPanel3.add(ligacaoIp, gridBagConstraints);

        jLabel3.setText("Na interface:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(10, 10, 10, 5);
        jPanel3.add(jLabel3, gridBagConstraints);

        ligacaoInterface.setColumns(4);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Spare width is split by column weight against the IP field's 1.0, so 130 extra pixels
        // give about 100 to the IP field and 30 to this one.
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new Insets(10, 0, 10, 10);
        jPanel3.add(ligacaoInterface, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        jPanel2.add(jPanel3, gridBagConstraints);

        // Not opaque, so the Informação background shows behind the footer labels.
        jPanel5.setOpaque(false);
        jPanel5.setLayout(new GridBagLayout());

        tordarexLabel.setFont(new Font("Tahoma", Font.PLAIN, 10)); // NOI18N
        tordarexLabel.setText("TordaRex - Aplicação integrada para a gestão de consultórios");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        jPanel5.add(tordarexLabel, gridBagConstraints);

        copyrightLabel.setFont(new Font("Tahoma", Font.PLAIN, 10)); // NOI18N
        copyrightLabel.setText("Copyright (c) 2003-2011 Exemplo Software");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        jPanel5.add(copyrightLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jPanel5, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jPanel2, gridBagConstraints);

        jPanel4.setBackground(new Color(249, 231, 186));
        jPanel4.setBorder(BorderFactory.createTitledBorder("Configuração"));
        jPanel4.setLayout(new GridBagLayout());

        jLabel4.setText("Dir. corrente");
        // Default relative constraints place the four Configuração components in one row, in the
        // order they are added.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(jLabel4, gridBagConstraints);

        installdirField.setColumns(20);
        installdirField.setEditable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(installdirField, gridBagConstraints);

        jLabel5.setText("Codebase");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(jLabel5, gridBagConstraints);

        codebaseField.setColumns(20);
        codebaseField.setEditable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(codebaseField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        add(jPanel4, gridBagConstraints);
    }

    /**
     * Runs the bootstrap diagnostic with the stored codebase and install directory and passes this
     * panel as well. A non-null returned address is written into the IP field as its numeric host
     * address.
     */
    private void diagnosticoButtonActionPerformed(ActionEvent evt) {
        InetAddress address = TordarexNetworkDiagnostic.makeDiagnosticForBootstrap(codebase, installdir, this);
        if (address != null) {
            this.ligacaoIp.setText(address.getHostAddress());
        }
    }

    /**
     * Passes this panel to the network interface listing.
     */
    private void interfacesRedeActionPerformed(ActionEvent evt) {
        TordarexNetworkDiagnostic.showNetworkInterfaces(this);

    }

    /**
     * Sends the raw IP and interface field text, untrimmed, to the connection test.
     */
    private void testarLigacaoActionPerformed(ActionEvent evt) {
        TordarexNetworkDiagnostic.testConnection(this, ligacaoIp.getText(), ligacaoInterface.getText());

    }

    private void ligacaoIpCaretUpdate(CaretEvent evt) {
        if ("".equals(ligacaoIp.getText().trim())) {
            testarLigacao.setEnabled(false);
        } else {
            testarLigacao.setEnabled(true);
        }

    }
    /**
     * Widgets created in initComponents; each is non-null once the constructor returns, which the
     * public methods rely on.
     */
    private JButton diagnosticoButton;
    private JTextArea diagnostico;
    private JButton interfacesRede;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JScrollPane jScrollPane1;
    private JTextField installdirField;
    private JTextField ligacaoInterface;
    private JTextField ligacaoIp;
    private JButton limpar;
    private JTextField mensagem;
    private JLabel tordarexLabel;
    private JButton testarLigacao;
    // End of variables declaration
    //</editor-fold>
}

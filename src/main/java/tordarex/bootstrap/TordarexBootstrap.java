/*
 * Starts the application by reading two .ini property files from the working directory, applying
 * command-line overrides, and then loading the loader class from the codebase through a
 * URLClassLoader. It then calls that class's static LOADNOVIGEST method, passing the loader and
 * the arguments unchanged. The property helpers convert between .ini files, Preferences and
 * Properties. The key PROPERTIESFILENAME travels inside each Properties object, so saveProperties
 * knows which file to write back to. Failures are reported through a reflectively created
 * bootstrap panel or a plain Swing error dialog, and then System.exit ends the process.
 */
package tordarex.bootstrap;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *
 * The main class that bootstraps the TordaRex application. It loads tordarex.loader.TordarexLoader from
 * codebase+"/novigestloader.jar" and needs the bootstrap panel in tordarex.bootstrap.BootstrapPanel
 * 
 */
public class TordarexBootstrap {
    /**
     * Creates the panel by class name, so this class needs only BootstrapPanelInterface at compile
     * time. It returns null when the class exists but does not implement that interface. It ends
     * the process with exit code -1 when the class cannot be found, instantiated or accessed. The
     * returns after System.exit are only there because the compiler cannot know that exit does not
     * return.
     */
    private static BootstrapPanelInterface getBootstrapPanel(String codebase, String installdir) {
        try {
            Object panel= Class.forName("tordarex.bootstrap.BootstrapPanel").newInstance();
            if (!(panel instanceof BootstrapPanelInterface))
                return null;
            BootstrapPanelInterface p=(BootstrapPanelInterface)panel;
            p.setCodebase(codebase);
            p.setInstalldir(installdir);
            return p;
        } catch (InstantiationException ex) {
            LOG.log(Level.SEVERE, null, ex);
            System.exit(-1);
            return null;
        } catch (IllegalAccessException ex) {
            LOG.log(Level.SEVERE, null, ex);
            System.exit(-1);
            return null;
        } catch (ClassNotFoundException ex) {
            LOG.log(Level.SEVERE, null, ex);
            System.exit(-1);
            return null;
        }
    }

    /**
     * Shared by every method here. main attaches a file handler to it partway through, so messages
     * logged before that point reach only the default handlers.
     */
    private static final Logger LOG = Logger.getLogger(TordarexBootstrap.class.getName());

    /**
     * Copies every key of the Preferences node into a new Properties. An empty string is used for
     * a key whose value is gone by the time get runs. Returns null if the backing store cannot be
     * read.
     */
    static Properties getPropertiesBasedOnPreferences(Preferences prefs) {
        try {
            Properties prop=new Properties();
            String items[]= prefs.keys();
            for (int i= 0; i<items.length; i++) {
                prop.put(items[i], prefs.get(items[i], ""));
            }
            return prop;
        } catch (BackingStoreException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Builds a Properties for the file named by filenameprefix and writes it to disk at once
     * through saveProperties. It holds only CODEBASE, APPLICATION and PROPERTIES from the node,
     * plus PROPERTIESFILENAME. For example, prefix "tordarex" gives "tordarex.ini", while
     * "app.ini" is kept as is.
     */
    static Properties createPropertiesBasedOnPreferences(Preferences prefs, String filenameprefix) {
        try {
            String propertiesFileName=filenameprefix.endsWith(".ini")?filenameprefix:filenameprefix+".ini";
            Properties prop=new Properties();
            prop.put("PROPERTIESFILENAME", propertiesFileName);

            String items[]= prefs.keys();
            for (int i= 0; i<items.length; i++) {
                if (items[i].equals("CODEBASE")||
                        items[i].equals("APPLICATION")||
                        items[i].equals("PROPERTIES")
                        )
                    prop.put(items[i], prefs.get(items[i], ""));
            }
            TordarexBootstrap.saveProperties(prop);
            return prop;
        } catch (BackingStoreException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return null;
        }

    }
    
    /**
     * Loads filenameprefix.ini relative to the working directory, adding .ini as in
     * createPropertiesBasedOnPreferences. A missing file yields null, except for
     * novigestproperties (case ignored), which is created empty. The file name is put under
     * PROPERTIESFILENAME before load, so a PROPERTIESFILENAME entry inside the file replaces it. A
     * read error during load is only logged, and the Properties read so far is still returned.
     */
    static Properties getProperties(String filenameprefix) {
        Properties p= new Properties();
        String propertiesFileName= filenameprefix.endsWith(".ini") ? filenameprefix : filenameprefix+".ini";
        File f= new File(propertiesFileName);
        if (!f.exists()) {
            if(!filenameprefix.equalsIgnoreCase("novigestproperties"))
                return null;
            try {
                f.createNewFile();
            } catch (IOException ex) {
                Logger.getLogger(TordarexBootstrap.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }
        if (!f.canRead()) {
            LOG.warning("Cannot read file "+f);
            return null;
        }
        p.put("PROPERTIESFILENAME", propertiesFileName);
        try {
            p.load(new FileInputStream(f));
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return p;
    }

    /**
     * Writes the Properties to the file named by its own PROPERTIESFILENAME entry, or to
     * tordarex.ini in the working directory when that entry is absent. The PROPERTIESFILENAME
     * entry itself is written too, under a header stamped with the save time. A write failure is
     * only logged, so callers cannot tell that the save was lost.
     */
    static void saveProperties(Properties prefs) {
        String propertiesFileName=prefs.getProperty("PROPERTIESFILENAME","tordarex.ini");

        File propertiesFile=new File(propertiesFileName);
        try {
            prefs.store(new FileOutputStream(propertiesFile),"SAVED ON "+new SimpleDateFormat("yyyy-MM-dd'/'HH':'mm").format(new Date()));
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }


    /**
     * the main method.
     * @param args one can use -prefs to choose another properties file, -codebase to change the codebase
     * and -help to see the options. All arguments are passed on to the loader
     */
    public static void main(String[] args) {

        // Read first and required. getProperties creates this file when it is missing, so null
        // here means it could not be created or read.
        String ficheiroNomeNG="novigestproperties";
        Properties prefsNG=getProperties(ficheiroNomeNG);
        if (prefsNG==null) {
            showMessage("Erro no ficheiro "+ficheiroNomeNG+".ini."+" Por favor contacte a Exemplar!");
            System.exit(-1);
        }

        String ficheiroNome="tordarex";
        // Unlike the file above, tordarex.ini must already exist. Its CODEBASE is the default
        // codebase.
        Properties prefs=getProperties(ficheiroNome);
        if(prefs==null) {
            showMessage("Erro no ficheiro "+ficheiroNome+".ini."+" Por favor contacte a Exemplar!");
            System.exit(-1);
        }

        // The working directory, not the jar's location, is taken as installdir, and both .ini
        // files are resolved against it as well.
        String installdir=(new File(".")).getAbsolutePath();
        String codebase=prefs.getProperty("CODEBASE",null); //by default codebase comes from tordarex.ini, but -prefs or -codebase may change it
        
        String ficheiroPath=installdir+File.separator+ficheiroNome;

        // Arguments are handled in order. -prefs replaces both the Properties and the codebase,
        // and a later -codebase then overrides the codebase and saves it into the file that -prefs
        // chose. A -codebase given before -prefs is lost. A flag as the last argument, with no
        // value after it, is ignored.
        for (int i=0; i<args.length; i++) {
            if ("-prefs".equals(args[i])&&i+1<args.length) {
                Properties prop=getProperties(args[i+1]);
                if (prop==null) {
                    showMessage("Erro no ficheiro de "+args[i+1]+".ini."+" Por favor contacte a Exemplar!");
                    LOG.warning("Prefs inexistente...");
                    System.exit(0);
                }
                prefs=prop;
                codebase=prefs.getProperty("CODEBASE", null);
            }
            if ("-codebase".equals(args[i])&&i+1<args.length) {
                codebase=args[i+1];
                // Persisted straight away, so this codebase becomes the default on the next start
                // without the option.
                prefs.put("CODEBASE", codebase);
                saveProperties(prefs);
            }
            // Exits with code 0 as soon as -help is reached. Options after it are never processed
            // and the loader is never started.
            if ("-help".equals(args[i])) {
                BootstrapPanelInterface panel=getBootstrapPanel(codebase, installdir);
                panel.setMensagem("Informação da opção -help");
                panel.appendDiagnostico("java -jar novigestbootstrap.jar [-help] [-prefs APPX] [-codebase URL]");
                panel.appendDiagnostico("");
                panel.appendDiagnostico("Opção -help: definir as opções deste comando"  );
                panel.appendDiagnostico("Opção -prefs: adicionar um sufixo a javasoft/prefs/tordarex onde são guardadas as definições (usar antes das outras opções)"  );
                panel.appendDiagnostico("Opção -codebase: definir o URL de onde são carregados os jars para o directório local"  );
                panel.appendDiagnostico(""  );
                panel.appendDiagnostico("!Use o novigestconfig para verificar e configurar restantes itens!"  );
                panel.appendDiagnostico("");
                panel.showDialog();
                System.exit(0);
            }
        }


        try {
            LOG.info("INSTALLDIR IS "+installdir);

            // The log directory comes from LOGDIRNG, then LOGDIR, then a fixed Windows path. The
            // handler appends to novigestbootstrap.log, and a failure to open it is only logged.
            String logdir=prefsNG.getProperty("LOGDIRNG",prefsNG.getProperty("LOGDIR", "C:\\NoviGest\\logs"));
            try {
                FileHandler handler=new FileHandler(logdir+File.separator+"novigestbootstrap.log",true);
                LOG.addHandler(handler);
            } catch (IOException ex) {
                Logger.getLogger(TordarexBootstrap.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SecurityException ex) {
                Logger.getLogger(TordarexBootstrap.class.getName()).log(Level.SEVERE, null, ex);
            }

            LOG.info("CODEBASE IS "+codebase);

            // Nothing can be loaded without a codebase. The panel explains how to set one, and the
            // process then exits with -1.
            if (codebase==null) {
                BootstrapPanelInterface panel=getBootstrapPanel(codebase, installdir);
                panel.setMensagem("Erro: CODEBASE não definido em "+ficheiroPath);
                panel.appendDiagnostico("Use a opção -codebase para definir o URL onde se encontram os jars");
                panel.showDialog();

                LOG.severe("Error, CODEBASE preference not defined. Leaving");
                System.exit(-1);
            }

            // Searched in this order: a codebase C gives C/novigestloader.jar first and C itself
            // second, so classes in the jar take precedence.
            URLClassLoader loader=new URLClassLoader(
                    new URL[]{
                        new URL(codebase+"/novigestloader.jar"),
                        new URL(codebase)
                    }
            );

            for (URL url:loader.getURLs()) {
                LOG.info("LOADER URL "+url);
            }

            Class clazz=loader.loadClass("tordarex.loader.TordarexLoader");
            if (clazz==null) {
                LOG.severe("Could not load class tordarex.loader.TordarexLoader");
                BootstrapPanelInterface panel=getBootstrapPanel(codebase, installdir);
                panel.setMensagem("Erro ao tentar carregar a classe tordarex.loader.TordarexLoader");
                panel.appendDiagnostico("Verifique com o navegador da internet se consegue aceder a '"+codebase+"/novigestloader.jar"+"'");
                panel.showDialog();
                System.exit(-1);
            }
            else {
                // The loader class must declare a public static LOADNOVIGEST(ClassLoader,
                // String[]). It receives this same class loader and every original argument,
                // including -prefs and -codebase and their values. Anything it throws arrives here
                // wrapped in an InvocationTargetException.
                clazz.getMethod("LOADNOVIGEST", ClassLoader.class, String[].class).invoke(null,loader,args);
            }
        } catch (IllegalAccessException ex) {
            // Every reflective or URL failure below follows the same path: it is logged, then
            // shown with its stack trace through mostraExcepcao, which exits.
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex,installdir,codebase);
        } catch (IllegalArgumentException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex,installdir,codebase);
        } catch (InvocationTargetException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex,installdir,codebase);
        } catch (NoSuchMethodException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex,installdir,codebase);
        } catch (SecurityException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex,installdir,codebase);
        } catch (ClassNotFoundException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex,installdir,codebase);
        } catch (MalformedURLException ex) {
            LOG.log(Level.SEVERE, null, ex);
            mostraExcepcao(ex,installdir,codebase);
        }
    }

    /**
     * Shows the exception trace and the codebase in a bootstrap panel, and then ends the process
     * with exit code 0 once showDialog returns.
     */
    private static void mostraExcepcao(Exception ex, String installdir,String codebase) {
        BootstrapPanelInterface panel=getBootstrapPanel(codebase, installdir);
        panel.setMensagem("Ocorreu uma excepção ao tentar arrancar o TordarexLoader");
        panel.appendDiagnostico("A excepção foi a seguinte:");
        panel.printExceptionTrace(ex);
        panel.appendDiagnostico("--------------------------");
        panel.appendDiagnostico("CODEBASE: "+codebase);
        panel.showDialog();
        System.exit(0);

    }

    /**
     * Shows an error dialog with the message and one custom OK button. A custom option object is
     * not wired to close the pane, so its listener hides the enclosing window itself. setVisible
     * on the modal dialog blocks until then, which keeps main from reaching System.exit before the
     * user dismisses it.
     */
    private static void showMessage(String message) {
        Object[] object={
            new JLabel(message)
        };
        final JButton ok= new JButton("OK");
        JOptionPane pane=new JOptionPane(object,
                JOptionPane.ERROR_MESSAGE,
                JOptionPane.YES_NO_OPTION,
                null,
                new Object[]{ok},
                ok
                );

        ok.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                Window w=SwingUtilities.getWindowAncestor(ok);
                if (w!=null) {
                    w.setVisible(false);
                }
            }

        });

        pane.createDialog("Erro").setVisible(true);
    }
}

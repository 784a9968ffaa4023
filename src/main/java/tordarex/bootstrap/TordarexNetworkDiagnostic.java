/*
 * Diagnostic helpers that write their findings as text lines into a BootstrapPanelInterface and
 * log any exceptions. testConnection checks whether a host answers, optionally through one network
 * interface chosen by its 1-based position in enumeration order. showNetworkInterfaces prints
 * every interface with that same numbering, its state and, when up, its addresses.
 * makeDiagnosticForBootstrap follows the launcher's startup path step by step: install directory,
 * codebase URL syntax, then either a local codebase directory or the host's name resolution and
 * reachability, and finally a download of novigestloader.jar. Checked exceptions are caught and
 * turned into panel messages with their traces.
 */
package tordarex.bootstrap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Some static methods to test {@link NetworkInterface} and IP addresses in general. 
 * This module is to guide the user.
 */
public class TordarexNetworkDiagnostic {
    /**
     * Tests if an ip is reachable. Using a particular interface
     * @param addr the IP to test
     * @param nistr the number index of the interface (starting in 1, 0 means to use any)
     */
    public static void testConnection(BootstrapPanelInterface panel,String addr,String nistr) {
        // An unparsable index leaves nint at 0, the value for testing without a specific
        // interface. For example, "abc" or "" falls back to all interfaces.
        int nint=0;
        try {
            nint=Integer.parseInt(nistr);
        } catch(NumberFormatException ex) {}

        NetworkInterface useThisNi=null;
        // Interfaces are counted from 1 in the order NetworkInterface enumerates them, the same
        // counting showNetworkInterfaces prints. An index past the end, or a SocketException,
        // leaves useThisNi null, so the test silently runs on all interfaces instead.
        if (nint>0)
        try {
            Enumeration<NetworkInterface> nis;
            nis= NetworkInterface.getNetworkInterfaces();
            int count=0;
            while(nis.hasMoreElements()) {
                count++;
                NetworkInterface ni=nis.nextElement();
                if (count==nint) {
                    useThisNi=ni;
                    break; //stop counting
                }
            }
        } catch (SocketException ex) {
            Logger.getLogger(TordarexNetworkDiagnostic.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Uses plain isReachable with a 5000 ms timeout. An unreachable host is reported from the
        // return value; a resolution failure or a probe IOException is reported with its trace.
        if (useThisNi==null) {
            panel.appendDiagnostico("A testar a ligação a "+addr+" em todas as interfaces.");
            //pings in general
            InetAddress address;
            try {
                address = InetAddress.getByName(addr);
                try {
                    if (!address.isReachable(5000))
                        panel.appendDiagnostico("IP "+addr+" não está acessível!");
                    else
                        panel.appendDiagnostico("IP "+addr+" contactado com sucesso!");

                } catch (IOException ex) {
                    panel.appendDiagnostico("Ocorreu uma excepção a tentar contactar "+addr);
                    panel.printExceptionTrace(ex);
                    Logger.getLogger(TordarexNetworkDiagnostic.class.getName()).log(Level.SEVERE, null, ex);
                }
            } catch (UnknownHostException ex) {
                panel.appendDiagnostico("Ocorreu uma excepção a resolver "+addr);
                panel.printExceptionTrace(ex);
                Logger.getLogger(TordarexNetworkDiagnostic.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else { //use this ni
            panel.appendDiagnostico("A testar a ligação a "+addr+" na interface "+useThisNi.getName()+":"+useThisNi.getDisplayName());

            try {
                // An interface that is down ends the test before the name is even resolved. A
                // failure to read the interface's state also ends the method.
                if (!useThisNi.isUp()) {
                    panel.appendDiagnostico("A interface "+useThisNi.getName()+":"+useThisNi.getDisplayName() + " não está activa!");
                    return;
                }
            } catch (SocketException ex) {
                panel.appendDiagnostico("Ocorreu uma excepção ao verificar o estado da interface");
                panel.printExceptionTrace(ex);
                Logger.getLogger(TordarexNetworkDiagnostic.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }

            InetAddress address;
            try {
                address = InetAddress.getByName(addr);
                try {
                    // The probe is bound to the chosen interface with a TTL of 7 and the same 5000
                    // ms timeout. A target more than 7 hops away is therefore reported unreachable
                    // even when it is up.
                    if (!address.isReachable(useThisNi,7,5000))
                        panel.appendDiagnostico("IP "+addr+" não está acessível!");
                    else
                        panel.appendDiagnostico("IP "+addr+" contactado com sucesso!");

                } catch (IOException ex) {
                    panel.appendDiagnostico("Ocorreu uma excepção a tentar contactar "+addr);
                    panel.printExceptionTrace(ex);
                    Logger.getLogger(TordarexNetworkDiagnostic.class.getName()).log(Level.SEVERE, null, ex);
                }
            } catch (UnknownHostException ex) {
                panel.appendDiagnostico("Ocorreu uma excepção a resolver "+addr);
                panel.printExceptionTrace(ex);
                Logger.getLogger(TordarexNetworkDiagnostic.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /** 
     * Shows network interfaces and IP addresses in a simple way
     */
    public static void showNetworkInterfaces(BootstrapPanelInterface panel) {
        panel.appendDiagnostico("+++++++++++++++++++");
        panel.appendDiagnostico("INTERFACES DE REDE - se não entender a informação abaixo contacte a Exemplar ");
        panel.appendDiagnostico("Preferencialmente envie também um mail para 'suporte@exemplar.example' com esta informação: CTRL-A (seleccionar todo o texto), CTRL-C (copiar), CTRL-V (colar no mail)");
        panel.appendDiagnostico("+++++++++++++++++++");
        Enumeration<NetworkInterface> nis;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
            int count=0;
            // count grows for every interface, up or down, so the printed numbers are the indices
            // that testConnection accepts.
            while(nis.hasMoreElements()) {
                NetworkInterface ni=nis.nextElement();
                count++;
                // Only interfaces that are up list their addresses, and loopback ones get their
                // own label. A SocketException from isUp on any interface stops the listing, and
                // the closing line saying there are no more interfaces is then not written.
                if (ni.isUp()) {
                    if (ni.isLoopback())
                        panel.appendDiagnostico(Integer.toString(count)+") INTERFACE DE LOOPBACK UP "+ni.getName()+": "+ni.getDisplayName());
                    else
                        panel.appendDiagnostico(Integer.toString(count)+") INTERFACE UP "+ni.getName()+": "+ni.getDisplayName());

                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while(addresses.hasMoreElements()) {
                        InetAddress address=addresses.nextElement();
                        panel.appendDiagnostico("       ENDEREÇO IP '"+address.getHostAddress()+"'");

                    }
                }
                else panel.appendDiagnostico(Integer.toString(count)+") interface down "+ni.getName()+": "+ni.getDisplayName());

            }
            panel.appendDiagnostico("Não existem mais interfaces de rede.");
        } catch (SocketException ex) {
            panel.appendDiagnostico("Ocorreu uma excepção ao listar as interfaces de rede:");
            panel.printExceptionTrace(ex);
            Logger.getLogger(TordarexNetworkDiagnostic.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Make diagnostics for network operations on the given CODEBASE for TordaRex.
     * It reports possible problems
     * @param codebase the codebase to use, file or http url
     * @param installdir the local directory where TordaRex is installed
     * @param panel the panel to show messages and diagnostic info
     * @return the resolved address of the codebase server, or null if it was not resolved
     */
    public static InetAddress makeDiagnosticForBootstrap(String codebase,String installdir,BootstrapPanelInterface panel) {
        panel.appendDiagnostico("*******************");
        panel.appendDiagnostico("DIAGNÓSTICO - se não entender a informação abaixo contacte a Exemplar ");
        panel.appendDiagnostico("Preferencialmente envie também um mail para 'suporte@exemplar.example' com esta informação ");

        panel.appendDiagnostico("A verificar existência de installdir '"+installdir+"'");
        panel.appendDiagnostico("*******************");

        // A missing install directory, or a path that is not a directory, stops the diagnosis with
        // null before the codebase is examined.
        File installDir=new File(installdir);
        if (!installDir.exists()) {
            panel.appendDiagnostico("Installdir '"+installdir+"' não existe!");
            return null;
        }
        if (!installDir.isDirectory()) {
            panel.appendDiagnostico("Installdir '"+installdir+"' não é directório!");
            return null;
        }
        
        panel.appendDiagnostico("Installdir OK");
        panel.appendDiagnostico("A verificar sintaxe do URL do codebase '"+codebase+"'");
        // Stays null unless the host name resolves. Every return on the local-directory and
        // bad-syntax paths therefore gives null.
        InetAddress address=null;
        try {
            URL codebaseURL=new URL(codebase);
            panel.appendDiagnostico("A sintaxe está correcta!");

            //if there is no host then it corresponds to a local directory. Should contain novigestloader.jar
            String host=codebaseURL.getHost();
            // An empty host, as in a file: URL, marks a local codebase, and the URL path is used
            // directly as a file path. For example, file:/x/app is checked as directory /x/app,
            // which should contain novigestloader.jar.
            if ("".equals(host)) { //local dir
                panel.appendDiagnostico("O codebase corresponde a um directório neste computador. A verificar...");
                File file = new File(codebaseURL.getPath());
                // Each outcome of the local check adds one message and then returns null. The else
                // branches govern only their message lines, not the returns after them.
                if (file.exists()) {
                    if (file.isDirectory()) {
                        File file2=new File(file,"novigestloader.jar");
                        if(!file2.exists()){
                            panel.appendDiagnostico("O directório '"+codebaseURL.getPath()+"' não contém o ficheiro novigestloader.jar");
                        }
                        else {
                            panel.appendDiagnostico("O codebase está aparentemente correcto (contém novigestloader.jar)");
                        }
                        return address;
                    }
                    else
                        panel.appendDiagnostico("O codebase '"+codebaseURL.getPath()+"' não corresponde a um directório");
                    return address;
                }
                else
                    panel.appendDiagnostico("O caminho '"+codebaseURL.getPath()+"' especificado pelo codebase não existe");
                return address;
            }

            panel.appendDiagnostico("Servidor a que corresponde o CODEBASE é '"+host+"'");
            panel.appendDiagnostico("A tentar resolver o nome do servidor (ignorar se numérico)...");
            // A name that cannot be resolved returns null with the trace. Once the name resolves,
            // the address is returned on every later path, reachable or not, so a non-null result
            // means only that resolution succeeded.
            try {
                address = InetAddress.getByName(host);
                if (address.isLoopbackAddress())
                    panel.appendDiagnostico("Endereço é de loopback!");
                panel.appendDiagnostico("A tentar contactar (5 segundos) (com ICMP/ECHO) o servidor "+host+" no IP "+address.getHostAddress());

                try {
                    // The host must answer the isReachable probe within 5000 ms before the
                    // download is tried. A server that ignores such probes is reported as
                    // unreachable without the jar ever being fetched.
                    if (!address.isReachable(5000)) {
                        panel.appendDiagnostico("O servidor não está acessível por ICMP/ECHO");
                        panel.appendDiagnostico("Verifique as definições de firewall/protecções no servidor e neste computador");
                        return address;
                    }
                    else {
                        panel.appendDiagnostico("O servidor está acessível através de ICMP/ECHO");
                        panel.appendDiagnostico("A tentar carregar o ficheiro novigestloader.jar");

                        // Built from the codebase string the same way main builds its first
                        // class-loader URL, so the download tests the exact location the launcher
                        // loads from.
                        URL loaderURL=new URL(codebase+"/novigestloader.jar");
                        try {
                            InputStream stream= loaderURL.openStream();
                            // The buffer keeps the byte-at-a-time loop below from making one
                            // underlying read per byte.
                            if (!(stream instanceof BufferedInputStream))
                                stream=new BufferedInputStream(stream);
                            int count=0;
                            // Reads to the end of the stream, only to count the bytes. An empty
                            // response gives count 0 and is reported as a failed load, with hints
                            // about the URL and proxy settings.
                            while (stream.read()>=0)
                                count++;
                            if (count>0) {
                                panel.appendDiagnostico("OK: Carregados "+count+" bytes de novigestloader.jar");
                                panel.appendDiagnostico("Mais nada a diagnosticar...");
                                return address;
                            }
                            else {
                                panel.appendDiagnostico("Não foi possível carregar o ficheiro novigestloader.jar");
                                panel.appendDiagnostico("Verifique o URL '"+codebase+"/novigestloader.jar'"+" no navegador internet");
                                panel.appendDiagnostico("Verifique as definições de proxy do navegador e do java");
                                return address;
                            }
                        } catch (IOException ex) {
                            panel.appendDiagnostico("Não foi possível aceder ao ficheiro novigestloader.jar (verifique excepção abaixo)");
                            panel.appendDiagnostico("Verifique o URL '"+codebase+"/novigestloader.jar"+"' no navegador internet");
                            panel.appendDiagnostico("Verifique as definições de proxy do navegador e do java");
                            Logger.getLogger(TordarexNetworkDiagnostic.class.getName()).log(Level.SEVERE, null, ex);
                            panel.printExceptionTrace(ex);
                            return address;

                        }

                    }
                } catch (IOException ex) {
                    // This handler receives an IOException thrown by the isReachable probe.
                    // Exceptions from the download have their own handler above.
                    panel.appendDiagnostico("Não foi possível aceder ao ficheiro novigestloader.jar (verifique excepção abaixo)");
                    panel.printExceptionTrace(ex);
                    Logger.getLogger(TordarexNetworkDiagnostic.class.getName()).log(Level.SEVERE, null, ex);
                    return address;
                }

            } catch (UnknownHostException ex) {
                Logger.getLogger(TordarexNetworkDiagnostic.class.getName()).log(Level.SEVERE, null, ex);
                panel.appendDiagnostico("Não é possível resolver para IP o host "+host);
                panel.printExceptionTrace(ex);
                return address;
            }


        } catch (MalformedURLException ex) {
            // A codebase that URL cannot parse ends the diagnosis here with null, after its trace
            // is shown.
            panel.appendDiagnostico("A sintaxe do URL do codebase não é correcta!");
            Logger.getLogger(TordarexNetworkDiagnostic.class.getName()).log(Level.SEVERE, null, ex);
            panel.printExceptionTrace(ex);
            return address;
        }
    }

}

package tordarex.loader;

import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Stand-in for the TordaRex application's loader (novigestloader.jar), which is the maker's and is not
 * part of this project. It only prints what the bootstrap handed on.
 */
public class TordarexLoader {
    public static void LOADNOVIGEST(ClassLoader loader, String[] args) {
        System.out.println("TordarexLoader.LOADNOVIGEST args=" + Arrays.toString(args)
                + " urls=" + Arrays.toString(((URLClassLoader) loader).getURLs()));
    }
}

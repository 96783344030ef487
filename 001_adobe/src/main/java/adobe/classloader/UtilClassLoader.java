package adobe.classloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class UtilClassLoader extends ClassLoader {

    public UtilClassLoader() {
    }

    /**
     * Reads com/ddtek/util/UtilType2DLLInterface.class from the same directory tree or jar as this
     * class and defines it. Returns null for any other URL scheme or on any Exception.
     */
    public synchronized Class loadInterfaceClass() {
        int len;
        InputStream is = null;
        JarFile jf = null;
        ZipEntry ze = null;
        String url;
        String path = "";

        try {

            /**
             * Determine location of interface class by deriving the path from
             * the path of this class itself, replacing this class's path with
             * com/ddtek/util/UtilType2DLLInterface.class
             */
            String fullClassName = this.getClass().getName();

            // For example, "adobe.classloader.UtilClassLoader" gives "UtilClassLoader".
            String classNameOnly = fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
            /* Should be: UtilClassLoader */

            URL utilClassUrl = this.getClass().getResource(classNameOnly + ".class");
            // For example, "adobe/classloader/UtilClassLoader.class", which is the part of the URL
            // that gets swapped for the interface class path.
            String utilClassNamePath = fullClassName.replace('.', '/') + ".class";

            String utilClassPath = "";

            url = URLDecoder.decode(utilClassUrl.toString().replace("+", "%2B"), "UTF-8");

            if (url.startsWith("file:/")) {

                // Drops the 5-character "file:" prefix and keeps the root, so
                // "file:/lib/adobe/classloader/UtilClassLoader.class" becomes
                // "/lib/adobe/classloader/UtilClassLoader.class".
                utilClassPath = url.substring(5);

                // replaceAll takes a regular expression, so each '.' in ".class" matches any
                // character.
                path = utilClassPath.replaceAll(utilClassNamePath, "com/ddtek/util/UtilType2DLLInterface.class");

                File interfaceClassFile = new File(path);
                is = new FileInputStream(interfaceClassFile);
                // The file length is narrowed to int because the whole class is read into one
                // array.
                len = (int) interfaceClassFile.length();
            } else if (url.startsWith("jar:file:/")) {
                String jarFilePath;
                String classEntryPath;
                int index;

                // Drops the 9-character "jar:file:" prefix and keeps the root.
                utilClassPath = url.substring(9);

                // In "/lib/x.jar!/adobe/classloader/UtilClassLoader.class", index+3 ends the jar
                // path after "jar", and index+5 skips "jar!/" to reach the entry path.
                index = utilClassPath.indexOf("jar!");

                /* path of the jar file itself */
                jarFilePath = utilClassPath.substring(0, index + 3);

                /* entry path of this class inside the jar */
                classEntryPath = utilClassPath.substring(index + 5);

                /* entry path of the interface class inside the jar */
                classEntryPath
                        = classEntryPath.replaceAll(utilClassNamePath, "com/ddtek/util/UtilType2DLLInterface.class");

                jf = new JarFile(jarFilePath);
                ze = jf.getEntry(classEntryPath);
                is = jf.getInputStream(ze);
                // getSize gives -1 when the size is unknown. The negative array size then throws,
                // and the method returns null. A missing entry also ends in null.
                len = (int) ze.getSize();
            } else {
                return null;
            }

            byte[] classBytes = new byte[len];

            // Reads repeat because one read may return fewer bytes than asked.
            for (int currentBytesRead, totalBytesRead = 0; totalBytesRead < len;) {
                if ((currentBytesRead = is.read(classBytes, totalBytesRead, classBytes.length - totalBytesRead)) > 0) {
                    totalBytesRead += currentBytesRead;
                } else if (currentBytesRead < 0) {
                    // the file ended early
                    return null;
                }
            }

            // Reuses an earlier definition, since defining the same name twice in one loader
            // throws LinkageError.
            Class loadedClass = findLoadedClass("com.ddtek.util.UtilType2DLLInterface");

            if (loadedClass == null) {
                loadedClass = defineClass("com.ddtek.util.UtilType2DLLInterface",
                                          classBytes, 0, classBytes.length);
            }

            return loadedClass;

        } catch (Exception e) {
            // A missing file or entry, or an I/O failure, yields null instead of an exception.
            return null;
        } finally {
            // Close failures are ignored so that the jar below is still closed.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception er) {
                }
            }

            if (jf != null) {
                try {
                    jf.close();
                } catch (Exception er) {
                }
            }

            is = null;
            jf = null;
            ze = null;
        }
    }
}

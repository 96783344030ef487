/*
 * Creates one shared UtilClassLoader lazily on the first getLoader call, using the nested
 * holder-class idiom.
 */
package adobe.classloader;

public class ClassLoaderHolder {

    private static class InstanceHolder {

        private static final UtilClassLoader instance = new UtilClassLoader();
    }

    public static UtilClassLoader getLoader() {
        return InstanceHolder.instance;
    }
}

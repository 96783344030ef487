package adobe.jdbc.sqlserverbase;

/**
 * Each check returns true, so nothing is refused here.
 */
public class BaseLicense {
    private static String footprint = "$Revision: #2 $";

    public BaseLicense() {

    }

    // CPU limit check; always passes.
    public boolean doCPUCheck() {
        return true;
    }

    // License term check; always passes.
    public boolean doLicenseTermCheck() {
        return true;
    }

}

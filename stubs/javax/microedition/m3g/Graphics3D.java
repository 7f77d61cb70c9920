/*
 * Stand-in for M3G's Graphics3D (no package on the registries serves it): the game only takes
 * the instance and never renders with it.
 */
package javax.microedition.m3g;

/**
 * Only getInstance exists; M3G's bindTarget, render and releaseTarget are absent.
 */
public class Graphics3D {

    private static Graphics3D instance;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }
}

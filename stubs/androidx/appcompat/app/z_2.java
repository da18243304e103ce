/*
 * Stand-in for an AppCompat internal under a machine-made name: AboutActivity and
 * IntroPolicyActivity read its static field b before their setup.
 */
package androidx.appcompat.app;

public class z_2 {
    public static final x_2 b = new x_2();
}

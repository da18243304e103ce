/*
 * Stand-in for an AppCompat widget internal under a machine-made name: AboutActivity and
 * IntroPolicyActivity read its static field a before their setup.
 */
package androidx.appcompat.widget;

public class f4_2 {
    public static int a;
}

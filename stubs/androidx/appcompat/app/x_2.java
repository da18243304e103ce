/*
 * Stand-in for an AppCompat internal under a machine-made name: AboutActivity and
 * IntroPolicyActivity only read z_2.b, of this type, before their setup.
 */
package androidx.appcompat.app;

public class x_2 {
}

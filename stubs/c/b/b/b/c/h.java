/* Stand-in for Play services' "repairable" exception, thrown by the provider installer. */
package c.b.b.b.c;

public class h extends Exception {
}

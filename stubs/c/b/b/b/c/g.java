/* Stand-in for Play services' "not available" exception, thrown by the provider installer. */
package c.b.b.b.c;

public class g extends Exception {
}

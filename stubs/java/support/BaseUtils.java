// Stand-in for the Kotlin stdlib's renamed multi-file facade superclass that CollectionBase extends;
// it declares nothing.
package support;

public class BaseUtils {
}

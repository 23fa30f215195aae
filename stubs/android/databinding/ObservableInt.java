// Replaces the data-binding library's ObservableInt: only a variable type of ContainerBinding here.
package android.databinding;

/**
 * Holds no value, unlike the library's, which has get and set.
 */
public class ObservableInt {
}

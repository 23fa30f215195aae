// Replaces the data-binding library's DataBindingComponent: the (unused) component a binding is created with.
package android.databinding;

public interface DataBindingComponent {
}

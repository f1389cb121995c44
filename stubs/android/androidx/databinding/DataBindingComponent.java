/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which no registry
 * serves here. The app binds no custom adapters, so the component declares nothing.
 */
package androidx.databinding;

public interface DataBindingComponent {
}

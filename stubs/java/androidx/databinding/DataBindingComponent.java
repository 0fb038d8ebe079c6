/*
 * Stand-in for the androidx.databinding runtime, which no reachable registry serves. A real build
 * generates this interface per app; the app declares no binding adapters, so it has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}

/*
 * A final specialization of LifecycleDialogCallback with no members of its own, so it keeps all
 * inherited behavior.
 */
package app.apicall;

public final class CancelableDialogCallback extends LifecycleDialogCallback {
}

/*
 * Abstract base type that is both a LifecycleCallback and a dialog OnCancelListener.
 */
package app.apicall;

import android.content.DialogInterface;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public abstract class LifecycleDialogCallback extends LifecycleCallback
        implements DialogInterface.OnCancelListener {

}

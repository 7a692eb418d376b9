/*
 * Reports whether an attempt to create a shortcut succeeded.
 */
package valmeMex.valmeMex.generic;

public interface ShortcutCreationResultCallback
{
    void onFinish(boolean success);
}

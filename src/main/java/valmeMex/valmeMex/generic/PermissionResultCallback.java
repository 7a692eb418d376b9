/*
 * Receives the raw grant results and an overall Status from BaseActivity.
 */
package valmeMex.valmeMex.generic;

public interface PermissionResultCallback
{
    void onPermissionResult(int[] grantResults, Status result);
}

/*
 * Receives an activity result that BaseActivity matched by request code.
 */
package valmeMex.valmeMex.generic;

import android.content.Intent;

public interface ActivityResultHandler
{
    void onActivityResult(int resultCode, Intent data);
}

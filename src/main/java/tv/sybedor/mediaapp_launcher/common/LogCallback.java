/*
 * Callback that receives log messages as plain strings.
 */
package tv.sybedor.mediaapp_launcher.common;

public interface LogCallback
{
    void onLog(String str);
}

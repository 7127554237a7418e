/*
 * Reads an Android system property by running the getprop executable as a child process and
 * returning the first line it prints. If there is no output, or if any step fails, the caller's
 * default comes back instead. read starts the process, reads its output and waits for it to end.
 * It then always closes the reader and passes the process to destroyProcess, which uses isAlive so
 * that it only destroys a process that has not yet exited.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemProperties {

    private static final String TAG = SystemProperties.class.getName();
    private static final String GETPROP_EXECUTABLE_PATH = "/system/bin/getprop";

    /**
     * Returns the first output line of getprop. It returns defaultValue when that line is null or
     * empty, or when starting, reading or waiting throws.
     */
    public static String read(String prop, String defaultValue) {
        BufferedReader reader = null;
        Process process = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder();
            String[] command = {GETPROP_EXECUTABLE_PATH, prop};
            processBuilder.command(command);
            // Because stderr is merged into stdout, any error text printed by getprop arrives as
            // the first line and is returned as the value.
            processBuilder.redirectErrorStream(true);

            process = processBuilder.start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            if (line == null || line.isEmpty()) {
                line = defaultValue;
            }

            // Waiting happens after the read; if it is interrupted, the catch returns the default
            // even though a line was already read.
            process.waitFor();
            return line;
        } catch (Exception e) {
            return defaultValue;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) { }
            }
            // Runs on both the success and the failure path, so a getprop that is still running is
            // not left behind.
            destroyProcess(process);
        }
    }

    private static void destroyProcess(Process process) {
        try {
            if (process != null) {
                if (isAlive(process)) {
                    process.destroy();
                }
            }
        } catch (Exception ignore) { }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so reaching
     * the catch means the process is alive.
     */
    public static boolean isAlive(Process p) {
        try {
            p.exitValue();
            return false;
        } catch(IllegalThreadStateException e) {
            return true;
        }
    }
}

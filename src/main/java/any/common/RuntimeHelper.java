package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.client.CollectorClassLoader;

import java.io.File;
import java.io.IOException;

/**
 * Runs a collector's own executables.
 */
public class RuntimeHelper {

    /**
     * Starts exeName from .\scripts\<collector class name>\ below the working directory, the path
     * that the collector checks, with the arguments as given.
     */
    public static Process exec(String exeName, String[] args, CollectorV2 collector) throws IOException {
        ClassLoader cl = collector.getClass().getClassLoader();
        String collectorClassName = (cl instanceof CollectorClassLoader)
                ? ((CollectorClassLoader) cl).getCollectorClassName()
                : collector.getClass().getName();
        String[] command = new String[args.length + 1];
        command[0] = new File(".\\scripts\\" + collectorClassName + "\\" + exeName).getAbsolutePath();
        System.arraycopy(args, 0, command, 1, args.length);
        return new ProcessBuilder(command).start();
    }
}

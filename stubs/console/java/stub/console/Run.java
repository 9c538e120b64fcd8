// The device's stand-in: starts the console (DeviceConsole, or DeviceConsole.Tablet with --tablet)
// through JUnit, so that Robolectric hosts the app, and reports only a failure of the console itself.
package stub.console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Run {
    public static void main(String[] args) {
        boolean tablet = args.length > 0 && args[0].equals("--tablet");
        Result result = new JUnitCore().run(tablet ? DeviceConsole.Tablet.class : DeviceConsole.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

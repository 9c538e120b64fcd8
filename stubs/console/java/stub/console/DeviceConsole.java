// The device's stand-in: a console that reads a user's commands from standard input, one to a line,
// drives the app through Device and prints what the screen shows after each command.
package stub.console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Not a test (surefire skips it): Run starts it through JUnit so that Robolectric hosts the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceConsole {
    static final String HELP = "commands: tap TEXT|@id, hold TEXT|@id, type @id|HINT TEXT, back, restart, shot FILE.png,"
            + " wait [SECONDS], scroll [up], open URL (a link in the web page), answer ok URI | answer cancel, contact NAME NUMBER,"
            + " screen, tree, speed KB (downloads at KB kB/s; 0 = no limit), storage unmount|mount, card FOLDER UUID (insert an SD card), help, quit";

    @Config(qualifiers = Device.TABLET)
    public static class Tablet extends DeviceConsole { }

    @Test
    public void console() throws Exception {
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        File cwd = new File(System.getProperty("console.cwd", "."));
        Device device = Device.start();
        out.println(HELP + " (the app's log: target/console.log)");
        out.println("backend: " + Device.server().url() + " (another account can send from here, e.g. with curl; see README)");
        out.print(device.screen());
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            String cmd = line.split("\\s+", 2)[0], arg = line.length() > cmd.length() ? line.substring(cmd.length()).trim() : "";
            try {
                switch (cmd) {
                    case "quit": case "exit": device.close(); return;
                    case "tap": device.tap(arg); break;
                    case "hold": device.hold(arg); break;
                    case "type": device.type(arg); break;
                    case "back": device.back(); break;
                    case "restart": device.restart(); break;
                    case "wait": device.waitFor(arg.isEmpty() ? 1 : Double.parseDouble(arg)); break;
                    case "open": device.open(arg); break;
                    case "scroll": device.scroll(!arg.equals("up")); break;
                    case "screen": device.settle(0); break;
                    case "help": out.println(HELP); continue;
                    case "tree": out.print(device.tree()); continue;
                    case "shot": {
                        File f = new File(arg.isEmpty() ? "shot.png" : arg);
                        out.println("wrote " + device.shot(f.isAbsolute() ? f : new File(cwd, f.getPath())).getPath());
                        continue;
                    }
                    case "speed": device.downloadSpeed(Integer.parseInt(arg)); break;
                    case "storage": device.storage(!arg.equals("unmount")); break;
                    case "card": {
                        String[] a = arg.split("\\s+");
                        out.println("card " + a[1] + " inserted; the folder picker's URI for its root: "
                                + device.card(new File(a[0]).isAbsolute() ? new File(a[0]) : new File(cwd, a[0]), a[1]));
                        break;
                    }
                    case "contact": {
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+?)\\s+([+\\d][\\d\\s-]*)").matcher(arg);
                        if (!m.matches()) { out.println("contact NAME NUMBER"); continue; }
                        out.println("added to the contacts: " + Contacts.add(m.group(1), m.group(2).trim()));
                        continue;
                    }
                    case "answer": {
                        String[] a = arg.split("\\s+", 2);
                        device.answer(a[0].equals("ok"), a.length > 1 ? a[1] : null);
                        break;
                    }
                    default: out.println("unknown command; " + HELP); continue;
                }
            } catch (Throwable t) {
                if (t.getStackTrace().length > 0 && t.getStackTrace()[0].getClassName().startsWith("stub.console")) out.println("error: " + t.getMessage());
                else {
                    t.printStackTrace();
                    out.println("error: " + t + " (trace in target/console.log)");
                }
                for (Throwable c = t.getCause(); c != null; c = c.getCause()) out.println("  caused by: " + c);
                try { device.settle(0); } catch (Throwable ignored) { }
            }
            out.print(device.screen());
        }
        device.close();
    }
}

// Stand-in for the host platform: a logger that writes to stderr when the system property imc.log is set.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String msg, Throwable t) {
        if (System.getProperty("imc.log") != null) {
            System.err.println(level + " " + name + " " + msg);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }

    public void info(String msg, Object... args) {
        // The args are dropped and msg is printed as given, while the platform logger fills its
        // placeholders from them.
        write("INFO", msg, null);
    }

    public void debug(String msg) {
        write("DEBUG", msg, null);
    }

    public void warn(String msg) {
        write("WARN", msg, null);
    }

    public void warn(String msg, Throwable t) {
        write("WARN", msg, t);
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, t);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, null);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), t);
    }
}

/*
 * Test helper: a working directory with SystemXML/ and cert/, key pairs made by keytool, and runs
 * of the program through Drive in a child JVM started in that directory.
 */
package connector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Work {
    public final File dir;
    /** Further options of the child JVM. */
    public final List<String> jvm = new ArrayList<>();

    public Work() throws IOException {
        dir = Files.createTempDirectory("connector").toFile();
        new File(dir, "SystemXML").mkdirs();
        new File(dir, "cert").mkdirs();
    }

    public File file(String name) {
        return new File(dir, name);
    }

    public String read(String name) throws IOException {
        return Files.readString(file(name).toPath());
    }

    public void write(String name, String text) throws IOException {
        Files.writeString(file(name).toPath(), text);
    }

    /** Makes a PKCS#12 file holding one RSA key pair and its certificate, exported as name.cer. */
    public File pfx(String name, String passw) throws Exception {
        String path = file(name).getPath();
        run("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name.replace("\\", ""),
                "-validity", "30", "-storetype", "PKCS12", "-keystore", path, "-storepass", passw);
        run("-exportcert", "-alias", name, "-keystore", path, "-storepass", passw, "-file", path + ".cer");
        return file(name);
    }

    private static void run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(Arrays.asList(args));
        if (new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
            throw new IllegalStateException("keytool " + cmd);
        }
    }

    /** Runs Drive with the steps and the program's arguments; returns what the child printed. */
    public String drive(String steps, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(jvm);
        cmd.add("connector.Drive");
        cmd.add(steps);
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }
}

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step: unpacks the AARs listed in target/aars.txt (their classes into target/classes, or
 * target/test-classes for androidx.test), runs aapt over src/main/res and the AARs' res, and
 * writes the test_config.properties through which Robolectric finds the resources.
 * Argument: the AAR packages whose R classes are generated, joined by ':'.
 */
public class Aapt {
    public static void main(final String[] args) throws Exception {
        Path target = Path.of("target").toAbsolutePath();
        // -m puts R.java in package folders under -J, and --extra-packages (args[0], which must be
        // given) makes aapt emit an R class for each listed package as well.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", target.resolve("gen").toString(), "-F", target.resolve("resources.apk").toString(),
                "-S", "src/main/res", "--extra-packages", args[0]));
        // trim drops the trailing newline; the list is split on the platform path separator, ':'
        // on Unix.
        for (String aar : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            Path classes = target.resolve(aar.contains("/androidx/test/") ? "test-classes" : "classes");
            Path res = target.resolve("aar").resolve(new File(aar).getName()).resolve("res");
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of(aar)))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.getName().equals("classes.jar")) {
                        // The outer stream stops returning bytes at the classes.jar entry's end,
                        // so the nested reader cannot run into the next AAR entry, and the outer
                        // loop resumes after it.
                        unzip(new ZipInputStream(zip), classes);
                    } else if (entry.getName().startsWith("res/") && !entry.isDirectory()) {
                        // Entry names begin with res/, so resolving against res's parent lands
                        // them under res: res/values/values.xml of foo.aar goes to
                        // target/aar/foo.aar/res/values/values.xml.
                        Path file = res.getParent().resolve(entry.getName());
                        Files.createDirectories(file.getParent());
                        byte[] data = zip.readAllBytes();
                        // aapt v1 takes no <id name="x"/> tag in values.
                        Files.write(file, !file.toString().endsWith(".xml") ? data
                                : new String(data, "UTF-8").replace("<id name=", "<item type=\"id\" name=").getBytes("UTF-8"));
                    }
                }
            }
            // Only AARs that held res files add an -S directory.
            if (Files.isDirectory(res)) {
                command.addAll(List.of("-S", res.toString()));
            }
        }
        Files.createDirectories(target.resolve("gen"));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.apk")
                + "\nandroid_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath() + "\n");
    }

    /**
     * Copies only .class entries, keeping their package folders; every other entry is skipped.
     */
    static void unzip(final ZipInputStream zip, final Path dir) throws Exception {
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (entry.getName().endsWith(".class")) {
                Path file = dir.resolve(entry.getName());
                Files.createDirectories(file.getParent());
                Files.write(file, zip.readAllBytes());
            }
        }
    }
}

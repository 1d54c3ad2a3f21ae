// Build step run by maven-antrun-plugin at generate-sources: puts the classes of the AAR libraries
// (jetified where they still use android.support) into target/classes, and runs Debian's aapt over
// the app's resources and those of every AAR to make R.java and the resource package that
// Robolectric loads. Arguments: module folder, target folder, folder for R.java.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarTool {

    /**
     * For each AAR it extracts, merges classes and notes package and res folder; only then is the
     * single aapt call built from what was noted.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]), gen = Paths.get(args[2]);
        Path aars = target.resolve("aar-files"), out = target.resolve("aar"), classes = target.resolve("classes");
        Files.createDirectories(out);
        Files.createDirectories(classes);
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting fixes the order across runs; it decides which jar's copy of a class path stays,
        // since later unzips replace earlier files, and the order of the library -S folders.
        Arrays.sort(files);
        for (File aar : files) {
            Path dir = out.resolve(aar.getName().replace(".aar", ""));
            // An existing folder is taken as already extracted, so an AAR replaced under the same
            // name is not extracted again until target/aar is removed.
            if (!Files.exists(dir)) {
                unzip(aar.toPath(), dir, n -> n.equals("classes.jar") || n.startsWith("libs/") || n.startsWith("res/") || n.equals("AndroidManifest.xml"));
            }
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) try (DirectoryStream<Path> s = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { s.forEach(jars::add); }
            for (Path jar : jars) {
                // The jetified copy is unzipped in place of the original jar.
                if (usesSupportLibrary(jar)) jar = jetify(jar);
                unzip(jar, classes, n -> !n.startsWith("META-INF") && !n.endsWith("/"));
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // Only the first package attribute in the manifest text counts;
                // package="androidx.core" gives androidx.core.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), "UTF-8"));
                // A package seen before, or an AAR without res, adds neither a package nor a res
                // folder, so its resources get no R class of their own.
                if (m.find() && !packages.contains(m.group(1)) && Files.isDirectory(dir.resolve("res"))) {
                    packages.add(m.group(1));
                    resDirs.add(dir.resolve("res"));
                }
            }
        }
        Files.createDirectories(gen);
        // -m makes package folders under the -J folder, and --auto-add-overlay lets the later -S
        // folders add resources that the app's res lacks.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("app.apk").toString(),
                "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(Arrays.asList("-A", base.resolve("src/main/assets").toString()));
        for (Path r : resDirs) cmd.addAll(Arrays.asList("-S", r.toString()));
        // aapt also writes an R class for each collected package; the list is joined with colons,
        // as "a.b:c.d".
        cmd.addAll(Arrays.asList("--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /** True when the jar refers to android/support classes that it does not define itself. */
    static boolean usesSupportLibrary(Path jar) throws IOException {
        // Holds the folder prefix of each class in the jar: android/support/v4/app/Fragment.class
        // adds android/support/v4/app/.
        Set<String> own = new HashSet<>();
        boolean refers = false;
        try (ZipFile z = new ZipFile(jar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                if (!e.getName().endsWith(".class")) continue;
                own.add(e.getName().substring(0, e.getName().lastIndexOf('/') + 1));
            }
            for (ZipEntry e : Collections.list(z.entries())) {
                if (!e.getName().endsWith(".class")) continue;
                // ISO-8859-1 maps each byte to one char, so the regex scans raw class bytes, where
                // referenced class names appear as text; matches in a folder from own don't count.
                String text = new String(z.getInputStream(e).readAllBytes(), "ISO-8859-1");
                Matcher m = Pattern.compile("android/support/[A-Za-z0-9_/$]+").matcher(text);
                while (m.find()) {
                    String name = m.group();
                    if (!own.contains(name.substring(0, name.lastIndexOf('/') + 1))) refers = true;
                }
            }
        }
        return refers;
    }

    static Path jetify(Path jar) {
        // The output sits next to the input jar and is reused when present, so jetifying runs once
        // per extracted AAR.
        Path to = jar.resolveSibling("jetified-" + jar.getFileName());
        if (!Files.exists(to)) {
            Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, false, null);
            processor.transform2(Collections.singleton(new FileMapping(jar.toFile(), to.toFile())), true, false);
        }
        return to;
    }

    interface Filter { boolean take(String name); }

    static void unzip(Path zip, Path into, Filter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.take(e.getName())) continue;
                // normalize and startsWith drop any entry whose name leads out of into, such as
                // ../x.
                Path dest = into.resolve(e.getName()).normalize();
                if (!dest.startsWith(into)) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

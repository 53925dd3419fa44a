// The project's Android build step, run by Maven (exec-maven-plugin) at generate-sources.
// Maven cannot put .aar files on a classpath nor run aapt, so this step:
//  1. unpacks the aars copied by maven-dependency-plugin (target/aars/main, target/aars/all) and
//     merges their classes.jar and libs/*.jar into target/classes (test-only ones into
//     target/test-classes);
//  2. runs Debian's aapt over src/main/res and the aars' res to make R (every package with
//     resources) and target/resources.ap_;
//  3. writes BuildConfig and Robolectric's com/android/tools/test_config.properties.
// Usage: java tools/AndroidBuild.java <basedir> <debug:true|false>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Unpacks every aar listed in target/aars/all, copies their jar contents into the main or test
 * classes folder, and patches their res XML in place so aapt can read it. After that, one aapt run
 * builds R and the resource package, and two small generated files are written. The folder lists
 * from names() decide which aars are handled and where their classes go. fixResources() must run
 * on an aar's res before aapt runs, because aapt reads those same files. The set of manifest
 * packages gathered in the loop becomes aapt's --extra-packages list, so R classes are made for
 * those packages as well.
 */
public class AndroidBuild {
    static final String PACKAGE = "com.beldavia.fliport";
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        // With no second argument, debug is true. With an argument, only "true" (in any case)
        // gives true, and every other value gives false.
        boolean debug = args.length < 2 || Boolean.parseBoolean(args[1]);
        Path target = base.resolve("target");
        Path unpacked = target.resolve("aar-unpacked");
        Path gen = target.resolve("generated-sources/android");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        Files.createDirectories(gen);

        Set<String> mainAars = names(target.resolve("aars/main"));
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (String aar : names(target.resolve("aars/all"))) {
            // Strips a trailing .aar, so libs/foo-1.0.aar unpacks into
            // target/aar-unpacked/foo-1.0.
            Path dir = unpacked.resolve(aar.replaceAll("\\.aar$", ""));
            unzip(target.resolve("aars/all").resolve(aar), dir);
            // An aar found in aars/all but not in aars/main is treated as test-only.
            Path into = mainAars.contains(aar) ? classes : testClasses;
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (var s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            for (Path jar : jars) unzipClasses(jar, into);
            Path res = dir.resolve("res");
            // A res tree holding only empty folders is skipped. It gets no -S entry, and its
            // package is not added to the packages set.
            if (Files.isDirectory(res) && hasFiles(res)) {
                fixResources(res);
                resDirs.add(res);
                // The manifest is read only for aars that have resources. If the file is missing,
                // Files.readString throws and the build stops.
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) packages.add(m.group(1));
            }
        }

        // -m puts R.java under package folders inside -J. --auto-add-overlay lets the later -S
        // folders add resources the app's res lacks. The app's own res comes first, so its
        // resources take precedence.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK_RES, "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // R for the app package already comes from the main manifest, so that package is removed
        // to avoid a duplicate entry.
        packages.remove(PACKAGE);
        // The TreeSet keeps the list sorted, so {b.x, a.y} becomes "a.y:b.x".
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before BuildConfig or the test config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path bc = gen.resolve(PACKAGE.replace('.', '/')).resolve("BuildConfig.java");
        Files.createDirectories(bc.getParent());
        Files.writeString(bc, "package " + PACKAGE + ";\n\npublic final class BuildConfig {\n"
                + "    public static final boolean DEBUG = " + debug + ";\n"
                + "    public static final String APPLICATION_ID = \"" + PACKAGE + "\";\n}\n");

        // This resource sits on the test classpath under the path Robolectric reads its settings
        // from.
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + PACKAGE + "\n");
    }

    /**
     * A missing folder gives an empty set. The sorted order fixes the aar order, so a class in a
     * later aar overwrites the same file from an earlier one.
     */
    static Set<String> names(Path dir) throws IOException {
        Set<String> out = new TreeSet<>();
        if (Files.isDirectory(dir)) try (var s = Files.list(dir)) { s.forEach(p -> out.add(p.getFileName().toString())); }
        return out;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (var s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                // normalize() plus startsWith drops any entry whose name would land outside the
                // target folder, such as "../x".
                if (!out.startsWith(into) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Merges a jar's classes and resources (not its manifest or signatures) into a classes folder. */
    static void unzipClasses(Path jar, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Because && binds tighter than ||, directories are skipped, and so are META-INF
                // entries, except those under META-INF/services/ and files ending in
                // .kotlin_module.
                if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")
                        && !n.endsWith(".kotlin_module")) continue;
                Path out = into.resolve(n).normalize();
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 (framework API 29) quirks: rewrites <id name/> items and android:lStar in androidx res. */
    static void fixResources(Path res) throws IOException {
        List<Path> xmls;
        // The paths are collected first, so the walk is closed before any file is rewritten.
        try (var s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).toList(); }
        for (Path x : xmls) {
            String t = Files.readString(x, StandardCharsets.UTF_8);
            // For example, <id name="a" /> becomes <item type="id" name="a"/>.
            String f = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    // a local attr keeps R.styleable.ColorStateListItem_android_lStar
                    .replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>");
            // Only files the rewrite actually changed are written back.
            if (!f.equals(t)) Files.writeString(x, f, StandardCharsets.UTF_8);
        }
    }
}

/*
 * Turns the AAR lists written by the dependency step into class files, R sources and a resource
 * package that a plain javac and Robolectric build can use. main reads both lists and hands each
 * AAR to unpack, which fills the shared resDirs and packages collections for compile AARs only.
 * Those collections then feed one aapt run, and the manifest and the aapt output file are recorded
 * in the test config. unpack uses unzip for the AAR and for its jars, and runs fixResources once
 * per AAR before the .unpacked marker is written. The order matters: aapt needs every AAR already
 * unpacked and patched, and the properties point at the file aapt has just written.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources): Maven resolves the AARs but puts none on a class
 * path. This unpacks each AAR listed by maven-dependency-plugin (compile.txt, test.txt), puts the classes of its
 * classes.jar and libs/*.jar into the class output folders, runs Debian's aapt over the app's and the AARs'
 * resources (R for the app and for every library package, and the resource package Robolectric loads), and writes
 * Robolectric's com/android/tools/test_config.properties.
 *
 * Arguments: aarDir genDir classesDir testClassesDir
 */
public class PrepareAndroid {

    /**
     * Passed to aapt with -I so that android: attributes and styles resolve; the build expects the
     * file at this fixed path.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // All folders are made absolute, so the aapt arguments and the stored properties stay
        // valid when they are read from another working directory.
        Path aarDir = Paths.get(args[0]).toAbsolutePath();
        Path genDir = Paths.get(args[1]).toAbsolutePath();
        Path classes = Paths.get(args[2]).toAbsolutePath();
        Path testClasses = Paths.get(args[3]).toAbsolutePath();
        // The working directory is taken as the project root: the manifest and src/main/res are
        // resolved against it.
        Path base = Paths.get("").toAbsolutePath();

        List<String> compileAars = readList(aarDir.resolve("compile.txt"));
        // An AAR on both lists is handled only as a compile AAR, so its classes go to the main
        // output, which tests also see, and it is not copied twice in one run.
        List<String> testAars = new ArrayList<>(readList(aarDir.resolve("test.txt")));
        testAars.removeAll(compileAars);

        List<Path> resDirs = new ArrayList<>();
        // TreeSet drops duplicate package names and keeps them sorted, so the --extra-packages
        // argument is the same from run to run.
        Set<String> packages = new TreeSet<>();
        for (String aar : compileAars) {
            unpack(Paths.get(aar), aarDir, classes, resDirs, packages);
        }
        for (String aar : testAars) {
            // Test-only AARs pass null collections, so their classes are copied but their
            // resources and packages stay out of the aapt run.
            unpack(Paths.get(aar), aarDir, testClasses, null, null);
        }
        // The app's own package, the same value written as android_custom_package below, is
        // removed because aapt already writes its R from the manifest; only library packages
        // remain.
        packages.remove("com.b2b.tmobiling");

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = aarDir.resolve("resources.ap_");
        Files.createDirectories(genDir);
        // -m writes R.java under genDir in package folders, -F writes the packaged resources to
        // resources.ap_, and --auto-add-overlay lets resources that exist only in a later -S
        // folder be added.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK, "-J", genDir.toString(),
                "-F", apk.toString(), "--min-sdk-version", "21"));
        // With no library packages the option is left out, rather than passed an empty value.
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        // The app's res folder comes first, followed by the AAR folders in the order compile.txt
        // lists them.
        cmd.add("-S");
        cmd.add(base.resolve("src/main/res").toString());
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // inheritIO sends aapt's output to the build log; any non-zero exit code stops the build
        // with an exception.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Written under the test output folder, so it is on the test class path at this resource
        // path.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties props = new Properties();
        // The source manifest is stored as the merged manifest, since no manifest merging takes
        // place in this step.
        props.setProperty("android_merged_manifest", manifest.toString());
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_custom_package", "com.b2b.tmobiling");
        try (OutputStream out = Files.newOutputStream(config)) {
            props.store(out, null);
        }
    }

    /**
     * Reads one list written by maven-dependency-plugin: a single line of paths joined by the
     * platform path separator. A missing or blank file gives an empty list; for example, no
     * test.txt means no test-only AARs.
     */
    static List<String> readList(Path file) throws IOException {
        if (!Files.exists(file)) {
            return Collections.emptyList();
        }
        String text = new String(Files.readAllBytes(file)).trim();
        if (text.isEmpty()) {
            return Collections.emptyList();
        }
        // The returned list is fixed-size, which is why main copies the test list into an
        // ArrayList before removing entries.
        return Arrays.asList(text.split(File.pathSeparator));
    }

    /** Unpacks one AAR once into aarDir/name, copies its classes into classesDir, and collects its res and package. */
    static void unpack(Path aar, Path aarDir, Path classesDir, List<Path> resDirs, Set<String> packages) throws IOException {
        // The folder name is the file name without .aar; for example, foo-1.0.aar unpacks to
        // aarDir/foo-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = aarDir.resolve(name);
        Path done = dir.resolve(".unpacked");
        // The marker makes unpacking and resource rewriting happen once. It is created last, so an
        // interrupted run unpacks again next time, and deleting the folder forces a fresh unpack.
        if (!Files.exists(done)) {
            unzip(Files.newInputStream(aar), dir, null);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixResources(res);
            }
            Files.createFile(done);
        }
        // Classes are copied on every run, even when unpacking was skipped, so they are present
        // again after the class folders were cleaned.
        List<Path> jars = new ArrayList<>();
        jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(libs, "*.jar")) {
                s.forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            // An AAR may have no classes.jar; a jar that is not there is skipped.
            if (Files.exists(jar)) {
                // Only .class entries are taken, so jar resources and manifests stay out of the
                // class folder.
                unzip(Files.newInputStream(jar), classesDir, ".class");
            }
        }
        if (resDirs != null) {
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                resDirs.add(res);
            }
            // The manifest's package attribute is found by a plain text match and the first match
            // wins. An AAR without a match adds no package, so aapt writes no R for it.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml"))));
            if (m.find()) {
                packages.add(m.group(1));
            }
        }
    }

    /**
     * Copies the entries of a zip stream into dir, only those ending with onlySuffix when one is
     * given, and overwrites existing files. Closing the ZipInputStream also closes the stream
     * passed in.
     */
    static void unzip(InputStream in, Path dir, String onlySuffix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Entries under META-INF/versions/ are skipped, so version-specific copies of
                // classes are not put into the output folder.
                if (e.isDirectory() || (onlySuffix != null && !e.getName().endsWith(onlySuffix))
                        || e.getName().startsWith("META-INF/versions/")) {
                    continue;
                }
                // Normalizing and then checking the prefix drops any entry whose name would
                // resolve outside dir, for example ../x.class.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) {
                    continue;
                }
                // Parent folders are made for each entry, because a zip need not list directory
                // entries before their files.
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites the unpacked copy of an AAR's resources where Debian's aapt (Android 10) rejects newer syntax. */
    static void fixResources(Path res) throws IOException {
        // The folders are collected first, so the tree is not changed while the directory stream
        // is still open.
        List<Path> dirs = new ArrayList<>();
        try (DirectoryStream<Path> s = Files.newDirectoryStream(res)) {
            s.forEach(dirs::add);
        }
        // Matches folder names with an API qualifier. For example, values-v31 yields 31 and
        // values-night-v21 yields 21; a name without -v and digits does not match.
        Pattern newApi = Pattern.compile(".*-v(\\d+)(-.*)?$");
        for (Path d : dirs) {
            Matcher m = newApi.matcher(d.getFileName().toString());
            // Folders for API 30 and above are removed whole: values-v31 is deleted and values-v21
            // is kept. Resources that exist only in a deleted folder are absent from the aapt run.
            if (m.matches() && Integer.parseInt(m.group(1)) >= 30) {
                deleteTree(d);
            }
        }
        List<Path> files = new ArrayList<>();
        try (java.util.stream.Stream<Path> s = Files.walk(res)) {
            // Every .xml under res is visited, including layouts and drawables; the name of the
            // parent folder decides below which rewrites apply.
            s.filter(f -> f.toString().endsWith(".xml")).forEach(files::add);
        }
        for (Path f : files) {
            String text = new String(Files.readAllBytes(f), "UTF-8");
            String fixed = text;
            // Folders whose names begin with values hold resource declarations; every other folder
            // holds files that reference ids.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // <macro> is newer than this aapt.
                fixed = fixed.replaceAll("(?s)<macro\\b[^>]*>.*?</macro>", "");
                // Re-declared android: attributes may not carry a format here.
                fixed = fixed.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
                // <id name="x"/> tags are newer than this aapt.
                fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Percent dimens (corner sizes): a plain size instead.
                fixed = fixed.replaceAll("(<dimen name=\"[^\"]+\"[^>]*>)\\s*-?[0-9.]+%\\s*(</dimen>)", "$116dp$2");
            } else {
                // Forward @id references: declare them where they are used.
                fixed = fixed.replace("\"@id/", "\"@+id/");
            }
            // A file is written back only when a rule changed it, so untouched files keep their
            // timestamps.
            if (!fixed.equals(text)) {
                Files.write(f, fixed.getBytes("UTF-8"));
            }
        }
    }

    static void deleteTree(Path d) throws IOException {
        try (java.util.stream.Stream<Path> s = Files.walk(d)) {
            // Reverse path order visits children before their parents, so each folder is already
            // empty when its own delete runs.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}

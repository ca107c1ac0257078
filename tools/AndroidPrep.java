// Runs inside `mvn generate-sources` (maven-antrun-plugin <java sourcefile=...>, Java single-file program).
// Class path = the antrun plugin's dependencies (jetifier-processor and what it brings).
//
//  1. reads target/android/aars.txt (written by dependency:build-classpath -DincludeTypes=aar)
//  2. jetifies the AARs whose path matches -Djetify (android.support.* -> androidx.*)
//  3. unpacks every AAR to target/android/aars/<artifact>-<version>/ and copies the classes of
//     its classes.jar and libs/*.jar into target/classes (so they are on the compile and test class path)
//  4. patches what aapt v1 rejects (see fixResForAaptV1), runs aapt v1: app res first, then each AAR's res
//     (dependency order) -> app R.java + resource apk; then a thin R.java for every AAR package with a
//     non-empty R.txt and every package of -DextraRPackages, whose R$type classes extend the app's
//     (or, -DfullLibraryR=true, aapt --extra-packages)
//  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    /**
     * Takes the value of the first package="..." attribute in the text, allowing spaces around the
     * '='.
     */
    static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    /**
     * The order of steps matters for four reasons. Files copied by the last run are deleted before
     * new ones are unpacked. Jetified paths replace the AAR paths before unpacking. aapt runs only
     * after every res directory is collected. The thin library R classes are written after aapt,
     * because they read the app's generated R.java.
     */
    public static void main(String[] args) throws Exception {
        long t0 = System.currentTimeMillis();
        // All paths are resolved from the basedir system property, or from the working directory
        // when it is unset. Normalizing gives the zip-entry startsWith checks a clean base to
        // compare against.
        Path base = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath().normalize();
        Path target = base.resolve("target");
        Path work = target.resolve("android");
        Path aarsDir = work.resolve("aars");
        Path classesDir = target.resolve("classes");
        Path rDir = target.resolve("generated-sources/r");
        Path apk = work.resolve("resources.ap_");
        Path assetsOut = work.resolve("assets");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path appAssets = base.resolve("src/main/assets");
        String aapt = System.getProperty("aapt", "aapt");
        String framework = System.getProperty("framework", "/usr/share/android-framework-res/framework-res.apk");
        // A comma-separated list of path fragments, with blank entries dropped, so an unset
        // property jetifies nothing. For example, -Djetify=com/foo selects every AAR whose path,
        // with '\' turned to '/', contains "com/foo".
        List<String> jetify = Arrays.stream(System.getProperty("jetify", "").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());

        List<Path> aars = new ArrayList<>();
        // aars.txt is a single classpath string joined by the platform separator (':' on Unix, ';'
        // on Windows). Blank pieces are skipped, and a missing file throws, which stops the goal.
        for (String s : Files.readString(work.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            if (!s.isBlank()) aars.add(Paths.get(s.trim()));
        }

        // forget the AAR classes copied into target/classes by the previous run (an AAR may have been dropped or changed)
        Path copiedList = work.resolve("aar-classes.lst");
        // aar-classes.lst holds the entry names written last time, relative to target/classes (see
        // WRITTEN). Only those files are deleted, so the project's own compiled classes stay;
        // emptied directories remain.
        if (Files.exists(copiedList)) {
            for (String rel : Files.readAllLines(copiedList)) if (!rel.isBlank()) Files.deleteIfExists(classesDir.resolve(rel));
        }
        // These three outputs are rebuilt from nothing on every run. jetDir is not cleared: it
        // serves as a cache of jetified AARs.
        deleteTree(aarsDir);
        deleteTree(rDir);
        deleteTree(assetsOut);
        Files.createDirectories(aarsDir);
        Files.createDirectories(rDir);
        Files.createDirectories(classesDir);
        Files.createDirectories(assetsOut);

        // --- 2. jetify --------------------------------------------------------------------------
        Path jetDir = work.resolve("jetified");
        Set<FileMapping> mappings = new LinkedHashSet<>();
        // An index loop is used so that aars.set can swap a matching AAR for its jetified copy;
        // unpacking then reads the copy.
        for (int i = 0; i < aars.size(); i++) {
            Path aar = aars.get(i);
            String p = aar.toString().replace('\\', '/');
            if (jetify.stream().anyMatch(p::contains)) {
                Path out = jetDir.resolve(aar.getFileName().toString());
                // A cached copy is reused unless it is missing or older than its source. Example:
                // the source AAR is rebuilt after the copy, compareTo gives a negative number, and
                // the copy is deleted and queued again.
                if (!Files.exists(out) || Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                    Files.createDirectories(jetDir);
                    Files.deleteIfExists(out);
                    mappings.add(new FileMapping(aar.toFile(), out.toFile()));
                }
                // The path is swapped even when the cached copy is reused, so a cached AAR is
                // still unpacked from the jetified file.
                aars.set(i, out);
            }
        }
        if (!mappings.isEmpty()) {
            // One processor transforms every queued mapping in a single transform2 call. The
            // mapping set is empty when all copies are current, and then jetifier is not run.
            Processor processor = Processor.Companion.createProcessor3(
                    ConfigParser.INSTANCE.loadDefaultConfig(),
                    /*reversedMode*/ false, /*rewritingSupportLib*/ false, /*useFallbackIfTypeIsMissing*/ true,
                    /*allowAmbiguousPackages*/ false, /*stripSignatures*/ true, /*dataBindingVersion*/ null);
            processor.transform2(mappings, /*copyUnmodifiedLibsAlso*/ true, /*skipLibsWithAndroidXReferences*/ false);
            for (FileMapping m : mappings) System.out.println("[android-prep] jetified " + m.getFrom().getName());
        }

        // --- 3. unpack ------------------------------------------------------------------------
        List<Path> resDirs = new ArrayList<>();
        List<String> extraPackages = new ArrayList<>();
        // Null when the app manifest has no package attribute.
        String appPackage = matchPackage(Files.readString(manifest));
        int classCount = 0;
        for (Path aar : aars) {
            // The unpack directory is the file name without ".aar", e.g. core-1.3.0.aar goes to
            // aars/core-1.3.0.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = aarsDir.resolve(name);
            unzip(aar, dir);
            // A missing classes.jar adds nothing, because extractClasses returns 0 for it.
            classCount += extractClasses(dir.resolve("classes.jar"), classesDir);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    // The libs jars are sorted so that, when two of them share an entry, the copy
                    // that survives does not depend on directory listing order.
                    for (Path j : s.filter(f -> f.toString().endsWith(".jar")).sorted().collect(Collectors.toList())) {
                        classCount += extractClasses(j, classesDir);
                    }
                }
            }
            Path res = dir.resolve("res");
            // A res tree holding only empty directories is skipped. The unpacked copy is patched
            // in place, and resDirs keeps the aars.txt order, which later becomes the order of the
            // -S options.
            if (Files.isDirectory(res) && hasFiles(res)) { fixResForAaptV1(res); resDirs.add(res); }
            Path assets = dir.resolve("assets");
            // With overwrite off, the first AAR to provide an asset path keeps it; the app's own
            // assets are copied afterwards with overwrite on, so they win.
            if (Files.isDirectory(assets)) copyTree(assets, assetsOut, false);
            Path rTxt = dir.resolve("R.txt");
            Path man = dir.resolve("AndroidManifest.xml");
            // Only libraries with a non-empty R.txt get an R class. The app's own package and
            // repeats are skipped, and first-seen order is kept.
            if (Files.exists(man) && Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String pkg = matchPackage(Files.readString(man));
                if (pkg != null && !pkg.equals(appPackage) && !extraPackages.contains(pkg)) extraPackages.add(pkg);
            }
        }
        // The comma-separated extraRPackages property adds more packages, trimmed and without
        // duplicates.
        for (String pkg : System.getProperty("extraRPackages", "").split(",")) {
            if (!pkg.isBlank() && !extraPackages.contains(pkg.trim())) extraPackages.add(pkg.trim());
        }
        if (Files.isDirectory(appAssets)) copyTree(appAssets, assetsOut, true);
        // Saves every entry name written this run, sorted, so the next run can remove exactly
        // these files.
        Files.write(copiedList, new TreeSet<>(WRITTEN.keySet()));
        // classCount counts every jar entry copied, including resources and overwrites, not only
        // classes.
        System.out.println("[android-prep] " + aars.size() + " AARs, " + classCount + " class-path entries -> " + base.relativize(classesDir)
                + ", " + resDirs.size() + " res dirs, R for " + extraPackages.size() + " library packages");

        // --- 4. aapt ---------------------------------------------------------------------------
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(),
                "-I", framework,
                "-J", rDir.toString(),
                "-F", apk.toString(),
                "-A", assetsOut.toString()));
        // -m writes R.java under package directories in rDir. aapt v1 gives the leftmost -S
        // directory precedence, so app res goes first and library res follows in aars.txt order.
        if (Files.isDirectory(appRes)) {
            // The app's res is copied so the patches never touch src/main/res. The copy is deleted
            // first, so files removed from the source do not linger.
            Path appResCopy = work.resolve("app-res");
            deleteTree(appResCopy);
            copyTree(appRes, appResCopy, true);
            fixResForAaptV1(appResCopy);
            cmd.add("-S"); cmd.add(appResCopy.toString());
        }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // Boolean.getBoolean is true only when the system property fullLibraryR equals "true",
        // ignoring case.
        boolean fullLibraryR = Boolean.getBoolean("fullLibraryR");
        // aapt takes the extra packages as one ':'-joined argument.
        if (fullLibraryR && !extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        // The command is joined with plain spaces and no quoting, so paths containing spaces
        // cannot be pasted back as they stand.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // stderr is merged into stdout and the output is read to its end before waitFor, so aapt
        // cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (!out.isBlank()) System.out.println(out.strip());
        // A nonzero exit stops here, before the library R classes and the Robolectric properties
        // are written.
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "); command in " + work.resolve("aapt-command.txt"));

        // Library R classes. aapt --extra-packages would write a full copy of the app's R (same ids) for every
        // library package (~38k lines each, slow to compile); instead each library R$type extends the app's R$type
        // (the JVM resolves getstatic androidx/core/R$attr.x through the superclass).
        if (!fullLibraryR) writeThinLibraryR(rDir, appPackage, extraPackages);

        // --- 5. Robolectric's build-system properties -------------------------------------------
        Path props = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        Properties pr = new Properties();
        pr.setProperty("android_merged_manifest", manifest.toString());
        pr.setProperty("android_merged_assets", assetsOut.toString());
        pr.setProperty("android_resource_apk", apk.toString());
        pr.setProperty("android_custom_package", appPackage);
        // Properties.store escapes ':' and '\' in the paths; Properties.load reverses this when
        // the file is read.
        try (Writer w = Files.newBufferedWriter(props)) { pr.store(w, "written by tools/AndroidPrep.java"); }
        System.out.println("[android-prep] done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    // aapt v1 rejects a few things that AGP/aapt2 accept (in AARs, and often in an app's own res too):
    //  - <id name="x"/> in values (aapt2 shorthand)                    -> <item type="id" name="x"/>
    //  - <attr name="android:foo" format="..."/> in <declare-styleable> -> format dropped (framework attr)
    //  - "@id/x" forward references in layouts/menus/xml              -> "@+id/x"
    static final Pattern ID_TAG = Pattern.compile("<id(\\s+name=\"[^\"]+\")\\s*(/>|>\\s*</id>)");
    /**
     * Matches every opening attr tag, self-closing or not, anywhere in a values file, not only
     * inside declare-styleable.
     */
    static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
    /**
     * The leading whitespace is part of the match, so removing the attribute leaves no doubled
     * space.
     */
    static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
    static final Pattern ID_REF = Pattern.compile("=\"@id/");

    static void fixResForAaptV1(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // The file list is collected before any rewriting, so writing files cannot disturb the
            // walk.
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String xml = Files.readString(f);
            String fixed;
            if (f.getParent().getFileName().toString().startsWith("values")) {
                fixed = ID_TAG.matcher(xml).replaceAll("<item type=\"id\"$1/>");
                Matcher m = ATTR_TAG.matcher(fixed);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String tag = m.group();
                    if (tag.contains("name=\"android:")) tag = FORMAT.matcher(tag).replaceAll("");
                    // quoteReplacement stops a '$' or '\' inside the tag from being read as a
                    // group reference.
                    m.appendReplacement(sb, Matcher.quoteReplacement(tag));
                }
                m.appendTail(sb);
                fixed = sb.toString();
            } else {
                fixed = ID_REF.matcher(xml).replaceAll("=\"@+id/");
            }
            // Only changed files are rewritten, so untouched ones keep their timestamps.
            if (!fixed.equals(xml)) Files.writeString(f, fixed);
        }
    }

    /**
     * Reads the app's R.java that aapt just wrote and collects its nested class names. For each
     * package it writes R with R$type extending the app's R$type, e.g. androidx.core.R.attr
     * extends com.app.R.attr. The app's nested classes must stop being final for that.
     */
    static void writeThinLibraryR(Path rDir, String appPackage, List<String> packages) throws IOException {
        Path appR = rDir.resolve(appPackage.replace('.', '/')).resolve("R.java");
        String src = Files.readString(appR);
        // Relies on aapt's exact layout "public static final class x {". The outer "public final
        // class R" does not match, so only the nested type classes are collected.
        Matcher m = Pattern.compile("public static final class (\\w+) \\{").matcher(src);
        List<String> types = new ArrayList<>();
        while (m.find()) types.add(m.group(1));
        Files.writeString(appR, src.replaceAll("public static final class (\\w+) \\{", "public static class $1 {"));
        for (String pkg : packages) {
            StringBuilder sb = new StringBuilder("/* Written by tools/AndroidPrep.java: ids are those of ")
                    .append(appPackage).append(".R */\npackage ").append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
            for (String t : types) {
                sb.append("    public static final class ").append(t).append(" extends ").append(appPackage).append(".R.").append(t).append(" {}\n");
            }
            sb.append("}\n");
            // The file path follows the package name, e.g. androidx.core becomes
            // androidx/core/R.java under rDir.
            Path f = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }
    }

    /**
     * Returns the first match, or null when no package attribute is found.
     */
    static String matchPackage(String manifestXml) {
        Matcher m = PACKAGE.matcher(manifestXml);
        return m.find() ? m.group(1) : null;
    }

    /**
     * True if any regular file exists at any depth, so a tree of empty folders counts as empty.
     */
    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    /**
     * Each entry path is normalized and must stay under dest; an entry such as "../x" throws
     * IOException. Files.copy reads only the current entry, because ZipInputStream ends at each
     * entry's end.
     */
    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Maps each entry name to the jar that last wrote it, across every extractClasses call of this
     * run. The keys become aar-classes.lst.
     */
    static final Map<String, Path> WRITTEN = new HashMap<>();

    /** Copies the entries of a jar (classes, META-INF/*.kotlin_module, services, ...) into dest, except the manifest and signatures. */
    static int extractClasses(Path jar, Path dest) throws IOException {
        // A missing jar contributes nothing and returns 0.
        if (!Files.exists(jar)) return 0;
        int n = 0;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                String upper = name.toUpperCase(Locale.ROOT);
                // The jar manifest, signature files (.SF/.RSA/.DSA/.EC directly in META-INF) and
                // module-info.class at any depth are not copied into target/classes.
                if (upper.equals("META-INF/MANIFEST.MF") || upper.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                        || name.endsWith("module-info.class")) continue;
                Path out = dest.resolve(name).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad entry " + name);
                Path before = WRITTEN.put(name, jar);
                // Only duplicate classes and kotlin_module files are reported. Other repeated
                // entries, such as service files, are overwritten silently by the later jar in AAR
                // order, with classes.jar before libs.
                if (before != null && (name.endsWith(".class") || name.endsWith(".kotlin_module"))) {
                    System.out.println("[android-prep] WARNING: " + name + " is in " + before + " and " + jar + " (the latter wins)");
                }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                // n counts every entry written, including ones that replace another jar's copy.
                n++;
            }
        }
        return n;
    }

    /**
     * Keeps the relative layout. With overwrite off, an existing target file is left untouched.
     */
    static void copyTree(Path from, Path to, boolean overwrite) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = to.resolve(from.relativize(f).toString());
                Files.createDirectories(out.getParent());
                if (overwrite || !Files.exists(out)) Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * A missing directory is a no-op. Reverse-sorted paths put children before their parents, so
     * each directory is already empty when deleted.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}

/*
 * Prepares Android library code and resources for a build that has only the JDK, then runs aapt
 * once to generate R classes and a packaged resource file. main reads the class path, and for each
 * .aar entry unpack copies its jars into the shared classes folder and its res/ files into a
 * folder for that library, returning the manifest's package. mend then rewrites those resource
 * files in place, and it must run before aapt, which reads the rewritten files. The generated
 * R.java files are patched last.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The build's Android step, run by the pom with the JDK alone: unpacks each AAR on the class path (its
 * classes.jar and libs/*.jar into the classes folder, its res/ into a folder of its own), makes the
 * libraries' resources readable to Debian's aapt 1, and runs aapt once for R.java of the app and of every
 * library package, and for the resource apk that Robolectric reads.
 *
 * Arguments: classpath file, classes folder, library res folder, R.java folder, resource apk, src/main.
 */
public class AndroidResources {

    public static void main(String[] args) throws Exception {
        // The first argument names a file holding the class path as one line of entries joined by
        // the path separator; trim drops a trailing newline so the last entry still ends in .aar.
        String classpath = Files.readString(Path.of(args[0])).trim();
        Path classes = Path.of(args[1]), libraryRes = Path.of(args[2]), gen = Path.of(args[3]);
        Path apk = Path.of(args[4]), main = Path.of(args[5]);
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (String entry : classpath.split(File.pathSeparator)) {
            if (!entry.endsWith(".aar")) continue;
            // The folder is named after the file without its suffix, e.g. lib.aar gives the folder
            // lib.
            String name = Path.of(entry).getFileName().toString().replaceAll("\\.aar$", "");
            Path res = libraryRes.resolve(name);
            String pkg = unpack(Path.of(entry), classes, res);
            // The TreeSet drops duplicate package names and keeps them sorted, so the
            // --extra-packages value is the same on every run.
            if (pkg != null) packages.add(pkg);
            if (Files.isDirectory(res.resolve("res"))) {
                mend(res.resolve("res"));
                resDirs.add(res.resolve("res").toString());
            }
        }
        // This package is kept out of --extra-packages, so that list never asks aapt for a second
        // R.java under it.
        packages.remove("com.evsario.insight");

        // -m creates package folders under -J, --auto-add-overlay lets later -S folders add
        // resources the app lacks, and --non-constant-id emits non-final ids.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", main.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", main.resolve("res").toString()));
        // aapt gives the leftmost -S folder priority, so the app's res, placed first, wins over a
        // library resource with the same name.
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // Names are joined with colons, e.g. a:b, and aapt writes an R.java with the same ids
            // for each of them.
            cmd.add(String.join(":", packages));
        }
        if (Files.isDirectory(main.resolve("assets"))) {
            cmd.add("-A");
            cmd.add(main.resolve("assets").toString());
        }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        int rc = aapt.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);

        // androidx.core reads android:lStar's index, which aapt 1 doesn't know: it is the local lStar's.
        try (var walk = Files.walk(gen)) {
            for (Path r : (Iterable<Path>) walk.filter(p -> p.endsWith("R.java"))::iterator) {
                String text = Files.readString(r);
                // The android_ check keeps a second run from adding the field twice; e.g.
                // ColorStateListItem_lStar = 3; gains ColorStateListItem_android_lStar = 3; on the
                // same line.
                if (text.contains("ColorStateListItem_lStar") && !text.contains("ColorStateListItem_android_lStar"))
                    Files.writeString(r, text.replaceFirst("(public static int ColorStateListItem_lStar\\s*=\\s*(\\d+);)",
                            "$1 public static int ColorStateListItem_android_lStar = $2;"));
            }
        }
    }

    /** Unpacks one AAR; returns the package its manifest names. */
    static String unpack(Path aar, Path classes, Path res) throws IOException {
        // Stays null when the AAR has no manifest or the manifest has no package attribute, and
        // main then records nothing.
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(new String(zip.getInputStream(e).readAllBytes()));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // All jars expand into the one classes folder, so a class found in two of them
                    // keeps whichever copy was written last.
                    unjar(zip.getInputStream(e), classes);
                } else if (n.startsWith("res/") && !e.isDirectory()) {
                    // Entry names keep their res/ prefix, so files land in the library folder's
                    // res, the path main checks and passes to aapt.
                    Path out = res.resolve(n);
                    Files.createDirectories(out.getParent());
                    Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return pkg;
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // META-INF entries are skipped, so the manifests and signature files of different jars
            // never overwrite one another.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites what aapt 1 (API 29) can't read in a library's resources. */
    static void mend(Path res) throws IOException {
        // Macros from every file are collected before any file is rewritten, so a reference may
        // sit in a different file from its definition.
        Map<String, String> macros = new HashMap<>();
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
            for (Path dir : dirs) {
                String d = dir.getFileName().toString();
                // Folders qualified for v31, v33 or v34 are deleted whole instead of rewritten,
                // e.g. values-v31 or values-night-v31.
                if (d.endsWith("-v31") || d.contains("-v31-") || d.endsWith("-v33") || d.endsWith("-v34")) {
                    delete(dir);
                    continue;
                }
                try (DirectoryStream<Path> fs = Files.newDirectoryStream(dir, "*.xml")) {
                    for (Path f : fs) files.add(f);
                }
            }
        }
        // The trailing whitespace is part of the match, so removing a definition leaves no blank
        // line behind.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            String text = Files.readString(f);
            Matcher m = macro.matcher(text);
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        for (Path f : files) {
            String text = Files.readString(f), was = text;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            // Each @macro/name reference followed by a quote or a tag start becomes the macro's
            // text, e.g. "@macro/x" with x defined as 4dp becomes "4dp".
            text = macro.matcher(text).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet())
                text = text.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"")
                        .replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
            if (values) {
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]+\"", "$1")
                        .replaceAll("<attr format=\"[^\"]+\" (name=\"android:)", "<attr $1");
                // A dimen ending in %, e.g. 50%, becomes a fraction item with the same name.
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>",
                        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                text = text.replace("<attr name=\"android:lStar\"/>", "");
            } else {
                // Every @id reference becomes @+id, so an id that is used before it is declared
                // gets created instead of failing to resolve.
                text = text.replace("\"@id/", "\"@+id/");
                text = text.replace("android:lStar=", "app:lStar=");
                // The app namespace is declared on the first selector tag only when the file lacks
                // it.
                if (text.contains("app:lStar=") && !text.contains("xmlns:app="))
                    text = text.replaceFirst("<selector ", "<selector xmlns:app=\"http://schemas.android.com/apk/res-auto\" ");
            }
            if (!text.equals(was)) Files.writeString(f, text);
        }
    }

    static void delete(Path dir) throws IOException {
        try (var walk = Files.walk(dir)) {
            // Deepest paths come first, so each folder is already empty when it is deleted; a
            // failed delete is ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}

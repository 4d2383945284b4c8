/*
 * The Android part of the Maven build, run in generate-sources as a single-file program:
 * java tools/AndroidBuild.java <project dir> <framework-res.apk>
 *
 * 1. Unpacks the AndroidX and Material AARs that Maven copied to target/aars: their classes go to
 *    target/classes (the test AARs' to target/test-classes), their resources to a work folder, with
 *    the rewrites that Debian's aapt (v1, Android 10) needs to read them.
 * 2. Pins every id of the shipped R.java in a public.xml, so that the resource table keeps them.
 * 3. Runs aapt over src/main/res and the library resources: target/resources.ap_ and the library R
 *    classes. aapt's own R for the app package is dropped: the shipped R.java stays the app's R.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Builds the Android inputs in three passes over shared state: the AAR loop fills the list of
 * library res folders, the set of library package names and the pooled macro map, and only then
 * are the library files rewritten, so a macro defined in one AAR can be inlined into another. The
 * app's res is copied into the work folder and given the pinned ids before aapt runs, with the app
 * folder first in the -S list and each library folder after it. Once aapt succeeds, the generated
 * Java is pruned and stripped of comments.
 */
public class AndroidBuild {
    private static final String APP_PACKAGE = "se.alvolix.statusbartweak";
    /**
     * Reads the API level of a qualifier: "drawable-v21" and "values-v31-land" give 21 and 31; the
     * dash or end after the digits keeps it to a whole qualifier.
     */
    private static final Pattern QUALIFIER_VERSION = Pattern.compile("-v(\\d+)(?:-|$)");
    /**
     * DOTALL and the lazy body let one file hold several multi-line macros, each matched on its
     * own; group 1 is the name and group 2 the body.
     */
    private static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    private static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path frameworkRes = Path.of(args[1]);
        Path target = project.resolve("target");
        Path work = target.resolve("android-work");
        Path gen = target.resolve("generated-sources/r");
        // Both trees are cleared so that files unpacked or generated by an earlier run can't
        // linger; only work is recreated here, gen is created just before aapt.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(work);

        List<Path> libraryRes = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        Map<String, String> macros = new HashMap<>();
        // list sorts by path, so AARs are handled in file-name order and, for a macro name defined
        // twice, the later AAR's body wins.
        List<Path> aars = list(target.resolve("aars"));
        for (Path aar : aars) {
            Path out = work.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, out);
            Path classes = out.resolve("classes.jar");
            if (Files.exists(classes)) {
                unzip(classes, target.resolve("classes"));
            }
            for (Path lib : list(out.resolve("libs"))) {
                unzip(lib, target.resolve("classes"));
            }
            // An AAR without AndroidManifest.xml ends the build here with an exception.
            String manifest = Files.readString(out.resolve("AndroidManifest.xml"));
            // Only the first package attribute counts; the LinkedHashSet drops duplicates and
            // keeps first-seen order for --extra-packages.
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (pkg.find()) {
                packages.add(pkg.group(1));
            }
            Path res = out.resolve("res");
            if (Files.isDirectory(res)) {
                // Macros are gathered before any folder is rewritten, because the rewrite removes
                // macro definitions from values files.
                collectMacros(res, macros);
                libraryRes.add(res);
            }
        }
        // Only classes are taken from test AARs; their resources are neither rewritten nor given
        // to aapt.
        for (Path aar : list(target.resolve("test-aars"))) {
            Path out = work.resolve("test-aar").resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, out);
            if (Files.exists(out.resolve("classes.jar"))) {
                unzip(out.resolve("classes.jar"), target.resolve("test-classes"));
            }
        }
        for (Path res : libraryRes) {
            rewriteLibraryResources(res, macros);
        }

        Path appRes = work.resolve("app-res");
        // If src/main/res is missing, copyTree still creates an empty appRes, so aapt gets a valid
        // -S folder.
        copyTree(project.resolve("src/main/res"), appRes);
        // The public and id files go into the copy, never into the source tree.
        writePublicXml(project.resolve("src/main/java/se/alvolix/statusbartweak/R.java"),
                appRes.resolve("values/public.xml"), appRes.resolve("values/public_ids.xml"));

        Files.createDirectories(gen);
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "--no-version-vectors",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes.toString(),
                "-S", appRes.toString()));
        for (Path res : libraryRes) {
            command.add("-S");
            command.add(res.toString());
        }
        // Only library packages go to --extra-packages.
        packages.remove(APP_PACKAGE);
        command.add("--extra-packages");
        command.add(String.join(":", packages));
        command.add("-J");
        command.add(gen.toString());
        command.add("-F");
        command.add(target.resolve("resources.ap_").toString());
        // inheritIO puts aapt's output in the build log; a non-zero exit stops the build with the
        // whole command line in the message.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }

        // The package path swaps dots for slashes, so the folder removed is the one holding aapt's
        // R for the app package.
        deleteTree(gen.resolve(APP_PACKAGE.replace('.', '/')));
        try (Stream<Path> files = Files.walk(gen)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file);
                // Block comments are removed lazily across lines, then every run of blank lines
                // collapses to one newline, e.g. "a\n  \n\nb" becomes "a\nb".
                source = source.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("\n\\s*\n", "\n");
                Files.writeString(file, source);
            }
        }
    }

    /**
     * Pins each id of R.java (type class, name, value) in a public.xml aapt honours, and declares
     * each view id, since a pinned id that only a layout's @+id names is not defined for aapt.
     */
    private static void writePublicXml(Path rJava, Path publicXml, Path idsXml) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Starts from a copy of the same XML header, so both files share it.
        StringBuilder ids = new StringBuilder(xml);
        // Stays null until the first nested class line, so fields seen before any type class are
        // skipped.
        String type = null;
        Pattern typeClass = Pattern.compile("public static final class (\\w+)");
        // Only lines of exactly this shape, a decimal int initializer, are pinned; array fields
        // and other declaration forms don't match.
        Pattern field = Pattern.compile("public static int (\\w+) = (-?\\d+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher t = typeClass.matcher(line);
            if (t.find()) {
                type = t.group(1);
                continue;
            }
            Matcher f = field.matcher(line);
            if (f.find() && type != null) {
                String name = f.group(1);
                if (type.equals("style")) {
                    // Style names have their underscores turned back into dots, e.g.
                    // Theme_App_Dark becomes Theme.App.Dark.
                    name = name.replace('_', '.');
                }
                if (type.equals("id")) {
                    ids.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
                }
                xml.append("    <public type=\"").append(type).append("\" name=\"").append(name)
                        .append("\" id=\"0x").append(Integer.toHexString(Integer.parseInt(f.group(2))))
                        .append("\"/>\n");
            }
        }
        xml.append("</resources>\n");
        Files.createDirectories(publicXml.getParent());
        Files.writeString(publicXml, xml.toString());
        Files.writeString(idsXml, ids.append("</resources>\n").toString());
    }

    /**
     * Looks one level down in every qualifier folder, not only values folders; a repeated name
     * keeps the last body read, trimmed.
     */
    private static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path values : list(res)) {
            for (Path file : list(values)) {
                if (file.toString().endsWith(".xml")) {
                    Matcher m = MACRO.matcher(Files.readString(file));
                    while (m.find()) {
                        macros.put(m.group(1), m.group(2).trim());
                    }
                }
            }
        }
    }

    /** The rewrites aapt v1 needs, applied to the unpacked copies. */
    private static void rewriteLibraryResources(Path res, Map<String, String> macros) throws IOException {
        for (Path dir : list(res)) {
            Matcher version = QUALIFIER_VERSION.matcher(dir.getFileName().toString());
            // Folders qualified above API 29 are dropped whole: values-v31 goes, values-v29 stays.
            if (version.find() && Integer.parseInt(version.group(1)) > 29) {
                deleteTree(dir);
                continue;
            }
            boolean valuesDir = dir.getFileName().toString().startsWith("values");
            boolean layoutDir = dir.getFileName().toString().startsWith("layout");
            for (Path file : list(dir)) {
                if (!file.toString().endsWith(".xml")) {
                    continue;
                }
                String text = Files.readString(file, StandardCharsets.UTF_8);
                String original = text;
                if (valuesDir) {
                    // The short id element is written in the item form.
                    text = text.replaceAll("<id name=", "<item type=\"id\" name=");
                    text = rewriteStyleableFrameworkAttrs(text);
                    // A percentage dimen is turned into a fraction item: <dimen
                    // name="x">50%</dimen> becomes <item type="dimen" format="fraction"
                    // name="x">50%</item>.
                    text = text.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>",
                            "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                    // Definitions are removed once collectMacros has pooled them; their references
                    // are inlined on the next step.
                    text = MACRO.matcher(text).replaceAll("");
                }
                // Inlining runs on every XML file, layouts and drawables included.
                text = inlineMacros(text, macros);
                if (layoutDir) {
                    // In layouts, each reference to an id becomes a declaring one, so an id named
                    // only there gets defined.
                    text = text.replace("\"@id/", "\"@+id/");
                }
                // Unchanged files are not written back.
                if (!text.equals(original)) {
                    Files.writeString(file, text, StandardCharsets.UTF_8);
                }
            }
        }
    }

    /** Drops format from framework attrs inside declare-styleable; android:lStar (API 31) becomes a local attr. */
    private static String rewriteStyleableFrameworkAttrs(String text) {
        StringBuilder out = new StringBuilder();
        // Each declare-styleable block is matched lazily on its own; text between blocks is copied
        // through unchanged by appendReplacement and appendTail.
        Matcher styleable = Pattern.compile("(?s)<declare-styleable.*?</declare-styleable>").matcher(text);
        while (styleable.find()) {
            // Handles both attribute orders, e.g. <attr name="android:textSize"
            // format="dimension"/> and <attr format="dimension" name="android:textSize"/> both
            // become <attr name="android:textSize"/>.
            String block = styleable.group()
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1")
                    .replace("<attr name=\"android:lStar\"", "<attr name=\"android_lStar\" format=\"float\"");
            // quoteReplacement keeps any $ or backslash in the block from being read as a group
            // reference.
            styleable.appendReplacement(out, Matcher.quoteReplacement(block));
        }
        styleable.appendTail(out);
        return out.toString();
    }

    private static String inlineMacros(String text, Map<String, String> macros) {
        String previous;
        // Repeats until a pass changes nothing, so a macro whose body names another macro is
        // resolved through every level.
        do {
            previous = text;
            Matcher m = MACRO_REF.matcher(text);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                // A name missing from the map is replaced by its own text, so unknown references
                // stay and don't keep the loop going.
                String value = macros.getOrDefault(m.group(1), m.group());
                m.appendReplacement(out, Matcher.quoteReplacement(value));
            }
            m.appendTail(out);
            text = out.toString();
        } while (!text.equals(previous));
        return text;
    }

    private static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Entries whose normalized path lands outside out, through "..", are skipped.
                Path dest = out.resolve(entry.getName()).normalize();
                // Decided by the last path element; into a classes folder, META-INF entries are
                // left out.
                boolean classesOnly = out.endsWith("classes") || out.endsWith("test-classes");
                if (!dest.startsWith(out.normalize()) || classesOnly && entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    // REPLACE_EXISTING lets a later archive overwrite a same-named class already
                    // unpacked.
                    copy(in, dest);
                }
            }
        }
    }

    private static void copy(InputStream in, Path dest) throws IOException {
        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            Files.createDirectories(to);
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : files.toList()) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * A missing folder gives an empty list, so AARs without libs or a build without test-aars go
     * through; sorting keeps the order stable.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().toList();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes children before their folders; the IOException is wrapped
            // because the forEach lambda can't throw a checked one.
            s.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}

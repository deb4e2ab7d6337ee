/*
 * Turns a set of AAR archives and the app's resource tree into inputs a plain Java build can
 * compile against. main drives one fixed sequence: unpack each main AAR and copy its class files,
 * clean its res folder, and remember its package and R.txt lines. It then copies test-only AAR
 * classes, writes one ids file, runs aapt over every res folder, and finally generates library R
 * classes from the R.txt that aapt wrote. Each later step reads files the earlier ones produced,
 * so the order cannot change.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources (java tools/AndroidBuild.java BASEDIR BUILDDIR
 * FRAMEWORK_RES): unpacks the AARs that the dependency plugin copied, puts their classes where
 * javac and Surefire find them, links the app's resources with each AAR's res through Debian's
 * aapt, and writes an R class for every library package from the app's R.txt.
 */
public class AndroidBuild {

    /**
     * Captures the name in each "@+id/name" reference; writeIds collects these across all res
     * folders.
     */
    static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_]+)");
    /**
     * Matches folder names whose -v qualifier is 31 to 99, with or without further qualifiers:
     * "values-v31" and "values-night-v33" match, but "drawable-v24" does not.
     */
    static final Pattern NEW_QUALIFIER = Pattern.compile(".*-v(3[1-9]|[4-9][0-9])(-.*)?");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), build = Paths.get(args[1]);
        String frameworkRes = args[2];
        Path unpacked = build.resolve("aar");
        List<Path> resDirs = new ArrayList<>();
        // The TreeMap keeps packages sorted, and the TreeSet merges duplicate R.txt lines when
        // several AARs share a package.
        Map<String, Set<String>> rTxtByPackage = new TreeMap<>();

        Set<String> mainAars = new HashSet<>();
        for (Path aar : list(build.resolve("aars"))) {
            mainAars.add(aar.getFileName().toString());
            Path dir = unpack(aar, unpacked);
            copyClasses(dir, build.resolve("classes"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixResources(res);
                resDirs.add(res);
            }
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            if (pkg != null && !pkg.equals("com.pelrizo") && Files.exists(dir.resolve("R.txt"))) {
                rTxtByPackage.computeIfAbsent(pkg, k -> new TreeSet<>())
                        .addAll(Files.readAllLines(dir.resolve("R.txt")));
            }
        }
        // AARs that only tests use (androidx.test monitor) go to the test classes.
        for (Path aar : list(build.resolve("aars-test"))) {
            // An AAR listed for both main and test use is matched by file name and skipped here,
            // so its classes are copied only once.
            if (!mainAars.contains(aar.getFileName().toString())) {
                copyClasses(unpack(aar, unpacked), build.resolve("test-classes"));
            }
        }

        Path gen = build.resolve("generated-sources/r");
        Path ids = build.resolve("generated-ids");
        // The ids file must exist before aapt runs, and resDirs must already hold the cleaned AAR
        // res folders.
        writeIds(base.resolve("src/main/res"), resDirs, ids);
        Files.createDirectories(gen);
        // The app's res comes first and the AAR res folders are added after it. --auto-add-overlay
        // lets those later folders add resources the app does not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-S", base.resolve("src/main/res").toString(), "-S", ids.toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // --output-text-symbols writes R.txt into the build folder, and writeLibraryR reads that
        // file after aapt exits.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", build.toString(),
                "-F", build.resolve("app.ap_").toString()));
        // inheritIO sends aapt's messages to the build output. A nonzero exit stops the build
        // before any library R is written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        writeLibraryR(build.resolve("R.txt"), rTxtByPackage, gen);
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder counts as empty. Sorting makes the processing order, and so the
        // overwrite order in copyClasses, the same on every run.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static Path unpack(Path aar, Path into) throws IOException {
        Path dir = into.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
        // An existing folder is reused as is. Unpacking into a ".tmp" folder and moving it
        // afterwards means a run that stops halfway never leaves a folder that looks complete.
        if (Files.isDirectory(dir)) return dir;
        Path tmp = into.resolve(dir.getFileName() + ".tmp");
        unzip(aar, tmp, name -> true);
        Files.move(tmp, dir);
        return dir;
    }

    static void unzip(Path zip, Path to, java.util.function.Predicate<String> take) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !take.test(e.getName())) continue;
                Path out = to.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside the target folder, such as "../x",
                // are skipped.
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyClasses(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        jars.addAll(list(aarDir.resolve("libs")));
        for (Path jar : jars) {
            unzip(jar, classes, name -> name.endsWith(".class") && !name.startsWith("META-INF/"));
        }
    }

    /** Drops resources for API 31+ and rewrites the aapt2-only forms that aapt 1 rejects. */
    static void fixResources(Path res) throws IOException {
        for (Path sub : list(res)) {
            if (NEW_QUALIFIER.matcher(sub.getFileName().toString()).matches()) {
                try (Stream<Path> walk = Files.walk(sub)) {
                    // Reverse order deletes files before the folders that contain them, since a
                    // folder can only be removed once it is empty.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            } else if (sub.getFileName().toString().startsWith("values")) {
                for (Path xml : list(sub)) {
                    String text = Files.readString(xml);
                    // These rewrites do four things. "<id name=" becomes the item form. The format
                    // is dropped from android: attr declarations in either attribute order.
                    // Percent dimens become 0dp. Macro elements are removed.
                    String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=")
                            .replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                            .replaceAll(">[0-9.]+%</dimen>", ">0dp</dimen>")
                            .replaceAll("<macro name=\"[^\"]*\">[^<]*</macro>", "");
                    // Only changed files are rewritten, so untouched files keep their timestamps.
                    if (!fixed.equals(text)) Files.writeString(xml, fixed);
                }
            }
        }
    }

    /** Declares every @+id of the app and the AARs up front, so that aapt 1 accepts forward uses. */
    static void writeIds(Path appRes, List<Path> resDirs, Path out) throws IOException {
        Set<String> names = new TreeSet<>();
        List<Path> all = new ArrayList<>(resDirs);
        all.add(appRes);
        for (Path res : all) {
            if (!Files.isDirectory(res)) continue;
            try (Stream<Path> walk = Files.walk(res)) {
                // Every .xml file is searched, not just layouts. If "@+id/title" appears in two
                // files, the TreeSet keeps a single entry.
                for (Path p : walk.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = NEW_ID.matcher(Files.readString(p));
                    while (m.find()) names.add(m.group(1));
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String name : names) xml.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
        xml.append("</resources>\n");
        Files.createDirectories(out.resolve("values"));
        // This file is written to its own folder, which main then passes to aapt as an extra -S
        // folder.
        Files.writeString(out.resolve("values/ids.xml"), xml);
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Returns the first package attribute anywhere in the file, or null if there is none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** One R per library package: the names from the AAR's R.txt, the values from the app's. */
    static void writeLibraryR(Path appRTxt, Map<String, Set<String>> byPackage, Path gen) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(appRTxt)) {
            // An R.txt line splits into type, class, name and value. For example, "int id title
            // 0x7f0a0001" gives the key "id title".
            String[] parts = line.split(" ", 4);
            values.put(parts[1] + " " + parts[2], line);
        }
        for (Map.Entry<String, Set<String>> lib : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : lib.getValue()) {
                String[] parts = line.split(" ", 4);
                if (parts.length < 4) continue;
                // Library lines that aapt did not emit for the app are dropped, so every field
                // uses the app's final value.
                String own = values.get(parts[1] + " " + parts[2]);
                if (own == null) continue;
                String[] v = own.split(" ", 4);
                // A styleable value such as "{ 0x1, 0x2 }" becomes "new int[] { 0x1, 0x2 }", which
                // is a valid field initializer.
                String decl = v[0].equals("int[]")
                        ? "int[] " + v[2] + " = " + v[3].replace("{", "new int[] {")
                        : "int " + v[2] + " = " + v[3];
                types.computeIfAbsent(v[1], k -> new StringBuilder())
                        .append("    public static ").append(decl).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                src.append("  public static final class ").append(t.getKey()).append(" {\n")
                        .append(t.getValue()).append("  }\n");
            }
            src.append("}\n");
            // The package name maps to folders under the generated sources, so "a.b" becomes
            // a/b/R.java.
            Path file = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src);
        }
    }
}

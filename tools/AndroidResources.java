// Single-file Java program (`java tools/AndroidResources.java key=value ...`), run by Maven (exec-maven-plugin)
// in generate-sources. It does, with Debian's aapt (v1) and no Android SDK, what the Android Gradle plugin does
// for a Robolectric unit test:
//  1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs) or target/test-classes
//     (test AARs), so kotlinc, javac and Surefire see them with no class-path configuration at all;
//  2. extracts each AAR's res/ into its own folder, rewriting what aapt v1 can't read (aapt2's <id> tag,
//     android:lStar which the API 29 framework-res.apk lacks), and reads its package from its AndroidManifest.xml;
//  3. writes the manifest for aapt and Robolectric: the app's, plus the <activity> elements of test AARs;
//  4. runs aapt once (with the app's assets, which Robolectric reads from the apk): app res first, every AAR res as an overlay (-S ... --auto-add-overlay), producing the
//     resource apk and an R.java per library package (--extra-packages); checks that the committed app R.java
//     (ids pinned by res/values/public.xml) agrees with aapt, and drops aapt's app R.java;
//  5. writes com/android/tools/test_config.properties (the keys Robolectric 4.18.1 reads).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    static Map<String, String> opt = new HashMap<>();

    static Path p(String key) { return Paths.get(req(key)).toAbsolutePath().normalize(); }

    static String req(String key) {
        String v = opt.get(key);
        if (v == null) throw new IllegalArgumentException("missing argument " + key + "=...");
        return v;
    }

    // Framework attributes newer than the API 29 framework-res.apk that aapt v1 links against.
    // Only androidx.core uses one: <declare-styleable name="ColorStateListItem"><attr name="android:lStar"/>.
    // It becomes a local attr named "android_lStar", so aapt still generates the field
    // androidx.core.R.styleable.ColorStateListItem_android_lStar that ColorStateListInflaterCompat reads
    // (it then just never has a value; app:lStar still works). Style items setting it are dropped.
    static final String[] NEWER_ATTRS = {"lStar"};

    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The application/activity elements of a library manifest, as XML text with absolute class names. */
    static List<String> activities(String manifestXml, String pkg) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        org.w3c.dom.Document doc = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(manifestXml)));
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
        List<String> out = new ArrayList<>();
        org.w3c.dom.NodeList list = doc.getElementsByTagName("activity");
        for (int i = 0; i < list.getLength(); i++) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) list.item(i);
            String name = e.getAttributeNS(ANDROID_NS, "name");
            if (name.startsWith(".")) e.setAttributeNS(ANDROID_NS, "android:name", pkg + name);
            StringWriter w = new StringWriter();
            t.transform(new javax.xml.transform.dom.DOMSource(e), new javax.xml.transform.stream.StreamResult(w));
            out.add(w.toString());
        }
        return out;
    }

    static String filterValues(String xml) {
        for (String a : NEWER_ATTRS) {
            xml = xml.replaceAll("<attr name=\"android:" + a + "\"\\s*/>", "<attr name=\"android_" + a + "\" format=\"float\"/>");
            xml = xml.replaceAll("\\s*<item name=\"android:" + a + "\">[^<]*</item>", "");
        }
        // aapt2 syntax that aapt v1 rejects ("Found tag id where item is expected")
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
    }

    public static void main(String[] args) throws Exception {
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        Path work = p("work");
        Path resRoot = work.resolve("aar-res");
        deleteTree(resRoot); // cheap to redo; classes are unzipped once per AAR file (see stamps)
        Files.createDirectories(resRoot);
        List<Path> resDirs = new ArrayList<>();
        SortedSet<String> packages = new TreeSet<>();
        Map<String, String> kotlinModules = new HashMap<>();
        List<String> testActivities = new ArrayList<>();
        // AAR classes are unzipped once per AAR file (stamps). If the set of AARs changed (a version bump),
        // start the class folders afresh so no class of an old version lingers; Maven recompiles the app after.
        String aarSet = listAars("main") + "--\n" + listAars("test");
        Path aarSetFile = work.resolve("aars.txt");
        if (Files.exists(aarSetFile) && !Files.readString(aarSetFile).equals(aarSet)) {
            System.out.println("[android] AAR set changed: clearing target/classes, target/test-classes");
            deleteTree(p("main.classes"));
            deleteTree(p("test.classes"));
            deleteTree(work.resolve("stamps"));
        }
        Files.writeString(aarSetFile, aarSet);
        for (String scope : new String[] {"main", "test"}) {
            Path aarDir = p(scope + ".aars");
            Path classes = p(scope + ".classes");
            if (!Files.isDirectory(aarDir)) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.list(aarDir)) {
                aars = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path stamp = work.resolve("stamps").resolve(scope + "-" + name);
                boolean fresh = !Files.exists(stamp);
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (fresh && (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) {
                            unjar(zip.getInputStream(e), classes, name, kotlinModules);
                        } else if (n.equals("AndroidManifest.xml")) {
                            String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                            Matcher pm = Pattern.compile("\\bpackage=\"([^\"]+)\"").matcher(m);
                            if (!pm.find()) continue;
                            packages.add(pm.group(1));
                            if (scope.equals("test")) { // e.g. ui-test-manifest's ComponentActivity, for createComposeRule()
                                testActivities.addAll(activities(m, pm.group(1)));
                            }
                        } else if (n.startsWith("res/") && !e.isDirectory()) {
                            Path out = resRoot.resolve(name).resolve(n);
                            if (!resDirs.contains(resRoot.resolve(name).resolve("res"))) resDirs.add(resRoot.resolve(name).resolve("res"));
                            Files.createDirectories(out.getParent());
                            byte[] b = zip.getInputStream(e).readAllBytes();
                            if (n.matches("res/values[^/]*/[^/]+\\.xml")) {
                                String x = new String(b, StandardCharsets.UTF_8);
                                b = filterValues(x).getBytes(StandardCharsets.UTF_8);
                            }
                            Files.write(out, b);
                        }
                    }
                }
                Files.createDirectories(stamp.getParent());
                Files.write(stamp, new byte[0]);
            }
        }

        // The manifest given to aapt AND Robolectric (in binary-resources mode Robolectric builds the package,
        // activities included, from the manifest compiled into the resource apk). No manifest merger: the app
        // manifest plus the <activity> elements of test AARs (ui-test-manifest's ComponentActivity, which
        // createComposeRule() launches). Main AARs' providers/services/receivers are NOT merged, so
        // androidx.startup's InitializationProvider (WorkManager, ProcessLifecycleOwner, emoji2 auto-init)
        // doesn't run in tests.
        String manifest = Files.readString(p("manifest"));
        int end = manifest.lastIndexOf("</application>");
        if (end < 0) throw new IllegalStateException("no </application> in " + p("manifest"));
        Path testManifest = work.resolve("AndroidManifest.xml");
        Files.writeString(testManifest, manifest.substring(0, end)
            + testActivities.stream().map(a -> "    " + a + "\n    ").collect(Collectors.joining())
            + manifest.substring(end));

        String appPackage = req("app.package");
        packages.remove(appPackage);
        Path gen = work.resolve("r-all");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = work.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of(
            opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", testManifest.toString(),
            "-I", p("framework").toString(),
            "-S", p("app.res").toString()));
        if (opt.containsKey("app.assets")) { cmd.add("-A"); cmd.add(p("app.assets").toString()); }
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", apk.toString()));
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        if (!Files.isRegularFile(p("framework")))
            throw new IllegalStateException(p("framework") + " is missing: apt-get install -y aapt android-framework-res");
        Process pr;
        try {
            pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot run " + cmd.get(0) + ": apt-get install -y aapt android-framework-res", e);
        }
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = pr.waitFor();
        if (rc != 0) {
            System.err.println(out);
            throw new RuntimeException("aapt failed (" + rc + "); command in " + work.resolve("aapt-command.txt"));
        }
        if (!out.isBlank()) System.out.println("[aapt] " + out.trim().replace("\n", "\n[aapt] "));

        // Library R classes go to a generated source root; the app's own R.java is the committed one,
        // which must agree with what aapt assigned.
        Path appDir = gen.resolve(appPackage.replace('.', '/'));
        Map<String, String> assigned = rFields(appDir.resolve("R.java"));
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, String> f : rFields(p("app.r")).entrySet()) {
            if (!f.getValue().equalsIgnoreCase(assigned.getOrDefault(f.getKey(), "(none)")))
                wrong.add("R." + f.getKey() + " is " + f.getValue() + " in " + p("app.r") + " but aapt gave "
                    + assigned.getOrDefault(f.getKey(), "no such resource") + " (pin it in res/values/public.xml)");
        }
        if (!wrong.isEmpty()) throw new IllegalStateException(String.join("\n", wrong));
        Path rOut = p("r.out");
        deleteTree(rOut);
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                if (f.getParent().equals(appDir)) continue;
                Path t = rOut.resolve(gen.relativize(f));
                Files.createDirectories(t.getParent());
                Files.copy(f, t);
            }
        }

        Path cfg = p("test.config");
        Files.createDirectories(cfg.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", testManifest.toString());
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_custom_package", appPackage);
        try (Writer w = Files.newBufferedWriter(cfg)) { props.store(w, "written by tools/AndroidResources.java"); }
        System.out.println("[android] " + resDirs.size() + " AAR res dirs, " + packages.size()
            + " library R packages, apk " + apk + ", config " + cfg);
    }

    static String listAars(String scope) throws IOException {
        Path d = p(scope + ".aars");
        if (!Files.isDirectory(d)) return "";
        try (Stream<Path> s = Files.list(d)) {
            return s.map(f -> f.getFileName() + "\n").sorted().collect(Collectors.joining());
        }
    }

    /** "type.name" -> "0x7f..." for the int fields of an R.java (styleable arrays are skipped). */
    static Map<String, String> rFields(Path rJava) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        String type = null;
        Pattern cls = Pattern.compile("\\bclass\\s+(\\w+)");
        Pattern fld = Pattern.compile("\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line);
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            Matcher f = fld.matcher(line);
            if (f.find() && type != null && !type.equals("styleable")) m.put(type + "." + f.group(1), f.group(2).toLowerCase());
        }
        return m;
    }

    static void unjar(InputStream in, Path dest, String from, Map<String, String> kotlinModules) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
                Path out = dest.resolve(n).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad entry " + n);
                if (n.startsWith("META-INF/") && Files.exists(out)) {
                    String prev = kotlinModules.get(n);
                    if (n.endsWith(".kotlin_module") || n.startsWith("META-INF/services/"))
                        System.out.println("[android] WARNING: " + n + " of " + from + " overwrites the one of " + prev);
                }
                kotlinModules.put(n, from);
                Files.createDirectories(out.getParent());
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}

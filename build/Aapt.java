// Build step (run by exec-maven-plugin): unpacks the AARs, merges their manifests, keeps the checked-in
// resource ids through a generated public.xml, and runs Debian's aapt. Args: basedir, build dir, framework-res.apk.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * main runs its steps in a fixed order. AARs are unpacked and their manifests merged first,
 * because definedResources scans every AAR res dir. public.xml and ids.xml are written before aapt
 * runs so it can read them. R.txt is compared only after aapt exits.
 */
public class Aapt {
    /**
     * Substituted for ${applicationId} in AAR manifests and never added to --extra-packages, since
     * its R class is one of the checked-in ones.
     */
    static final String PKG = "com.dordarel.nata";
    /**
     * R sources under src/main/java whose values are pinned; aapt's generated copies of these are
     * deleted after it runs.
     */
    static final List<String> CHECKED_IN = Arrays.asList("com/dordarel/nata/R.java", "androidx/cardview/R.java", "androidx/recyclerview/R.java");
    /**
     * Group 1 is the tag, group 2 its name attribute and group 3 an optional type attribute.
     * Lookaheads make attribute order irrelevant, and [^>] keeps them inside one tag, so <item
     * type="id" name="x"/> gives item, x, id.
     */
    static final Pattern TAG_NAME = Pattern.compile("<(\\w[\\w-]*)\\b(?=[^>]*?\\bname=\"([^\"]+)\")(?:(?=[^>]*?\\btype=\"(\\w+)\"))?");
    /**
     * Types read from values files; tags such as declare-styleable or public are skipped.
     */
    static final Set<String> VALUE_TYPES = new HashSet<>(Arrays.asList("array", "attr", "bool", "color", "dimen", "drawable", "fraction", "id", "integer", "plurals", "string", "style"));
    /**
     * Matches "@+id/name" in any XML, dots included; put turns the dots into underscores.
     */
    static final Pattern NEW_ID = Pattern.compile("\"@\\+id/([\\w.]+)\"");

    public static void main(String[] a) throws Exception {
        Path base = Paths.get(a[0]), out = Paths.get(a[1]), fw = Paths.get(a[2]);
        Path classes = out.resolve("classes"), aarRes = out.resolve("aar-res"), gen = out.resolve("gen-res/values"), rDir = out.resolve("generated-sources/r");
        // aar-res and the generated R sources are rebuilt on each run. classes is kept, and marker
        // files under aar-classes stop its jars from being unpacked again.
        deleteTree(aarRes);
        deleteTree(rDir);
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        Files.createDirectories(rDir);
        // gen.getParent() is gen-res, which holds the generated values folder. The app's res dir
        // comes first, so definedResources keeps its names over an AAR's.
        List<Path> resDirs = new ArrayList<>(Arrays.asList(base.resolve("src/main/res"), gen.getParent()));
        // A sorted set, so --extra-packages lists each package once and in a stable order.
        Set<String> extra = new TreeSet<>();
        StringBuilder perms = new StringBuilder();
        // Keyed by component type and android:name; insertion order is the order in which
        // components appear in the merged manifest.
        Map<String, String> comps = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        List<Path> aars;
        // Sorted so that AAR res dirs, permissions and components come out in the same order on
        // every build.
        try (Stream<Path> s = Files.list(out.resolve("aars"))) { aars = s.sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = aarRes.resolve(name);
            boolean hasR = false;
            String manifest = "";
            Path done = out.resolve("aar-classes/" + name);
            boolean unpack = !Files.exists(done);
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // && binds tighter than ||, so this takes classes.jar or any .jar under libs/.
                    if (unpack && (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = z.getInputStream(e)) { unjar(in, classes); }
                    } else if (n.startsWith("res/")) {
                        // n keeps its res/ prefix, so files land under aar-res/<name>/res, the
                        // folder checked further down.
                        Path f = res.resolve(n);
                        Files.createDirectories(f.getParent());
                        byte[] b = readAll(z.getInputStream(e));
                        // Only XML is decoded and rewritten for aapt v1; images and other binaries
                        // are copied byte for byte.
                        if (n.endsWith(".xml")) b = rewrite(n, new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(f, b);
                    } else if (n.equals("R.txt")) {
                        // An empty R.txt means the AAR has no resources, so no R class is
                        // generated for its package.
                        hasR = readAll(z.getInputStream(e)).length > 0;
                    } else if (n.equals("AndroidManifest.xml")) {
                        manifest = new String(readAll(z.getInputStream(e)), StandardCharsets.UTF_8);
                    }
                }
            }
            // The marker is created only after the whole archive was read. If reading throws, the
            // marker stays absent and the next run unpacks the jars again.
            if (unpack) { Files.createDirectories(done.getParent()); Files.createFile(done); }
            // Comments are stripped first so that commented-out elements are not merged; tools:
            // attributes are removed from every element.
            manifest = manifest.replaceAll("(?s)<!--.*?-->", "").replace("${applicationId}", PKG)
                    .replaceAll("\\s+tools:\\w+=\"[^\"]*\"", "");
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            String pkg = pm.find() ? pm.group(1) : "";
            // The packages of the checked-in R classes are left out because their generated copies
            // are deleted anyway.
            if (hasR && !pkg.equals(PKG) && !pkg.equals("androidx.cardview") && !pkg.equals("androidx.recyclerview")) extra.add(pkg);
            if (Files.exists(res.resolve("res"))) resDirs.add(res.resolve("res"));
            Matcher um = Pattern.compile("(?s)<uses-permission\\b.*?/>").matcher(manifest);
            while (um.find()) if (seen.add(um.group())) perms.append("    ").append(um.group()).append('\n');
            Matcher am = Pattern.compile("(?s)<application[^>]*?>(.*?)</application>").matcher(manifest);
            if (am.find()) {
                // Each element is either self-closing or runs to the first closing tag of the same
                // name (backreference \1). Only children of the first application element are
                // taken.
                Matcher cm = Pattern.compile("(?s)<(activity|service|receiver|provider|meta-data)\\b(?:[^>]*?/>|.*?</\\1>)").matcher(am.group(1));
                while (cm.find()) {
                    Matcher nm = Pattern.compile("android:name=\"([^\"]+)\"").matcher(cm.group());
                    // Without android:name the whole element text is the key, so only identical
                    // copies collapse.
                    String key = nm.find() ? cm.group(1) + ":" + nm.group(1) : cm.group();
                    String old = comps.get(key), now = cm.group();
                    // one element a component: the meta-data of its declarations are merged into it
                    if (old != null && now.endsWith("/>")) now = old;
                    else if (old != null && !old.endsWith("/>")) now = old.substring(0, old.lastIndexOf("</")) + now.substring(now.indexOf('>') + 1);
                    comps.put(key, now);
                }
            }
        }
        // the merged manifest that aapt and Robolectric read
        String app = new String(Files.readAllBytes(base.resolve("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        // Permissions go before the first <application, keeping its indentation through $1, and
        // components go before </application>, indented eight spaces. quoteReplacement stops a $
        // or backslash in element text from being read as a group reference.
        app = app.replaceFirst("(\\s*)<application", "\n" + Matcher.quoteReplacement(perms.toString()) + "$1<application")
                .replaceFirst("</application>", Matcher.quoteReplacement(comps.values().stream().map(c -> "        " + c + "\n").collect(Collectors.joining())) + "    </application>");
        Files.write(out.resolve("AndroidManifest.xml"), app.getBytes(StandardCharsets.UTF_8));

        // public.xml from the checked-in R classes: every id keeps its value
        Map<String, String> defined = definedResources(resDirs);
        // Sorted map from type/field to hex values of the form 0x7fTTEEEE.
        Map<String, String> ids = checkedInIds(base.resolve("src/main/java"));
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder idItems = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        int skipped = 0;
        for (Map.Entry<String, String> e : ids.entrySet()) {
            String type = e.getKey().split("/")[0];
            String res = defined.get(e.getKey());
            // A checked-in id whose resource no res dir defines is counted and left out of both
            // files.
            if (res == null) { skipped++; continue; }
            pub.append("  <public type=\"").append(type).append("\" name=\"").append(res).append("\" id=\"").append(e.getValue()).append("\"/>\n");
            // Each pinned id is also declared as an item in ids.xml, which sits next to public.xml
            // in the generated values folder.
            if (type.equals("id")) idItems.append("  <item type=\"id\" name=\"").append(res).append("\"/>\n");
        }
        // aapt v1 wants type 0x01 to be attr or empty: every other type gets a type id after the checked-in ones
        Set<String> pinned = ids.keySet().stream().filter(k -> defined.containsKey(k)).map(k -> k.split("/")[0]).collect(Collectors.toSet());
        // Characters 4 and 5 of 0x7fTTEEEE are the type byte, so a highest checked-in value of
        // 0x7f0b0012 makes next 0x0c. max() throws when no ids were read.
        int next = ids.values().stream().mapToInt(v -> Integer.parseInt(v.substring(4, 6), 16)).max().getAsInt() + 1;
        // Keys are sorted, so each unpinned type gets one public entry, named by its
        // alphabetically first resource, and type bytes are handed out in type order. With next at
        // 0x0c, unpinned font and xml get 0x7f0c0000 and 0x7f0d0000.
        for (String k : new TreeSet<>(defined.keySet())) {
            String type = k.split("/")[0];
            if (pinned.add(type)) pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n", type, defined.get(k), next++));
        }
        Files.write(gen.resolve("public.xml"), (pub + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(gen.resolve("ids.xml"), (idItems + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("aapt: " + (ids.size() - skipped) + " checked-in ids pinned, " + skipped + " not defined by any res");

        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", out.resolve("AndroidManifest.xml").toString(), "-I", fw.toString()));
        // One -S for each res dir, in the order collected above.
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // An empty set passes an empty string to --extra-packages.
        cmd.addAll(Arrays.asList("--extra-packages", String.join(":", extra), "-J", rDir.toString(),
                "--output-text-symbols", out.toString(), "-F", out.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output goes to the build log; any nonzero exit stops the build before the check
        // below.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Deleting aapt's copies leaves the checked-in sources as the only definitions of these
        // classes.
        for (String r : CHECKED_IN) Files.deleteIfExists(rDir.resolve(r));

        // every checked-in id that aapt placed must have its checked-in value
        int bad = 0;
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            // R.txt lines read as int <type> <name> <hex>; int[] styleable lines fail the first
            // test.
            String[] f = line.split(" ");
            // Case is ignored because the checked-in values are formatted in lowercase hex.
            if (f[0].equals("int") && ids.containsKey(f[1] + "/" + f[2]) && !ids.get(f[1] + "/" + f[2]).equalsIgnoreCase(f[3])) {
                System.err.println("id changed: " + f[1] + "/" + f[2] + " " + f[3] + " != " + ids.get(f[1] + "/" + f[2]));
                bad++;
            }
        }
        // Thrown after the loop so that every changed id is printed in one run.
        if (bad > 0) throw new IllegalStateException(bad + " resource ids differ from the checked-in R classes");
    }

    // aapt v1 reads aapt2-era XML only after these rewrites
    static String rewrite(String name, String s) {
        // In values files, <id name="x"/> becomes <item type="id" name="x"/> and each
        // declare-styleable is rebuilt. In other XML, @id/ becomes @+id/, so definedResources
        // later counts those ids through NEW_ID.
        if (name.startsWith("res/values")) {
            s = s.replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>");
            Matcher m = Pattern.compile("(?s)<declare-styleable\\b.*?</declare-styleable>").matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // Kept per styleable, so the same attr may still appear in two styleables.
                Set<String> attrs = new HashSet<>();
                // Matches either a self-closing attr or one that runs up to </attr>; [^/]*?> keeps
                // a self-closing tag out of the second branch.
                Matcher am = Pattern.compile("(?s)<attr\\b[^>]*?\\bname=\"([^\"]+)\"(?:[^>]*?/>|[^/]*?>.*?</attr>)").matcher(m.group());
                StringBuffer st = new StringBuffer();
                while (am.find()) {
                    String at = am.group();
                    // A repeated attr is dropped and the first one kept. android: attrs lose their
                    // format, so <attr name="android:text" format="string"/> becomes <attr
                    // name="android:text"/>.
                    if (!attrs.add(am.group(1))) at = "";
                    else if (am.group(1).startsWith("android:")) at = at.replaceAll("\\s+format=\"[^\"]*\"", "");
                    // quoteReplacement keeps $ and backslashes in the XML literal.
                    am.appendReplacement(st, Matcher.quoteReplacement(at));
                }
                am.appendTail(st);
                m.appendReplacement(sb, Matcher.quoteReplacement(st.toString()));
            }
            m.appendTail(sb);
            return sb.toString();
        }
        return s.replace("\"@id/", "\"@+id/");
    }

    // resource names that the res dirs define, keyed by type and R field name
    static Map<String, String> definedResources(List<Path> dirs) throws IOException {
        Map<String, String> d = new HashMap<>();
        for (Path dir : dirs) {
            // Absent dirs are skipped.
            if (!Files.isDirectory(dir)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.walk(dir)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
            for (Path f : files) {
                // The type is the folder name before its first dash: drawable-hdpi gives drawable,
                // values-v21 gives values.
                String folder = f.getParent().getFileName().toString(), type = folder.split("-")[0];
                String file = f.getFileName().toString();
                // The name is the file name up to its first dot, so btn.9.png gives btn.
                String n = file.substring(0, file.indexOf('.') < 0 ? file.length() : file.indexOf('.'));
                if (!type.equals("values")) put(d, type, n);
                if (!file.endsWith(".xml")) continue;
                String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                if (type.equals("values")) {
                    Matcher m = TAG_NAME.matcher(s);
                    while (m.find()) {
                        // An item takes its type attribute; an item without one gives null and is
                        // skipped.
                        String tag = m.group(1), t = tag.equals("item") ? m.group(3) : tag;
                        // string-array, integer-array and array all map to array.
                        if (tag.endsWith("array")) t = "array";
                        if (t == null || !VALUE_TYPES.contains(t)) continue;
                        // android: attrs name framework attributes, not ones defined here.
                        if (tag.equals("attr") && m.group(2).startsWith("android:")) continue;
                        put(d, t, m.group(2));
                    }
                }
                // Ids created with @+id in any XML file, values files included.
                Matcher m = NEW_ID.matcher(s);
                while (m.find()) put(d, "id", m.group(1));
            }
        }
        return d;
    }

    /**
     * Keys use underscores as R field names do, so style Theme.App is stored as style/Theme_App ->
     * Theme.App. putIfAbsent keeps the first definition found.
     */
    static void put(Map<String, String> d, String type, String name) {
        d.putIfAbsent(type + "/" + name.replace('.', '_'), name);
    }

    /**
     * Each "class X {" line sets the type for the int fields that follow it; fields of styleable
     * and of the outer R class are skipped. Decimals are masked to 32 bits and printed as 8
     * lowercase hex digits: 2131034112 gives 0x7f050000, and a negative value gives its unsigned
     * form. int[] fields do not match the field pattern.
     */
    static Map<String, String> checkedInIds(Path src) throws IOException {
        Map<String, String> ids = new TreeMap<>();
        Pattern cls = Pattern.compile("class (\\w+) \\{"), fld = Pattern.compile("public static final int ([^\\s=]+) = (-?\\d+);");
        for (String r : CHECKED_IN) {
            String type = null;
            for (String line : Files.readAllLines(src.resolve(r))) {
                Matcher c = cls.matcher(line), f = fld.matcher(line);
                if (c.find()) type = c.group(1);
                else if (f.find() && !type.equals("styleable") && !type.equals("R"))
                    ids.put(type + "/" + f.group(1), String.format("0x%08x", Long.parseLong(f.group(2)) & 0xffffffffL));
            }
        }
        return ids;
    }

    /**
     * Copies each entry into dir, replacing existing files; directories, the jar manifest and
     * .SF/.RSA signature files are skipped. z is not closed here, because the caller's try closes
     * the underlying stream.
     */
    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST") || e.getName().endsWith(".SF") || e.getName().endsWith(".RSA")) continue;
            Path f = dir.resolve(e.getName());
            Files.createDirectories(f.getParent());
            Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads to the end of the stream with a 64 KiB buffer and closes the stream even when reading
     * throws.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = i.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }

    /**
     * A missing path is a no-op; reverse path order deletes each file before its parent directory.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}

// The build's stand-in for what AGP does (run by Maven with `java build/AndroidBuild.java BASEDIR
// BUILDDIR FRAMEWORK_RES`): unpacks the AARs listed in BUILDDIR/aars.txt (their jars into
// BUILDDIR/classes), runs Debian's aapt once for R and resources.ap_, generates one view binding per
// layout, and writes Robolectric's com/android/tools/test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Runs as a single-file program: main unpacks the libraries, runs aapt, then writes the bindings
 * and the test config. Every helper below is static and is reached only from that chain.
 */
public class AndroidBuild {
    /**
     * This package names the databinding output folder, the R references inside each generated
     * binding and the android_custom_package test property.
     */
    static final String APP_PACKAGE = "com.studio.gpcpro";

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory, args[1] the build output directory, and args[2] the
        // framework resource jar that is passed to aapt as -I.
        Path base = Paths.get(args[0]), out = Paths.get(args[1]);
        Path gen = out.resolve("generated-sources/android"), classes = out.resolve("classes");
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), appRes = base.resolve("src/main/res");
        Files.createDirectories(gen);
        Files.createDirectories(classes);
        // Application res comes first because aapt lets the left-most -S directory win when two
        // define the same resource, so app resources override library ones.
        List<String> resDirs = new ArrayList<>(List.of(appRes.toString()));
        List<String> packages = new ArrayList<>();
        // aars.txt holds one list joined by the path separator; trim drops a trailing newline, and
        // an empty file yields a single empty entry that the next line skips.
        for (String aar : Files.readString(out.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            if (aar.isEmpty()) continue;
            Path dir = out.resolve("aar").resolve(Paths.get(aar).getFileName().toString());
            unpack(Paths.get(aar), dir, classes);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) resDirs.add(res.toString());
            // The library's package attribute is taken by regex from its manifest; readString
            // throws if an unpacked AAR has no AndroidManifest.xml.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
        }
        // -m writes R.java into package folders under -J, -f overwrites earlier output, and
        // --auto-add-overlay accepts resources that exist only in later -S directories.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", args[2], "-J", gen.toString(),
                "-F", out.resolve("resources.ap_").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // --extra-packages makes aapt also emit an R class for each library package, with the
        // packages joined by colons.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // inheritIO streams aapt's messages to the caller's console; a non-zero exit stops the
        // build before bindings or the test config are written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        generateBindings(appRes.resolve("layout"), gen.resolve(APP_PACKAGE.replace('.', '/') + "/databinding"));
        Path config = out.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Writes three key=value lines that point Robolectric at the manifest, at the resources
        // packaged by aapt's -F output and at the R package.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
                + out.resolve("resources.ap_") + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Extracts the AAR once; classes.jar and libs/*.jar are unpacked into the class output. */
    static void unpack(Path aar, Path dir, Path classes) throws IOException {
        // The .done marker is created only after every entry is processed, so an interrupted
        // extraction is redone in full on the next run.
        if (Files.exists(dir.resolve(".done"))) return;
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                byte[] data = zin.readAllBytes();
                String name = e.getName();
                // Library jars are inflated straight into the class output instead of being kept
                // under dir.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unjar(data, classes);
                    continue;
                }
                Path target = dir.resolve(name);
                Files.createDirectories(target.getParent());
                // The prefix also matches qualified folders such as res/values-v21; e.g. <id
                // name="x"/> becomes <item type="id" name="x"/>.
                if (name.startsWith("res/values") && name.endsWith(".xml")) {
                    // aapt v1 does not know the <id name="x"/> shorthand.
                    data = new String(data, "UTF-8").replaceAll("<id name=", "<item type=\"id\" name=").getBytes("UTF-8");
                }
                Files.write(target, data);
            }
        }
        Files.createFile(dir.resolve(".done"));
    }

    static void unjar(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String name = e.getName();
                // && binds tighter than ||, so the META-INF test covers only the .SF, .RSA and
                // .DSA signature files, while module-info.class is dropped at any path.
                if (e.isDirectory() || name.endsWith("module-info.class") || name.startsWith("META-INF/")
                        && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"))) continue;
                Path target = classes.resolve(name);
                Files.createDirectories(target.getParent());
                // Files.write truncates an existing file, so when two jars carry the same class,
                // the one unpacked later wins.
                Files.write(target, zin.readAllBytes());
            }
        }
    }

    /** AGP's view binding rule: one <Name>Binding per layout, one field per @+id. */
    static void generateBindings(Path layouts, Path outDir) throws Exception {
        Files.createDirectories(outDir);
        // Removes every previous binding so a deleted layout leaves no stale class; this happens
        // even when the layout folder is missing.
        try (DirectoryStream<Path> old = Files.newDirectoryStream(outDir)) {
            for (Path f : old) Files.delete(f);
        }
        if (!Files.isDirectory(layouts)) return;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(layouts, "*.xml")) {
            for (Path f : files) {
                // e.g. activity_main.xml gives layout activity_main and class ActivityMainBinding.
                String layout = f.getFileName().toString().replace(".xml", "");
                String cls = camel(layout, true) + "Binding";
                // The factory is not namespace-aware, so attributes keep their literal prefixed
                // names and collect looks up "android:id" as written.
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getDocumentElement();
                // Both maps are keyed by field name in document order, which keeps field
                // declarations, constructor parameters and bind arguments aligned.
                Map<String, String> fields = new LinkedHashMap<>();
                Map<String, String> ids = new LinkedHashMap<>();
                collect(root, fields, ids);
                String rootType = type(root);
                StringBuilder s = new StringBuilder("// Generated by build/AndroidBuild.java from layout/" + layout + ".xml\n");
                s.append("package ").append(APP_PACKAGE).append(".databinding;\n\n");
                s.append("public final class ").append(cls).append(" implements androidx.viewbinding.ViewBinding {\n");
                s.append("  private final ").append(rootType).append(" rootView;\n");
                for (Map.Entry<String, String> e : fields.entrySet())
                    s.append("  public final ").append(e.getValue()).append(' ').append(e.getKey()).append(";\n");
                s.append("\n  private ").append(cls).append("(").append(rootType).append(" rootView");
                for (Map.Entry<String, String> e : fields.entrySet()) s.append(", ").append(e.getValue()).append(' ').append(e.getKey());
                s.append(") {\n    this.rootView = rootView;\n");
                for (String n : fields.keySet()) s.append("    this.").append(n).append(" = ").append(n).append(";\n");
                s.append("  }\n\n  @Override public ").append(rootType).append(" getRoot() { return rootView; }\n\n");
                s.append("  public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater) { return inflate(inflater, null, false); }\n\n");
                s.append("  public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {\n");
                // Inflates with attachToParent false and adds the view to the parent afterwards,
                // then binds the new root.
                s.append("    android.view.View root = inflater.inflate(").append(APP_PACKAGE).append(".R.layout.").append(layout).append(", parent, false);\n");
                s.append("    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n");
                s.append("  public static ").append(cls).append(" bind(android.view.View rootView) {\n");
                List<String> args = new ArrayList<>(List.of("(" + rootType + ") rootView"));
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    String n = e.getKey(), id = APP_PACKAGE + ".R.id." + ids.get(n);
                    s.append("    android.view.View ").append(n).append("View = rootView.findViewById(").append(id).append(");\n");
                    // A view absent from the inflated tree fails at bind time with its resource
                    // name, rather than leaving a null field.
                    s.append("    if (").append(n).append("View == null) throw new NullPointerException(\"Missing required view with ID: \" + rootView.getResources().getResourceName(").append(id).append("));\n");
                    String t = e.getValue();
                    // Fields typed as a Binding come from <include> and are bound recursively on
                    // the found view; all other fields are plain casts.
                    args.add(t.endsWith("Binding") ? t + ".bind(" + n + "View)" : "(" + t + ") " + n + "View");
                }
                s.append("    return new ").append(cls).append("(").append(String.join(", ", args)).append(");\n  }\n}\n");
                Files.writeString(outDir.resolve(cls + ".java"), s.toString());
            }
        }
    }

    static void collect(Element e, Map<String, String> fields, Map<String, String> ids) {
        String id = e.getAttribute("android:id");
        if (id.startsWith("@+id/")) {
            // e.g. @+id/play_button gives id play_button and field playButton; a repeated id keeps
            // its first position but takes the later type.
            String name = id.substring(5), field = camel(name, false);
            // An <include layout="@layout/item_row"> maps to
            // com.studio.gpcpro.databinding.ItemRowBinding.
            String t = e.getTagName().equals("include")
                    ? APP_PACKAGE + ".databinding." + camel(e.getAttribute("layout").replace("@layout/", ""), true) + "Binding"
                    : type(e);
            fields.put(field, t);
            ids.put(field, name);
        }
        NodeList kids = e.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++)
            if (kids.item(i) instanceof Element) collect((Element) kids.item(i), fields, ids);
    }

    /**
     * Maps a tag to a fully qualified class: dotted tags stay as written, TextView becomes
     * android.widget.TextView, and merge or include fall back to android.view.View.
     */
    static String type(Element e) {
        String tag = e.getTagName();
        if (tag.contains(".")) return tag;
        if (Set.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView").contains(tag)) return "android.view." + tag;
        if (tag.equals("WebView")) return "android.webkit.WebView";
        if (tag.equals("merge") || tag.equals("include")) return "android.view.View";
        return "android.widget." + tag;
    }

    static String camel(String s, boolean upper) {
        StringBuilder b = new StringBuilder();
        boolean up = upper;
        for (char c : s.toCharArray()) {
            // An underscore is dropped and uppercases the next character, so main_activity gives
            // MainActivity with upper true and mainActivity with upper false.
            if (c == '_') { up = true; continue; }
            b.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return b.toString();
    }
}

/*
 * Prepares the resources and classes Robolectric needs to run the library on the JVM. main reads
 * the library manifest once and then walks the AARs, unpacking jars through unjar and merging each
 * AAR manifest into that one in-memory document through merge, mergeChildren and find. Only after
 * every AAR has been read is the merged manifest written, because aapt takes it as input. The
 * properties file is written last and points at the outputs that aapt produced.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build step run by Maven before compiling: unpacks each AAR's classes into target/classes and its
 * res/ into target/android/aar, merges the AARs' manifests into the library's, runs Debian's aapt
 * to make R and the resource table, and writes Robolectric's test_config.properties.
 * Arguments: the project folder and the file listing the AARs (':'-separated).
 */
public class PrepareAndroid {
    /**
     * Namespace URI for reading android:name; getAttributeNS finds the attribute only because the
     * factory below is namespace aware.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Framework resource package passed to aapt with -I, so that android: resource references
     * resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path android = target.resolve("android");
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);
        Files.createDirectories(android.resolve("assets"));

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document manifest = dbf.newDocumentBuilder().parse(base.resolve("src/main/AndroidManifest.xml").toFile());
        // The library's own package: it replaces ${applicationId}, is written as
        // android_custom_package and is left out of --extra-packages.
        String pkg = manifest.getDocumentElement().getAttribute("package");

        List<String> resDirs = new ArrayList<>(List.of(base.resolve("src/main/res").toString(), base.resolve("example/res").toString()));
        List<String> packages = new ArrayList<>();
        // trim drops a trailing newline before the split; each AAR gets its own folder named after
        // its file without .aar, e.g. foo-1.0.aar goes to target/android/aar/foo-1.0.
        for (String aar : Files.readString(Path.of(args[1])).trim().split(File.pathSeparator)) {
            Path out = android.resolve("aar").resolve(Path.of(aar).getFileName().toString().replace(".aar", ""));
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : zip.stream().toList()) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    // Only classes.jar and jars under libs/ are unpacked; other entries that are
                    // neither resources nor the manifest are skipped.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (name.startsWith("res/")) {
                        Path dest = out.resolve(name);
                        Files.createDirectories(dest.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (name.endsWith(".xml")) {
                            // old aapt takes no <id name="x"/>, only <item type="id" name="x"/>
                            data = new String(data, StandardCharsets.UTF_8).replaceAll("<id name=", "<item type=\"id\" name=")
                                    .getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(dest, data);
                    } else if (name.equals("AndroidManifest.xml")) {
                        // Each AAR's package is kept so that aapt also writes an R class for it.
                        Document lib = dbf.newDocumentBuilder().parse(zip.getInputStream(e));
                        packages.add(lib.getDocumentElement().getAttribute("package"));
                        merge(manifest, lib);
                    }
                }
            }
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
        }

        Path merged = android.resolve("AndroidManifest.xml");
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(manifest), new StreamResult(merged.toFile()));
        // Replaced as text after serialization, so e.g. ${applicationId}.provider becomes pkg
        // followed by .provider.
        Files.writeString(merged, Files.readString(merged).replace("${applicationId}", pkg));

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m writes R.java under package folders inside -J, -F names the packaged resource table
        // and -A the assets folder made at the start; --auto-add-overlay accepts resources found
        // in only one of the -S folders.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", FRAMEWORK, "-J", rDir.toString(),
                "-F", android.resolve("resources.ap_").toString(), "-A", android.resolve("assets").toString()));
        for (String dir : resDirs) {
            // A listed folder may not exist, e.g. example/res, and is then left off the command.
            if (new File(dir).isDirectory()) {
                cmd.add("-S");
                cmd.add(dir);
            }
        }
        cmd.add("--extra-packages");
        // Removes the library's own package and duplicates, then joins the rest with ':'.
        cmd.add(String.join(":", packages.stream().filter(p -> !p.equals(pkg)).distinct().toList()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before the properties file is written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + merged.toAbsolutePath()
                + "\nandroid_resource_apk=" + android.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_merged_assets=" + android.resolve("assets").toAbsolutePath()
                + "\nandroid_custom_package=" + pkg + "\n");
    }

    /**
     * Copies each entry of a jar stream to the same relative path under classes, skipping META-INF
     * except .kotlin_module files; a later jar overwrites a file of the same name.
     */
    static void unjar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory() || (e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module"))) continue;
                Path dest = classes.resolve(e.getName());
                Files.createDirectories(dest.getParent());
                // Files.copy reads only the current entry, because ZipInputStream signals end of
                // stream at the end of each entry.
                Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Adds a library manifest's permissions and application children; same tag and name merge child by child. */
    static void merge(Document app, Document lib) {
        Element appRoot = app.getDocumentElement();
        // Permissions are inserted before the first application element so that they stay ahead of
        // it.
        Element application = (Element) appRoot.getElementsByTagName("application").item(0);
        for (Node n = lib.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            // A permission whose android:name already sits at the root is skipped; top-level
            // elements other than uses-permission and application are ignored.
            if (n instanceof Element e && e.getTagName().equals("uses-permission")
                    && find(appRoot, "uses-permission", e.getAttributeNS(ANDROID_NS, "name")) == null) {
                appRoot.insertBefore(app.importNode(e, true), application);
            } else if (n instanceof Element e && e.getTagName().equals("application")) {
                mergeChildren(app, application, e);
            }
        }
    }

    /**
     * An element with no android:name never matches and is appended whole. For example, a library
     * activity .Foo that the app already declares is not copied again; instead, each of its
     * children is merged in, so its nameless intent-filter is appended.
     */
    static void mergeChildren(Document app, Element into, Element from) {
        for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element e)) continue;
            String name = e.getAttributeNS(ANDROID_NS, "name");
            Element same = name.isEmpty() ? null : find(into, e.getTagName(), name);
            if (same == null) into.appendChild(app.importNode(e, true));
            else mergeChildren(app, same, e);
        }
    }

    /**
     * Searches direct children only and returns null when none match.
     */
    static Element find(Element parent, String tag, String name) {
        return Stream.iterate(parent.getFirstChild(), n -> n != null, Node::getNextSibling)
                .filter(n -> n instanceof Element e && e.getTagName().equals(tag) && e.getAttributeNS(ANDROID_NS, "name").equals(name))
                .map(n -> (Element) n).findFirst().orElse(null);
    }
}

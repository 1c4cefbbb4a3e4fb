// Run by Maven (exec-maven-plugin, generate-sources) as a JDK single-file program:
//   java tools/AarResources.java <aapt> <framework-res.apk> <src/main> <aar-dir> <classes-dir>
//        <test-classes-dir> <r-java-dir> <out.ap_> [no-compress-ext ...]
//
// <aar-dir>/main.order and <aar-dir>/test.order are written before by maven-dependency-plugin's
// build-classpath goal: the AAR files in Maven's class path order (':'-separated).
//
// It does what the Android Gradle plugin would do with the AARs, without Android SDK or Gradle:
//  1. unzips every AAR into <aar-dir>/<file name without .aar>/
//  2. unzips the classes.jar (and libs/*.jar) of each app AAR into <classes-dir> (target/classes:
//     on the compile and the test class path) and of each test-only AAR (androidx.test:monitor...)
//     into <test-classes-dir>
//  3. runs aapt (v1) once over the app's res/ and every AAR's res/ (app first: the first -S wins),
//     writing R.java for the app package and, through --extra-packages, for every AAR package whose
//     R.txt is not empty (its classes read that R), and the resource package <out.ap_> with the
//     binary manifest, resources.arsc, res/ and assets/, which Robolectric loads.
// Pure Java + aapt: no unzip, bash or python needed, and nothing depends on the CPU architecture.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarResources {
  public static void main(String[] a) throws Exception {
    if (a.length < 8) {
      System.err.println("usage: AarResources aapt framework-res.apk srcMain aarDir classesDir testClassesDir rDir out.ap_ [noCompressExt...]");
      System.exit(2);
    }
    String aapt = a[0];
    Path framework = Paths.get(a[1]), srcMain = Paths.get(a[2]), aarDir = Paths.get(a[3]);
    Path classes = Paths.get(a[4]), testClasses = Paths.get(a[5]), rDir = Paths.get(a[6]), apk = Paths.get(a[7]);
    List<String> noCompress = Arrays.asList(a).subList(8, a.length);

    for (Path p : List.of(Paths.get(aapt), framework)) {
      if (!Files.exists(p)) {
        throw new IllegalStateException(p + " not found: apt-get install -y aapt android-framework-res");
      }
    }

    List<Path> mainAars = readOrder(aarDir.resolve("main.order"));
    List<Path> testAars = readOrder(aarDir.resolve("test.order"));
    testAars.removeAll(mainAars);

    List<Path> resDirs = new ArrayList<>(), assetDirs = new ArrayList<>();
    LinkedHashSet<String> packages = new LinkedHashSet<>();
    String appPackage = manifestPackage(srcMain.resolve("AndroidManifest.xml"));

    for (Path aar : mainAars) {
      Path dir = unpackAar(aar, aarDir);
      extractClasses(dir, classes);
      if (nonEmptyDir(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
      if (nonEmptyDir(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
      Path rTxt = dir.resolve("R.txt");
      if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
        String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
        if (!pkg.equals(appPackage)) packages.add(pkg);
      }
    }
    for (Path aar : testAars) {
      extractClasses(unpackAar(aar, aarDir), testClasses);
    }

    // aapt writes R.java for all packages from one resource table, so their ids agree.
    deleteTree(rDir);
    Files.createDirectories(rDir);
    Files.createDirectories(apk.toAbsolutePath().getParent());
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", srcMain.resolve("AndroidManifest.xml").toString(),
        "-I", framework.toString(),
        "-J", rDir.toString(),
        "-F", apk.toString()));
    if (nonEmptyDir(srcMain.resolve("res"))) {
      cmd.add("-S");
      cmd.add(srcMain.resolve("res").toString());
    }
    for (Path r : resDirs) {
      cmd.add("-S");
      cmd.add(r.toString());
    }
    if (nonEmptyDir(srcMain.resolve("assets"))) {
      cmd.add("-A");
      cmd.add(srcMain.resolve("assets").toString());
    }
    for (Path as : assetDirs) {
      cmd.add("-A");
      cmd.add(as.toString());
    }
    if (!packages.isEmpty()) {
      cmd.add("--extra-packages");
      cmd.add(String.join(":", packages));
    }
    for (String ext : noCompress) {
      cmd.add("-0");
      cmd.add(ext);
    }
    // what was done, for whoever wonders (quiet on the console, like the rest of `mvn -q`)
    Files.writeString(aarDir.resolve("aapt.cmd"), String.join(" ", cmd) + "\n");
    Files.writeString(aarDir.resolve("summary.txt"), mainAars.size() + " app AARs, " + testAars.size()
        + " test-only AARs, " + resDirs.size() + " AAR res dirs, R classes for " + appPackage + " + " + packages + "\n");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    // aapt v1 is chatty about harmless things; show only what looks like a problem
    for (String line : out.split("\n")) {
      if (rc != 0 || line.contains("rror")) System.out.println("[aapt] " + line);
    }
    if (rc != 0) {
      System.err.println("aapt failed (" + rc + "): " + String.join(" ", cmd));
      System.exit(rc);
    }
  }

  static List<Path> readOrder(Path f) throws IOException {
    List<Path> l = new ArrayList<>();
    if (!Files.exists(f)) return l;
    for (String s : Files.readString(f).trim().split(File.pathSeparator)) {
      if (!s.isBlank()) l.add(Paths.get(s.trim()));
    }
    return l;
  }

  static Path unpackAar(Path aar, Path aarDir) throws IOException {
    String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
    // two artifacts can share a file name (android.arch.core:runtime, android.arch.lifecycle:runtime)
    name = aar.getParent().getParent().getParent().getFileName() + "_" + name;
    Path dir = aarDir.resolve(name);
    Path stamp = dir.resolve(".unpacked");
    if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) {
      return dir;
    }
    deleteTree(dir);
    unzip(aar, dir, n -> true);
    Files.writeString(stamp, aar.toString());
    return dir;
  }

  static void extractClasses(Path aarRoot, Path dest) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(aarRoot.resolve("classes.jar"))) jars.add(aarRoot.resolve("classes.jar"));
    Path libs = aarRoot.resolve("libs");
    if (Files.isDirectory(libs)) {
      try (Stream<Path> s = Files.list(libs)) {
        s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
    }
    for (Path j : jars) unzip(j, dest, n -> !n.startsWith("META-INF/"));
  }

  static void unzip(Path zip, Path dest, java.util.function.Predicate<String> take) throws IOException {
    Files.createDirectories(dest);
    Path root = dest.toAbsolutePath().normalize();
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (!take.test(e.getName())) continue;
        Path out = root.resolve(e.getName()).normalize();
        if (!out.startsWith(root)) throw new IOException("bad entry " + e.getName() + " in " + zip);
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          Files.createDirectories(out.getParent());
          Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
    if (!m.find()) throw new IOException("no package in " + manifest);
    return m.group(1);
  }

  static boolean nonEmptyDir(Path d) throws IOException {
    if (!Files.isDirectory(d)) return false;
    try (Stream<Path> s = Files.walk(d)) {
      return s.anyMatch(Files::isRegularFile);
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}

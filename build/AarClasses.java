import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: puts the classes of every AAR that copy-dependencies left in AAR_DIR/SCOPE into
 * CLASSES (compile, runtime, provided) or TEST_CLASSES (test), since Maven keeps .aar off the class path.
 * Usage: java build/AarClasses.java AAR_DIR CLASSES TEST_CLASSES
 */
public class AarClasses {
    public static void main(String[] args) throws Exception {
        File[] scopes = new File(args[0]).listFiles(File::isDirectory);
        if (scopes == null) return;
        for (File scope : scopes) {
            Path out = Path.of(scope.getName().equals("test") ? args[2] : args[1]);
            File[] aars = scope.listFiles((d, n) -> n.endsWith(".aar"));
            for (File aar : aars == null ? new File[0] : aars) {
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry jar : java.util.Collections.list(zip.entries())) {
                        String n = jar.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(jar), out, aar.lastModified());
                        }
                    }
                }
            }
        }
    }

    static void unjar(InputStream in, Path out, long stamp) throws Exception {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                Path target = out.resolve(e.getName()).normalize();
                if (e.isDirectory() || !target.startsWith(out) || e.getName().endsWith("MANIFEST.MF")) continue;
                // Left alone when an earlier run already wrote it from this AAR.
                if (Files.exists(target) && Files.getLastModifiedTime(target).toMillis() >= stamp) continue;
                Files.createDirectories(target.getParent());
                Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

/*
 * Copies the compiled classes out of every Android library archive in one folder into one output
 * folder, so they can sit on a plain Java class path. main walks the .aar files and reads each
 * archive's entries in order. For classes.jar or any jar under libs/, it hands the same zip stream
 * to unpackJar, which reads that nested jar in place.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the classes of each AAR in args[0] (classes.jar and libs/*.jar) into args[1],
 * since Maven puts no AAR on a class path.
 */
public class UnpackAars {

    public static void main(String[] args) throws IOException {
        Path aarDir = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        // The output folder is created even when the input folder is missing, so a run with no
        // archives still leaves an empty output.
        Files.createDirectories(out);
        if (!Files.isDirectory(aarDir)) {
            return;
        }
        try (Stream<Path> aars = Files.list(aarDir)) {
            // The cast turns the stream into an Iterable, so a plain for loop can throw the
            // checked IOException.
            for (Path aar : (Iterable<Path>) aars.filter(p -> p.toString().endsWith(".aar"))::iterator) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        String name = e.getName();
                        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            // The outer stream now yields only this entry's bytes, so unpackJar
                            // must not close its wrapper.
                            unpackJar(zip, out);
                        }
                    }
                }
            }
        }
    }

    private static void unpackJar(InputStream jar, Path out) throws IOException {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            Path target = out.resolve(e.getName()).normalize();
            // Entries whose normalized path falls outside out, and META-INF files, are skipped.
            if (e.isDirectory() || !target.startsWith(out) || e.getName().startsWith("META-INF/")) {
                continue;
            }
            // Directory entries are skipped, so each file's parent folders are made here.
            Files.createDirectories(target.getParent());
            // A class found in two jars keeps the last one copied.
            Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

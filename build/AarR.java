// Build step: writes an R class for each unpacked AAR from its R.txt, as an app build would.
// Library R.txt files carry 0x0 placeholders; each gets a unique id here (0x7e... range, so ids
// used as view tags are valid and never meet the 0x7f ids that aapt gives app resources).
// Usage: java build/AarR.java <folder of unpacked AARs> <output source folder>
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class AarR {
    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        int next = 0x7e010000;
        List<Path> dirs;
        try (Stream<Path> s = Files.list(in)) {
            dirs = s.filter(Files::isDirectory).sorted().toList();
        }
        for (Path dir : dirs) {
            Path rtxt = dir.resolve("R.txt");
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(manifest) || Files.size(rtxt) == 0) continue;
            Matcher m = pkg.matcher(Files.readString(manifest));
            if (!m.find()) continue;
            String pack = m.group(1);
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String value = p[3];
                if (p[0].equals("int") && !p[1].equals("styleable") && value.equals("0x0")) {
                    value = "0x" + Integer.toHexString(next++);
                } else if (p[0].equals("int[]")) {
                    value = "new int[] " + value;
                }
                types.computeIfAbsent(p[1], k -> new StringBuilder())
                        .append("        public static final ").append(p[0]).append(' ')
                        .append(p[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + pack + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> src.append("    public static final class ").append(type)
                    .append(" {\n").append(body).append("    }\n"));
            src.append("}\n");
            Path file = out.resolve(pack.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src);
        }
    }
}
